/*
 * Checks GSaes, GSrsa and the purchase signature check against data signed here with a fixed RSA
 * key pair from test resources. Before each test, loadSigner reads a DER certificate and a PKCS#8
 * private key. sign uses the private key, while the code under check gets only the certificate
 * bytes or the public key taken from it. Each test asserts one accepted case, then tampered or
 * malformed inputs that must be refused.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.telvaza.app.purchase.PurchaseActivity;
import com.telvaza.gsf.GSaes;
import com.telvaza.gsf.GSrsa;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class CryptoTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private byte[] cert;
    private PrivateKey key;

    @Before
    public void loadSigner() throws Exception {
        cert = getClass().getResourceAsStream("/crypto/cert.der").readAllBytes();
        byte[] pkcs8 = getClass().getResourceAsStream("/crypto/key.der").readAllBytes();
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /**
     * Signs with the loaded private key under the named JCA algorithm; SHA256withRSA hashes the
     * data with SHA-256 before the RSA step.
     */
    private byte[] sign(String algorithm, byte[] data) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    @Test
    public void aesRoundTripAndItsFaults() {
        // This local key hides the RSA field; key and IV are both 16 bytes.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        // Exactly 32 ASCII bytes, two whole 16-byte blocks, because the 20-byte copy below must be
        // refused rather than padded.
        byte[] data = "thirty-two bytes of save data!!!".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = GSaes.encrypt(data, key, iv);
        assertFalse(Arrays.equals(data, sealed));
        assertArrayEquals(data, GSaes.decrypt(sealed, key, iv));
        // Faults come back as null, not exceptions: a 20-byte input, a 5-byte key and an 8-byte IV
        // are each refused.
        assertNull(GSaes.encrypt(Arrays.copyOf(data, 20), key, iv));
        assertNull(GSaes.encrypt(data, new byte[5], iv));
        assertNull(GSaes.decrypt(sealed, key, new byte[8]));
    }

    @Test
    public void fileSignatureOverARangeReadInUnits() throws Exception {
        byte[] content = new byte[200];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        // Only bytes 10 to 169 are signed, so verifyFile must hash exactly offset 10 and length
        // 160 of the 200-byte file.
        byte[] signature = sign("SHA256withRSA", Arrays.copyOfRange(content, 10, 10 + 160));
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), content);
        byte[] path = file.getPath().getBytes(StandardCharsets.UTF_8);

        // The last argument is the read unit: 16 divides 160 evenly, while 50 ends with a 10-byte
        // partial read, and both must give the same result.
        assertTrue(GSrsa.verifyFile(path, signature, cert, 10, 160, 16));
        assertTrue(GSrsa.verifyFile(path, signature, cert, 10, 160, 50));
        assertFalse(GSrsa.verifyFile(path, signature, cert, 11, 160, 16));
        byte[] wrong = signature.clone();
        wrong[0] ^= 1;
        assertFalse(GSrsa.verifyFile(path, wrong, cert, 10, 160, 16));
        content[100] ^= 1;
        Files.write(file.toPath(), content);
        assertFalse(GSrsa.verifyFile(path, signature, cert, 10, 160, 16));
        // A 150-byte file ends before offset plus length, 170, and the short read must fail.
        Files.write(file.toPath(), Arrays.copyOf(content, 150));
        assertFalse(GSrsa.verifyFile(path, signature, cert, 10, 160, 16));
    }

    @Test
    public void fileSignatureStoredInTheSameFile() throws Exception {
        byte[] body = "asset bundle body, signed by the server".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign("SHA256withRSA", body);
        // The file holds the signature first and the body after it; verifyFileEx takes signature
        // offset and length, then body offset and length, then the read unit.
        byte[] content = new byte[signature.length + body.length];
        System.arraycopy(signature, 0, content, 0, signature.length);
        System.arraycopy(body, 0, content, signature.length, body.length);
        File file = folder.newFile("bundle.bin");
        Files.write(file.toPath(), content);
        byte[] path = file.getPath().getBytes(StandardCharsets.UTF_8);

        assertTrue(GSrsa.verifyFileEx(path, cert, 0, signature.length, signature.length, body.length, 8));
        assertFalse(GSrsa.verifyFileEx(path, cert, 1, signature.length, signature.length, body.length, 8));
    }

    @Test
    public void signatureOverHashBytes() throws Exception {
        // The signed data here is the 32-byte digest itself, which SHA256withRSA hashes once more
        // when signing.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("payload".getBytes(StandardCharsets.UTF_8));
        byte[] signature = sign("SHA256withRSA", hash);
        assertTrue(GSrsa.verifyWithSHA256(signature, hash, cert));
        hash[3] ^= 1;
        assertFalse(GSrsa.verifyWithSHA256(signature, hash, cert));
    }

    @Test
    public void purchaseSignatureWithTheStoreKey() throws Exception {
        // The store key is the Base64, without line breaks, of the X.509 encoding of the
        // certificate's public key.
        String publicKey = Base64.encodeToString(CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert)).getPublicKey().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gem_100\",\"purchaseToken\":\"t1\"}";
        // Purchase signatures are SHA1withRSA over the default-charset bytes of the JSON string.
        String signature = Base64.encodeToString(sign("SHA1withRSA", data.getBytes()), Base64.NO_WRAP);

        assertTrue(PurchaseActivity.verifyPurchase(publicKey, data, signature));
        assertFalse(PurchaseActivity.verifyPurchase(publicKey, data.replace("100", "900"), signature));
        assertFalse(PurchaseActivity.verifyPurchase(publicKey, "", signature));
        assertFalse(PurchaseActivity.verifyPurchase("", data, signature));
        assertFalse(PurchaseActivity.verifyPurchase(publicKey, data, ""));
    }

    @Test
    public void keyMakeGivesOneRsaBlock() {
        // Decoded with the default flags, the text from keyMake must be exactly 128 bytes.
        assertEquals(128, Base64.decode(PurchaseActivity.keyMake(), Base64.DEFAULT).length);
    }
}
