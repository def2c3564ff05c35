/*
 * Checks RSACrypto on one 1024-bit key pair made once before all tests. It verifies the layout of
 * the key arrays and the CRT parts read back from the generating instance. It runs raw, PKCS#1 and
 * OAEP round trips, checks that empty or out-of-range input is refused, and tests plain and CRT
 * signatures. The key arrays are length-prefixed, and the tests slice the modulus and exponent out
 * of them at fixed offsets.
 */
package com.ralvelor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.exception.NXPCryptoException;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSACryptoTest {

	/**
	 * 01 00 01 is 65537.
	 */
	private static final byte[] PUBLIC_EXPONENT = { 0x01, 0x00, 0x01 };
	private static final byte[] MESSAGE = "a message to the card".getBytes();

	private static final RSACrypto rsa = new RSACrypto();
	/** <len><modulus><len><private exponent>, as generateRSAKeyPair returns it */
	private static byte[] privateKey;
	/** <len><modulus><len><public exponent> */
	private static byte[] publicKey;
	private static byte[] modulus;
	private static byte[] privateExponent;

	@BeforeClass
	public static void generateKeyPair() throws Exception {
		privateKey = rsa.generateRSAKeyPair(PUBLIC_EXPONENT);
		publicKey = rsa.getRSAPublicKey(privateKey, PUBLIC_EXPONENT);
		// Byte 0 is the modulus length 0x80 = 128, so the modulus is bytes 1..128; byte 129 is the
		// exponent length and the exponent starts at byte 130.
		modulus = Arrays.copyOfRange(privateKey, 1, 129);
		privateExponent = Arrays.copyOfRange(privateKey, 130, privateKey.length);
	}

	private static BigInteger big(byte[] value) {
		return new BigInteger(1, value);
	}

	@Test
	public void keyPairCarriesModulusExponentsAndCrtParts() throws Exception {
		assertEquals((byte) 0x80, privateKey[0]);
		assertEquals(privateExponent.length, privateKey[129] & 0xFF);
		assertEquals(1024, big(modulus).bitLength());
		// Both arrays share the length byte and the modulus; only the exponent part differs.
		assertArrayEquals(Arrays.copyOfRange(privateKey, 0, 129), Arrays.copyOfRange(publicKey, 0, 129));
		assertEquals(3, publicKey[129]);
		assertArrayEquals(PUBLIC_EXPONENT, Arrays.copyOfRange(publicKey, 130, publicKey.length));

		BigInteger p = big(rsa.getRSAPrivateKeyP());
		BigInteger q = big(rsa.getRSAPrivateKeyQ());
		BigInteger d = big(privateExponent);
		assertEquals(big(modulus), p.multiply(q));
		assertEquals(d.mod(p.subtract(BigInteger.ONE)), big(rsa.getRSAPrivateKeydP()));
		assertEquals(d.mod(q.subtract(BigInteger.ONE)), big(rsa.getRSAPrivateKeydQ()));
		// The PQ part is the inverse of q modulo p, so PQ * q leaves 1 modulo p.
		assertEquals(BigInteger.ONE, big(rsa.getRSAPrivateKeyPQ()).multiply(q).mod(p));
	}

	@Test
	public void anotherInstanceKeepsItsKeyPairToItself() throws Exception {
		// A key pair made by a new instance must not replace this instance's CRT parts.
		new RSACrypto().generateRSAKeyPair(PUBLIC_EXPONENT);
		assertEquals(big(modulus), big(rsa.getRSAPrivateKeyP()).multiply(big(rsa.getRSAPrivateKeyQ())));
	}

	@Test
	public void rawPkcs1AndOaepEncryptionDecryptBackWithTheKeyComponents() throws Exception {
		// With the last flag false the block is unpadded, so the cipher text equals MESSAGE^e mod
		// n, as checked two lines below.
		byte[] raw = rsa.performRSAEncryption(MESSAGE, 0, MESSAGE.length, publicKey, false, false);
		assertArrayEquals(MESSAGE, rsa.performRSADecryption(raw, 0, raw.length, privateKey, true, false));
		assertEquals(big(MESSAGE).modPow(big(PUBLIC_EXPONENT), big(modulus)), big(raw));

		byte[] pkcs1 = rsa.performRSAEncryption(MESSAGE, 0, MESSAGE.length, publicKey, false, true);
		// Padded output has the modulus length of 128 bytes.
		assertEquals(128, pkcs1.length);
		assertArrayEquals(MESSAGE, rsa.performRSADecryption(pkcs1, 0, pkcs1.length, privateKey, true, true));

		byte[] oaep = rsa.performRSAEncryption(MESSAGE, 0, MESSAGE.length, publicKey, false, true, "OAEP");
		assertArrayEquals(MESSAGE, rsa.performRSADecryption(oaep, 0, oaep.length, privateKey, true, true, "OAEP"));
		// Decrypting an OAEP block as PKCS#1 must raise NXPCryptoException rather than return
		// bytes.
		try {
			rsa.performRSADecryption(oaep, 0, oaep.length, privateKey, true, true);
			fail("an OAEP block must not pass as PKCS#1");
		} catch (NXPCryptoException e) {
			// bad padding
		}
	}

	@Test
	public void encryptionChecksDataAndLength() {
		try {
			rsa.performRSAEncryption(new byte[0], 0, 0, publicKey, false, true);
			fail("no data must be refused");
		} catch (NXPCryptoException e) {
			// refused
		}
		try {
			// Offset 4 plus length 21 runs four bytes past the 21-byte message.
			rsa.performRSADecryption(MESSAGE, 4, MESSAGE.length, privateKey, true, true);
			fail("offset and length past the data must be refused");
		} catch (NXPCryptoException e) {
			// refused
		}
	}

	@Test
	public void signaturesVerifyWithTheirHashOnly() throws Exception {
		// A null hash name selects the default hash; the signature must not verify for another
		// message or under SHA1.
		byte[] sha256 = rsa.getSignature(MESSAGE, modulus, privateExponent, null);
		assertTrue(rsa.verifySign(MESSAGE, sha256, modulus, PUBLIC_EXPONENT, null));
		assertFalse(rsa.verifySign("another message".getBytes(), sha256, modulus, PUBLIC_EXPONENT, null));
		assertFalse(rsa.verifySign(MESSAGE, sha256, modulus, PUBLIC_EXPONENT, "SHA1"));

		byte[] sha1 = rsa.getSignature(MESSAGE, modulus, privateExponent, "SHA1");
		assertTrue(rsa.verifySign(MESSAGE, sha1, modulus, PUBLIC_EXPONENT, "SHA1"));

		byte[] crt = rsa.getSignatureCRT(MESSAGE, modulus, PUBLIC_EXPONENT, privateExponent, rsa.getRSAPrivateKeyP(),
				rsa.getRSAPrivateKeyQ(), rsa.getRSAPrivateKeydP(), rsa.getRSAPrivateKeydQ(), rsa.getRSAPrivateKeyPQ(), null);
		// The CRT signature must equal the plain one byte for byte, so signing these inputs gives
		// the same value both ways.
		assertArrayEquals(sha256, crt);
	}
}
