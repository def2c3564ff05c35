/*
 * Generates one RSA key pair for the whole class. The private key is written as plain PEM,
 * PBE-encrypted PEM and DER, and PKCS8Token must return it as a length-prefixed byte block while
 * also storing the modulus and exponent. Public keys are read back from PEM and DER. PEM files
 * that are wrongly encrypted, or that hold no public key, must raise NXPCryptoException.
 */
package com.ralvelor.pkcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.exception.NXPCryptoException;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS8TokenTest {

	private static RSAPrivateKey privateKey;
	private static RSAPublicKey publicKey;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs once before all tests, so every test shares the same static key pair.
	 */
	@BeforeClass
	public static void generateKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		privateKey = (RSAPrivateKey) keyPair.getPrivate();
		publicKey = (RSAPublicKey) keyPair.getPublic();
	}

	private String writePem(String name, Object object) throws Exception {
		File file = folder.newFile(name);
		JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file));
		writer.writeObject(object);
		writer.close();
		return file.getPath();
	}

	private String writeDer(String name, byte[] encoded) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), encoded);
		return file.getPath();
	}

	/** <len><modulus><len><private exponent> */
	private static void assertPrivateKey(byte[] keyComponents, PKCS8Token token) {
		// The layout is [0] = 0x80 (128, the modulus length of a 1024-bit key), bytes 1 to 128 the
		// modulus, [129] the exponent length, then the exponent.
		assertEquals((byte) 0x80, keyComponents[0]);
		assertEquals(privateKey.getModulus(), new BigInteger(1, token.getRsaPrivateKeyMod()));
		assertEquals(privateKey.getPrivateExponent(), new BigInteger(1, token.getRsaPrivateKeyExponent()));
		int expLength = keyComponents[129] & 0xFF;
		// The total is 2 length bytes, plus 128 modulus bytes, plus the exponent. A 128-byte
		// exponent therefore gives 258 bytes.
		assertEquals(keyComponents.length, 130 + expLength);
		assertEquals(privateKey.getPrivateExponent(), new BigInteger(1, Arrays.copyOfRange(keyComponents, 130, keyComponents.length)));
	}

	@Test
	public void readsPrivateKeysFromPlainAndEncryptedPemAndFromDer() throws Exception {
		PKCS8Token token = new PKCS8Token();
		// A plain PEM file needs no password, so null is passed.
		assertPrivateKey(token.parsePKCS8TokenPEMFormat(writePem("plain.pem", new PemObject("PRIVATE KEY", privateKey.getEncoded())), null), token);

		// PKCS#8 encrypted with PBE SHA-1 triple DES under the password "secret".
		JcaPKCS8Generator encrypted = new JcaPKCS8Generator(privateKey,
				new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_3DES).setPasssword("secret".toCharArray()).build());
		String encryptedFile = writePem("encrypted.pem", encrypted.generate());
		token = new PKCS8Token();
		assertPrivateKey(token.parsePKCS8TokenPEMFormat(encryptedFile, "secret"), token);
		try {
			// A new token is used for each parse, so no state left by the successful decrypt can
			// affect the wrong-password case.
			new PKCS8Token().parsePKCS8TokenPEMFormat(encryptedFile, "wrong");
			fail("a wrong password must be refused");
		} catch (NXPCryptoException e) {
			// refused
		}

		token = new PKCS8Token();
		assertPrivateKey(token.parsePKCS8TokenDERFormat(writeDer("key.der", privateKey.getEncoded()), null), token);
	}

	@Test
	public void readsPublicKeysFromPemAndDer() throws Exception {
		String[] files = { writePem("public.pem", new PemObject("PUBLIC KEY", publicKey.getEncoded())),
				writeDer("public.der", publicKey.getEncoded()) };
		for (String file : files) {
			byte[][] key = new PKCS8Token().readRSAPublicKey(file, null);
			assertEquals(publicKey.getModulus(), new BigInteger(1, key[0]));
			// The JCA RSA generator's default public exponent is 65537, which is 010001 in hex.
			assertEquals("010001", HexUtil.byteArrayToHexString(key[1]));
		}
		try {
			// A PEM file holding only a private key must be refused when a public key is asked
			// for.
			new PKCS8Token().readRSAPublicKey(writePem("private.pem", new PemObject("PRIVATE KEY", privateKey.getEncoded())), null);
			fail("a PEM file without a public key must be refused");
		} catch (NXPCryptoException e) {
			// refused
		}
	}
}
