/*
 * Writes real PKCS#12 files holding an RSA key entry and a one-day certificate built with
 * BouncyCastle. It then checks that PKCS12Token returns the private modulus and exponent and the
 * public modulus and exponent as unsigned big-endian bytes. It also checks that PKCS12Token throws
 * NXPCryptoException for a wrong password, a null or empty file name, and a certificate whose
 * signature does not verify with its own public key.
 */
package com.ralvelor.pkcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.exception.NXPCryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS12TokenTest {

	private static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives the 128-byte modulus that the first test asserts.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** A PKCS#12 file with the key pair's private key and a certificate of its public key signed by signer. */
	private String writePkcs12(String fileName, KeyPair keyPair, PrivateKey signer) throws Exception {
		X500Name name = new X500Name("CN=Test");
		// Issuer and subject share one name, and the certificate is valid from now for 86400000
		// ms, which is one day.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
		KeyStore store = KeyStore.getInstance("pkcs12");
		// Loading with null creates an empty keystore that can then be filled.
		store.load(null, null);
		// The same PASSWORD protects both the key entry and the store, and the reader is given
		// only that one password.
		store.setKeyEntry("key", keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
		File file = folder.newFile(fileName);
		OutputStream out = new FileOutputStream(file);
		store.store(out, PASSWORD.toCharArray());
		out.close();
		return file.getPath();
	}

	@Test
	public void readsThePrivateKeyAndTheVerifiedPublicKey() throws Exception {
		KeyPair keyPair = rsaKeyPair();
		PKCS12Token token = new PKCS12Token();
		token.readPKCS12File(writePkcs12("token.p12", keyPair, keyPair.getPrivate()), PASSWORD);

		RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		assertEquals(128, token.getPrivateKeyMod().length);
		// new BigInteger(1, bytes) reads the bytes as unsigned, so the comparison holds whether or
		// not a leading zero byte is present.
		assertEquals(privateKey.getModulus(), new BigInteger(1, token.getPrivateKeyMod()));
		assertEquals(privateKey.getPrivateExponent(), new BigInteger(1, token.getPrivateKeyExp()));
		assertEquals(publicKey.getModulus(), new BigInteger(1, token.getPublicKey()[0]));
		assertEquals(publicKey.getPublicExponent(), new BigInteger(1, token.getPublicKey()[1]));
	}

	@Test
	public void refusesAWrongPasswordACertificateThatDoesNotVerifyAndNoFile() throws Exception {
		KeyPair keyPair = rsaKeyPair();
		// Files and passwords are paired by index: a wrong password, a null path and an empty
		// path.
		String[] files = { writePkcs12("token.p12", keyPair, keyPair.getPrivate()), null, "" };
		String[] passwords = { "wrong", PASSWORD, PASSWORD };
		for (int i = 0; i < files.length; i++) {
			try {
				new PKCS12Token().readPKCS12File(files[i], passwords[i]);
				fail("case " + i + " must be refused");
			} catch (NXPCryptoException e) {
				// refused
			}
		}
		try {
			// The certificate is signed by a fresh key, so verifying it with the key pair's own
			// public key must fail, and the message must say so.
			new PKCS12Token().readPKCS12File(writePkcs12("other.p12", keyPair, rsaKeyPair().getPrivate()), PASSWORD);
			fail("a certificate signed by another key must be refused");
		} catch (NXPCryptoException e) {
			assertTrue(e.getMessage().startsWith("Certificate verification failed"));
		}
	}
}
