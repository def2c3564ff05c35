/*
 * Checks AESCrypto against fixed AES-128 test vectors. It covers CBC and ECB with and without
 * padding, PKCS#7 padding compared with the JCE, refusal of a bad key size, GCM with its tag
 * check, and CMAC. Each encryption is decrypted again to show that the two directions match.
 */
package com.ralvelor.crypto;

import static com.ralvelor.crypto.util.HexUtil.byteArrayToHexString;
import static com.ralvelor.crypto.util.HexUtil.hexStringToByteArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralvelor.exception.NXPCryptoException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.junit.Test;

public class AESCryptoTest {

	// NIST SP 800-38A, F.1.1 / F.2.1
	private static final byte[] KEY = hexStringToByteArray("2B7E151628AED2A6ABF7158809CF4F3C");
	/**
	 * Both CBC tests start from this 16-byte IV; the ECB calls take none.
	 */
	private static final byte[] IV = hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
	/**
	 * 32 bytes, two whole AES blocks, so the unpadded modes need no padding and the cipher text
	 * keeps the same length.
	 */
	private static final byte[] PLAIN = hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51");

	private final AESCrypto aes = new AESCrypto();

	@Test
	public void cbcAndEcbWithoutPaddingGiveTheNistCipherText() throws Exception {
		byte[] cbc = aes.encryptAesCBCMode(PLAIN, KEY, IV);
		assertEquals("7649ABAC8119B246CEE98E9B12E9197D5086CB9B507219EE95DB113A917678B2", byteArrayToHexString(cbc));
		assertArrayEquals(PLAIN, aes.decryptAesCBCMode(cbc, KEY, IV));

		byte[] ecb = aes.encryptAesECBMode(PLAIN, KEY);
		assertEquals("3AD77BB40D7A3660A89ECAF32466EF97F5D3D58503B9699DE785895A96FDBAAF", byteArrayToHexString(ecb));
		assertArrayEquals(PLAIN, aes.decryptAesECBMode(ecb, KEY));
	}

	@Test
	public void paddingWith0x80AddsABlockAndIsRemovedAgain() throws Exception {
		// Exactly one block, so the 0x80 padding cannot fit inside it and a whole second block 80
		// 00 .. 00 is added: 16 + 16 = 32 bytes.
		byte[] data = hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
		byte[] cbc = aes.encryptAesCBCModeWithPadding(data, KEY, IV);
		assertEquals(32, cbc.length);
		// Decrypting without removing the padding shows the added block as it was written: the
		// data, then 0x80 and fifteen zero bytes.
		assertEquals("00112233445566778899AABBCCDDEEFF80000000000000000000000000000000",
				byteArrayToHexString(aes.decryptAesCBCMode(cbc, KEY, IV)));
		assertArrayEquals(data, aes.decryptAesCBCModeWithPadding(cbc, KEY, IV));

		byte[] ecb = aes.encryptAesECBModeWithPadding(data, KEY);
		assertEquals(32, ecb.length);
		assertArrayEquals(data, aes.decryptAesECBModeWithPadding(ecb, KEY));
	}

	@Test
	public void pkcs7PaddingMatchesTheJceAndDecryptsBack() throws Exception {
		// 21 bytes pad to 32, adding eleven bytes of value 0x0B, which is what the JCE's
		// PKCS5Padding produces for AES.
		byte[] data = new byte[21];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Cipher jce = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));

		byte[] cipherText = aes.encryptAesCBCModeWithPKCS7Padding(data, KEY, IV);
		assertArrayEquals(jce.doFinal(data), cipherText);
		assertArrayEquals(data, aes.decryptAesCBCModeWithPKCS7Padding(cipherText, KEY, IV));
	}

	@Test(expected = NXPCryptoException.class)
	public void aKeyOfBadSizeIsRefused() throws Exception {
		// A 15-byte key, one byte short of AES-128, must raise NXPCryptoException.
		aes.encryptAesCBCMode(PLAIN, hexStringToByteArray("2B7E151628AED2A6ABF7158809CF4F"), IV);
	}

	@Test
	public void gcmGivesTheSpecTestCaseAndChecksTheTag() throws Exception {
		// GCM specification (McGrew/Viega), test case 4
		byte[] key = hexStringToByteArray("FEFFE9928665731C6D6A8F9467308308");
		byte[] iv = hexStringToByteArray("CAFEBABEFACEDBADDECAF888");
		byte[] aad = hexStringToByteArray("FEEDFACEDEADBEEFFEEDFACEDEADBEEFABADDAD2");
		byte[] plain = hexStringToByteArray("D9313225F88406E5A55909C5AFF5269A86A7A9531534F7DA2E4C303D8A318A72"
				+ "1C3C0C95956809532FCF0E2449A6B525B16AEDF5AA0DE657BA637B39");
		String expected = "42831EC2217774244B7221B784D0D49CE3AA212F2C02A4E035C17E2329ACA12E"
				+ "21D514B25466931C7D8F6A5AAC84AA051BA30B396A0AAC973D58E091" + "5BC94FBC3221A5DB94FAE95AE7121A47";

		// The result is the 60-byte cipher text followed by the 16-byte tag, 76 bytes in all; the
		// IV is 12 bytes and the AAD 20.
		byte[] cipherText = aes.encryptAesGCMMode(plain, key, iv, aad);
		assertEquals(expected, byteArrayToHexString(cipherText));
		assertArrayEquals(plain, aes.decryptAesGCMMode(cipherText, key, iv, aad));

		// Flipping the lowest bit of the first cipher byte must make the tag check fail with
		// InvalidCipherTextException instead of returning altered plain text.
		cipherText[0] ^= 1;
		try {
			aes.decryptAesGCMMode(cipherText, key, iv, aad);
			fail("a changed cipher text must not decrypt");
		} catch (InvalidCipherTextException e) {
			// the tag does not match
		}
	}

	@Test
	public void cmacGivesTheRfc4493Examples() {
		// An empty message still gives a full 16-byte tag; the second case is exactly one block
		// under the same key.
		assertEquals("BB1D6929E95937287FA37D129B756746", byteArrayToHexString(aes.calculateAES_CMAC(new byte[0], KEY)));
		assertEquals("070A16B46B4D4144F79BDD9DD04A287C",
				byteArrayToHexString(aes.calculateAES_CMAC(hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172A"), KEY)));
	}
}
