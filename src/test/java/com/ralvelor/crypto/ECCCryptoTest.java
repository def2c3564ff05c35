/*
 * Checks ECCCrypto on P-256. Two generated key pairs must give the same ECDH secret, and the
 * secret must keep its 32-byte length. generateKeyset must split an X9.63 SHA-256 KDF output into
 * four keys, and ECDSA signatures must verify only for their own message. Key pairs are generated
 * into the instance first and then read back through its getters.
 */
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

		// Each side combines the other side's public point with its own private key.
		byte[] aliceSecret = alice.calcSharedsecret(bob.getECCPublicKeyX(), bob.getECCPublicKeyY(), alice.getECCPrivateKey());
		byte[] bobSecret = bob.calcSharedsecret(alice.getECCPublicKeyX(), alice.getECCPublicKeyY(), bob.getECCPrivateKey());
		assertArrayEquals(aliceSecret, bobSecret);
	}

	@Test
	public void sharedSecretKeepsTheFieldLengthWhenItsTopBitIsSet() {
		// 4 * G on P-256: its x coordinate starts with E2
		byte[] secret = new ECCCrypto().calcSharedsecret(
				hexStringToByteArray("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296"),
				hexStringToByteArray("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5"), new byte[] { 4 });
		// The expected value is exactly 32 bytes, so a result with an added leading sign byte or a
		// dropped byte fails.
		assertArrayEquals(hexStringToByteArray("E250093BD353BDFCA32EB7A3C835607553F69DBE45F49F820A8C022E96816F08"), secret);
	}

	@Test
	public void keysetIsTheX963KdfOverTheSharedSecret() throws Exception {
		byte[] secret = hexStringToByteArray("00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF");
		// SHA-256(Z | counter | ECC-CMS-SharedInfo(x9-63-scheme, 128 bit)), counters 1 and 2 in a row
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// Two SHA-256 digests of 32 bytes each give 64 bytes of key data.
		byte[] keyData = new byte[64];
		for (int counter = 1; counter <= 2; counter++) {
			sha256.update(secret);
			// The counter as four big-endian bytes: counter 1 gives 00000001.
			sha256.update(hexStringToByteArray("0000000" + counter));
			sha256.update(hexStringToByteArray("3016300C06082B81051086483F000500A2060404" + "00000080"));
			System.arraycopy(sha256.digest(), 0, keyData, 32 * (counter - 1), 32);
		}

		byte[][] keyset = new ECCCrypto().generateKeyset(secret);
		assertEquals(4, keyset.length);
		for (int i = 0; i < 4; i++) {
			// Key i is bytes 16*i to 16*i+15: keys 0 and 1 come from the first digest, keys 2 and
			// 3 from the second.
			assertArrayEquals(Arrays.copyOfRange(keyData, 16 * i, 16 * (i + 1)), keyset[i]);
		}
	}

	@Test
	public void ecdsaSignatureVerifiesOnlyForItsMessage() throws Exception {
		ECCCrypto ecc = new ECCCrypto();
		ecc.generateEphemeralKeyPair();
		byte[] message = "a message to the card".getBytes();

		byte[] signature = ecc.genSign(ecc.getECCPrivateKey(), message);
		// The signature is r followed by s, 32 bytes each.
		assertEquals(64, signature.length);
		byte[] r = Arrays.copyOf(signature, 32);
		byte[] s = Arrays.copyOfRange(signature, 32, 64);
		assertTrue(ecc.verifySignature(ecc.getECCPublicKeyX(), ecc.getECCPublicKeyY(), r, s, message));
		assertFalse(ecc.verifySignature(ecc.getECCPublicKeyX(), ecc.getECCPublicKeyY(), r, s, "another message".getBytes()));
	}
}
