/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding, both public methods
 * building a fresh cipher through createCipher from the given key and IV. Any failure is printed
 * and turned into a null return instead of an exception.
 */
package com.telvaza.gsf;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES暗号化
public class GSaes {
	private static Cipher createCipher(
		boolean decode,
		byte[] key,
		byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		Cipher cipher;
			
		// With NoPadding the data length must be a multiple of the 16-byte AES block: 32 bytes
		// work, while 20 bytes make doFinal throw and the caller gets null.
		cipher = Cipher.getInstance("AES/CBC/NoPadding");
		
		cipher.init(
			decode ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
			new SecretKeySpec(key, "AES"),
			new IvParameterSpec(iv)
		);
		
		return cipher;
	}
	
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = createCipher(true, key, iv);
			return cipher.doFinal(data);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		// Reached only after an exception was caught, so a null result means failure.
		return null;
	}
	
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = createCipher(false, key, iv);
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
