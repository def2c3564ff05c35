/*
 * Checks DesCrypto in several ways. It tests single DES and two- and three-key triple DES in ECB
 * and CBC against known answers and the JCE. It checks that bad keys, data, modes, paddings and
 * IVs are refused. It compares the MAC with BouncyCastle's ISO 9797-1 algorithm 3 and checks the
 * 0x80 block padding helper.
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

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class DesCryptoTest {

	/**
	 * Three 8-byte DES keys; the 16- and 24-byte triple DES keys are built from them with concat.
	 */
	private static final byte[] K1 = hexStringToByteArray("133457799BBCDFF1");
	private static final byte[] K2 = hexStringToByteArray("0123456789ABCDEF");
	private static final byte[] K3 = hexStringToByteArray("FEDCBA9876543210");
	/**
	 * 16 bytes, two DES blocks, so no padding is needed.
	 */
	private static final byte[] DATA = hexStringToByteArray("0123456789ABCDEF0011223344556677");
	private static final byte[] IV = hexStringToByteArray("1122334455667788");

	private final DesCrypto des = new DesCrypto();

	/**
	 * Joins the parts in order by copying into a new array for each part; with no parts it returns
	 * an empty array.
	 */
	private static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			byte[] next = new byte[all.length + part.length];
			System.arraycopy(all, 0, next, 0, all.length);
			System.arraycopy(part, 0, next, all.length, part.length);
			all = next;
		}
		return all;
	}

	@Test
	public void singleDesGivesTheKnownAnswer() throws Exception {
		byte[] cipherText = des.encrypt(K1, hexStringToByteArray("0123456789ABCDEF"));
		assertEquals("85E813540F0AB405", byteArrayToHexString(cipherText));
		assertEquals("0123456789ABCDEF", byteArrayToHexString(des.decrypt(K1, cipherText)));
	}

	@Test
	public void twoKeyTripleDesIsThreeKeyTripleDesWithK1Repeated() throws Exception {
		// A 16-byte key must behave as the 24-byte key K1|K2|K1, on both encryption and
		// decryption.
		byte[] twoKey = des.encrypt(concat(K1, K2), DATA, "ECB");
		assertArrayEquals(des.encrypt(concat(K1, K2, K1), DATA, "ECB"), twoKey);
		assertArrayEquals(DATA, des.decrypt(concat(K1, K2), twoKey, "ECB"));
	}

	@Test
	public void tripleDesCbcMatchesTheJceAndDecryptsBack() throws Exception {
		byte[] key = concat(K1, K2, K3);
		Cipher jce = Cipher.getInstance("DESede/CBC/NoPadding");
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(IV));

		// The JCE cipher uses the same key, IV and no padding, so the two outputs must match byte
		// for byte.
		byte[] cipherText = des.encrypt(key, DATA, "CBC", IV);
		assertArrayEquals(jce.doFinal(DATA), cipherText);
		assertArrayEquals(DATA, des.decrypt(key, cipherText, "CBC", IV));
		// without an IV, CBC starts from zeros
		assertArrayEquals(des.encrypt(key, DATA, "CBC", new byte[8]), des.encrypt(key, DATA, "CBC"));
	}

	@Test
	public void keysDataModesPaddingsAndIvsAreChecked() {
		// Six cases, each with one bad value. Case 0 has a 10-byte key, case 1 seven bytes of data
		// with NoPadding, case 2 the OFB mode, case 3 the ISO7816Padding name, case 4 a 2-byte IV
		// for CBC, and case 5 a 32-byte key.
		byte[][] keys = { hexStringToByteArray("133457799BBCDFF10123"), K1, K1, K1, K1, concat(K1, K2, K3, K1) };
		byte[][] data = { DATA, hexStringToByteArray("01020304050607"), DATA, DATA, DATA, DATA };
		String[] modes = { "ECB", "ECB", "OFB", "ECB", "CBC", "ECB" };
		String[] paddings = { "NoPadding", "NoPadding", "NoPadding", "ISO7816Padding", "NoPadding", "NoPadding" };
		byte[][] ivs = { null, null, null, null, hexStringToByteArray("0102"), null };
		// Each case must fail with NXPCryptoException in both directions, not only on encryption.
		for (int i = 0; i < keys.length; i++) {
			try {
				des.encrypt(keys[i], data[i], modes[i], ivs[i], paddings[i]);
				fail("case " + i + " must be refused");
			} catch (NXPCryptoException e) {
				// refused
			}
			try {
				des.decrypt(keys[i], data[i], modes[i], ivs[i], paddings[i]);
				fail("case " + i + " must be refused");
			} catch (NXPCryptoException e) {
				// refused
			}
		}
	}

	@Test
	public void retailMacMatchesIso9797Algorithm3() throws Exception {
		byte[] key = concat(K2, K3);
		ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
		mac.init(new KeyParameter(key));
		mac.update(DATA, 0, DATA.length);
		byte[] expected = new byte[8];
		mac.doFinal(expected, 0);

		// The MAC is taken with a 16-byte key and a zero IV over the same two blocks, and must
		// equal the BouncyCastle value.
		assertArrayEquals(expected, des.calculateCmac(DATA, key, new byte[8]));
	}

	@Test
	public void desPaddingAppends0x80UpToTheNextBlock() throws Exception {
		// Seven bytes gain one 0x80 byte to fill the block; eight bytes gain a whole block; empty
		// data becomes the single block 80 00 .. 00.
		assertEquals("0102030405060780", byteArrayToHexString(DesCrypto.desPadding(hexStringToByteArray("01020304050607"))));
		assertEquals("01020304050607088000000000000000",
				byteArrayToHexString(DesCrypto.desPadding(hexStringToByteArray("0102030405060708"))));
		assertEquals("8000000000000000", byteArrayToHexString(DesCrypto.desPadding(new byte[0])));
		// Null input must throw; any exception type is accepted.
		try {
			DesCrypto.desPadding(null);
			fail("no data must be refused");
		} catch (Exception e) {
			// refused
		}
	}
}
