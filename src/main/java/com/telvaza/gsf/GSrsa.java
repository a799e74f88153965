/*
 * Checks SHA256withRSA signatures against the public key taken from an X.509 certificate passed as
 * bytes. Two methods open the file named by UTF-8 path bytes, seek to startOfs and feed
 * processSize bytes to the verifier in chunks of at most verifyUnitSize; one receives the
 * signature as an argument, the other reads it from the same file first. The third verifies a byte
 * array directly. Every failure is printed and reported as false.
 */
package com.telvaza.gsf;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class GSrsa {
	public static final boolean verifyFile(byte[] path, byte[] signature, byte[] rsaPublicKeyCert, int startOfs, int processSize, int verifyUnitSize) {
		boolean ret = false;
		// The file is closed whether verification succeeds or fails.
		try (RandomAccessFile raf = new RandomAccessFile(new String(path, "UTF-8"), "r")) {
			
			// One more pass than there are full chunks: processSize 10 with unit 4 gives 3 passes
			// of 4, 4 and 2 bytes; with 8 and 4 the third pass gets 0 bytes and adds nothing. A
			// unit of 0 throws ArithmeticException, which is caught below and gives false.
			final int multiLumpNum = processSize / verifyUnitSize + 1;
		
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(rsaPublicKeyCert));
			PublicKey pub = certificate.getPublicKey();
			
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(pub);
			
			raf.seek(startOfs);
			for (int i = 0; i < multiLumpNum; i++, processSize -= verifyUnitSize) {
				int procSize = (processSize > verifyUnitSize) ? verifyUnitSize : processSize;
	
				byte[] buf = new byte[procSize];
				// A single read that returns fewer bytes than asked, such as one running past end
				// of file, ends verification as false.
				if (raf.read(buf, 0, procSize) != procSize) {
					throw new Exception("Error");
				}
				s.update(buf);
			}
			
			ret = s.verify(signature);
			
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	public static final boolean verifyFileEx(
			byte[] path,
			byte[] rsaPublicKeyCert,
			int sigStartOfs,
			int sigSize,
			int startOfs,
			int processSize,
			int verifyUnitSize
	) {
		boolean ret = false;
		// The file is closed whether verification succeeds or fails.
		try (RandomAccessFile raf = new RandomAccessFile(new String(path, "UTF-8"), "r")) {
			
			final int multiLumpNum = processSize / verifyUnitSize + 1;
		
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(rsaPublicKeyCert));
			PublicKey pub = certificate.getPublicKey();
			
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(pub);
			
			// The signature is read first from sigStartOfs, then the file is repositioned to
			// startOfs, so the two regions may lie anywhere in the file.
			byte[] sig = new byte[sigSize];
			raf.seek(sigStartOfs);
			if (raf.read(sig, 0, sigSize) != sigSize) {
				throw new Exception("Error");
			}
			
			raf.seek(startOfs);
			for (int i = 0; i < multiLumpNum; i++, processSize -= verifyUnitSize) {
				int procSize = (processSize > verifyUnitSize) ? verifyUnitSize : processSize;
	
				byte[] buf = new byte[procSize];
				if (raf.read(buf, 0, procSize) != procSize) {
					throw new Exception("Error");
				}
				s.update(buf);
			}
					
			ret = s.verify(sig);
			
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static final boolean verifyWithSHA256(byte[] signature, byte[] hash, byte[] publicKeyCert) {
		boolean ret = false;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(publicKeyCert));
			PublicKey pub = certificate.getPublicKey();
			
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(pub);
					
			// The hash bytes are treated as the message and digested again by SHA256withRSA, so
			// the signature must have been made over these exact bytes.
			s.update(hash);
			ret = s.verify(signature);
			
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}

		return ret;
	}
	
}
