package com.ralvelor.crypto;

import static com.ralvelor.crypto.util.HexUtil.hexStringToByteArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class ECCCryptoTest {

	@Test
	public void twoKeyPairsAgreeOnOneSharedSecret() throws Exception {
		ECCCrypto alice = new ECCCrypto();
		ECCCrypto bob = new ECCCrypto();
		alice.generateEphemeralKeyPair();
		bob.generateEphemeralKeyPair();

		byte[] aliceSecret = alice.calcSharedsecret(bob.getECCPublicKeyX(), bob.getECCPublicKeyY(), alice.getECCPrivateKey());
		byte[] bobSecret = bob.calcSharedsecret(alice.getECCPublicKeyX(), alice.getECCPublicKeyY(), bob.getECCPrivateKey());
		assertArrayEquals(aliceSecret, bobSecret);
	}

	@Test
	public void keysetIsTheX963KdfOverTheSharedSecret() throws Exception {
		byte[] secret = hexStringToByteArray("00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF");
		// SHA-256(Z | counter 1 | ECC-CMS-SharedInfo(x9-63-scheme, 128 bit))
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(secret);
		sha256.update(hexStringToByteArray("00000001"));
		sha256.update(hexStringToByteArray("3016300C06082B81051086483F000500A2060404" + "00000080"));

		byte[][] keyset = new ECCCrypto().generateKeyset(secret);
		assertEquals(4, keyset.length);
		assertArrayEquals(Arrays.copyOf(sha256.digest(), 16), keyset[0]);
	}

	@Test
	public void ecdsaSignatureVerifiesOnlyForItsMessage() throws Exception {
		ECCCrypto ecc = new ECCCrypto();
		ecc.generateEphemeralKeyPair();
		byte[] message = "a message to the card".getBytes();

		byte[] signature = ecc.genSign(ecc.getECCPrivateKey(), message);
		assertEquals(64, signature.length);
		byte[] r = Arrays.copyOf(signature, 32);
		byte[] s = Arrays.copyOfRange(signature, 32, 64);
		assertTrue(ecc.verifySignature(ecc.getECCPublicKeyX(), ecc.getECCPublicKeyY(), r, s, message));
		assertFalse(ecc.verifySignature(ecc.getECCPublicKeyX(), ecc.getECCPublicKeyY(), r, s, "another message".getBytes()));
	}
}
