/*
 * Encrypts and decrypts with single DES or triple DES through the Bouncy Castle provider, choosing
 * the algorithm from the key length; it also computes a two-key MAC and pads data to the block
 * size. The short encrypt and decrypt overloads fill in ECB mode, NoPadding and, for non-ECB
 * modes, a zero IV. They all reach the five-argument method, which runs desValidationCheck, builds
 * a SecretKey, picks the transformation from the mode and calls doFinal. Any failure inside is
 * rethrown as NXPCryptoException carrying the mode, the padding and the IV in hex.
 */
package com.ralvelor.crypto;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.exception.NXPCryptoException;

import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCrypto extends Crypto {

	private static final String DEFAULT_MODE = ECB_MODE;
	private static final String DEFAULT_PADDING = "NoPadding";
	private static final int DES_KEY_SIZE = 8;
	private static final int DES_BLOCK_SIZE = 8;
	/**
	 * All-zero IV used by the three-argument overloads for any mode that is not an ECB spelling.
	 */
	private static final byte[] DEFAULT_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final String[] DES_PADDING_SCHEMES = { "NoPadding",
			"PKCS5Padding" };

	/**
	 * Mode spellings with the algorithm prefix, accepted alongside plain ECB and CBC.
	 */
	private static final String DES_ECB_MODE = "DES/ECB";
	private static final String DES_CBC_MODE = "DES/CBC";

	
	public byte[] encrypt(byte[] key, byte[] plainData)
			throws NXPCryptoException {
		return encrypt(key, plainData, DEFAULT_MODE, null, DEFAULT_PADDING);
	}

	/**
	 * Only ECB spellings get a null IV; any other string, including an invalid mode, gets
	 * DEFAULT_IV and is rejected later by validation.
	 */
	public byte[] encrypt(byte[] key, byte[] plainData, String mode)
			throws NXPCryptoException {
		if (ECB_MODE.equalsIgnoreCase(mode)
				|| DES_ECB_MODE.equalsIgnoreCase(mode)) {
			return encrypt(key, plainData, mode, null, DEFAULT_PADDING);
		} else {
			return encrypt(key, plainData, mode, DEFAULT_IV, DEFAULT_PADDING);
		}
	}

	public byte[] encrypt(byte[] key, byte[] plainData, String mode, byte[] iv)
			throws NXPCryptoException {
		return encrypt(key, plainData, mode, iv, DEFAULT_PADDING);
	}

	public byte[] encrypt(byte[] key, byte[] plainData, String mode, byte[] iv, String padding)
			throws NXPCryptoException {
		try {

			// Runs before the key switch, so a null key or null data, lengths that are not a
			// multiple of 8, and unknown paddings or modes throw here and are then wrapped by the
			// catch below.
			desValidationCheck(key, plainData, mode, padding);
			KeySpec keySpec = null;
			String desAlg = null;
			SecretKey secKey = null;
			Cipher cipher = null;

			// 8 bytes selects DES and 24 selects DESede; 16 builds a new 24-byte array and falls
			// into the 24 case. Because copyOf returns a new array, the caller's key is left
			// unchanged. A 32-byte key passes validation but ends in default.
			switch (key.length) {
			case DES_KEY_SIZE:
				desAlg = "DES";
				keySpec = new DESKeySpec(key);
				break;
			case 16:
				// two-key triple DES: expand to K1|K2|K1
				key = Arrays.copyOf(key, 24);
				// Copies bytes 0-7 into 16-23; no break follows, so control continues into case
				// 24.
				for (int i = 0; i < 8; i++)
					key[16 + i] = key[i];
			case 24:
				desAlg = "DESede";
				keySpec = new DESedeKeySpec(key);
				break;
			default:
				throw new NXPCryptoException("Invalid length of key: "
						+ (DES_KEY_SIZE*key.length) + " bit(s)");
			}

			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(desAlg);
			secKey = keyFactory.generateSecret(keySpec);
			if (ECB_MODE.equalsIgnoreCase(mode)
					|| DES_ECB_MODE.equalsIgnoreCase(mode)) {
				cipher = Cipher.getInstance(desAlg + "/" + ECB_MODE + "/ "
						+ padding, Crypto.BC_PROVIDER);
				cipher.init(Cipher.ENCRYPT_MODE, secKey);
			} else if (CBC_MODE.equalsIgnoreCase(mode)
					|| DES_CBC_MODE.equalsIgnoreCase(mode)) {
				// CBC needs exactly 8 IV bytes; null or any other length throws before a cipher is
				// built.
				if (iv != null && iv.length == DES_KEY_SIZE) {
					cipher = Cipher.getInstance(desAlg + "/" + CBC_MODE + "/"
							+ padding, Crypto.BC_PROVIDER);
					cipher.init(Cipher.ENCRYPT_MODE, secKey,
							new IvParameterSpec(iv));
				} else {
					throw new NXPCryptoException(
							"Provided iv length is not valid.");
				}
			}

			return cipher.doFinal(plainData);
		} catch (Exception e) {
			throw new NXPCryptoException(
					"Failed to perform DES encryption with '" + mode
							+ "' mode and '" + padding + "' padding scheme"
							+ ((iv != null) ? (" and IV = {" + HexUtil.byteArrayToHexString(iv) + "}") : "") + ".\n" +
									"failure reason : " +e.getMessage(), e);
		}
	}

	public byte[] decrypt(byte[] key, byte[] plainData)
			throws NXPCryptoException {
		return decrypt(key, plainData, DEFAULT_MODE, null, DEFAULT_PADDING);
	}

	public byte[] decrypt(byte[] key, byte[] plainData, String mode)
			throws NXPCryptoException {
		if (ECB_MODE.equalsIgnoreCase(mode)
				|| DES_ECB_MODE.equalsIgnoreCase(mode)) {
			return decrypt(key, plainData, mode, null, DEFAULT_PADDING);
		} else {
			return decrypt(key, plainData, mode, DEFAULT_IV, DEFAULT_PADDING);
		}
	}

	public byte[] decrypt(byte[] key, byte[] plainData, String mode, byte[] iv)
			throws NXPCryptoException {
		return decrypt(key, plainData, mode, iv, DEFAULT_PADDING);
	}

	/**
	 * Mirrors encrypt with DECRYPT_MODE; the key expansion, the mode choice and the IV rule are
	 * the same.
	 */
	public byte[] decrypt(byte[] key, byte[] cipherData, String mode,
			byte[] iv, String padding) throws NXPCryptoException {
		try {

			desValidationCheck(key, cipherData , mode, padding);
			KeySpec keySpec = null;
			String desAlg = null;
			SecretKey secKey = null;
			Cipher cipher = null;

			switch (key.length) {
			case DES_KEY_SIZE:
				desAlg = "DES";
				keySpec = new DESKeySpec(key);
				break;
			case 16:
				// two-key triple DES: expand to K1|K2|K1
				key = Arrays.copyOf(key, 24);
				for (int i = 0; i < 8; i++)
					key[16 + i] = key[i];
			case 24:
				desAlg = "DESede";
				keySpec = new DESedeKeySpec(key);
				break;
			default:
				throw new NXPCryptoException("Invalid length of key: "
						+ (DES_KEY_SIZE*key.length) + " bit(s)");
			}

			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(desAlg);
			secKey = keyFactory.generateSecret(keySpec);
			if (ECB_MODE.equalsIgnoreCase(mode)
					|| DES_ECB_MODE.equalsIgnoreCase(mode)) {
				cipher = Cipher.getInstance(desAlg + "/" + ECB_MODE + "/ "
						+ padding, Crypto.BC_PROVIDER);
				cipher.init(Cipher.DECRYPT_MODE, secKey);
			} else if (CBC_MODE.equalsIgnoreCase(mode)
					|| DES_CBC_MODE.equalsIgnoreCase(mode)) {
				if (iv != null && iv.length == DES_KEY_SIZE) {
					cipher = Cipher.getInstance(desAlg + "/" + CBC_MODE + "/"
							+ padding, Crypto.BC_PROVIDER);
					cipher.init(Cipher.DECRYPT_MODE, secKey,
							new IvParameterSpec(iv));
				} else {
					throw new NXPCryptoException(
							"Provided iv length is not valid.");
				}
			}

			return cipher.doFinal(cipherData);
		} catch (Exception e) {
			throw new NXPCryptoException(
					"Failed to perform DES decryption with '" + mode
							+ "' mode and '" + padding + "' padding scheme"
							+ ((iv != null) ? (" and IV = {" + HexUtil.byteArrayToHexString(iv) + "}") : "") + ".\n"
									+ "failure reason : " +e.getMessage(), e);
		}
	}

	private void desValidationCheck(byte[] key, byte[] data, String mode, String padding) throws NXPCryptoException {
		checkKeyForValidKeySize(key, DES_KEY_SIZE);
		checkDataForBlockSize(data, DES_BLOCK_SIZE);
		checkForValidpaddingScheme(padding, DES_PADDING_SCHEMES);
		// Prefixed spellings are accepted here, since checkForValidBlockMode only knows ECB and
		// CBC.
		if (!DES_ECB_MODE.equalsIgnoreCase(mode) && !DES_CBC_MODE.equalsIgnoreCase(mode))
			checkForValidBlockMode(mode);
	}

	/**
	 * Uses key bytes 0-7 as key A and bytes 8-15 as key B. The data is CBC-encrypted under A with
	 * iv, the last 8 ciphertext bytes are CBC-decrypted under B, then encrypted again under A,
	 * giving 8 bytes. NoPadding means plainData must be a multiple of 8 bytes; empty data fails at
	 * the array copy and is wrapped.
	 */
	public byte[] calculateCmac(byte[] plainData, byte[] key, byte[] iv)
			throws NXPCryptoException {

		byte[] calculatedMac = null;

		try {

			byte[] key1 = Arrays.copyOf(key, 8);
			byte[] key2 = Arrays.copyOfRange(key, 8, 16);

			SecretKey ka = new SecretKeySpec(key1, "DES");
			Cipher cipherA = Cipher.getInstance("DES/CBC/NoPadding");
			cipherA.init(Cipher.ENCRYPT_MODE, ka, new IvParameterSpec(iv));

			SecretKey kb = new SecretKeySpec(key2, "DES");
			Cipher cipherB = Cipher.getInstance("DES/CBC/NoPadding");
			cipherB.init(Cipher.DECRYPT_MODE, kb, new IvParameterSpec(iv));

			// single-DES CBC over the data, then decrypt/encrypt of the last block
			byte[] edata = cipherA.doFinal(plainData);
			byte[] lastBlock = new byte[DES_BLOCK_SIZE];

			System.arraycopy(edata, edata.length - DES_BLOCK_SIZE, lastBlock, 0, DES_BLOCK_SIZE);
			// For one block, CBC decryption yields the DES decryption under B, XORed with iv.
			lastBlock = cipherB.doFinal(lastBlock);
			// cipherA is reused after its doFinal; a JCE Cipher returns to its initialised state,
			// so this pass starts again from iv instead of chaining from the data.
			calculatedMac = cipherA.doFinal(lastBlock);

		} catch (Exception e) {
			throw new NXPCryptoException("Failed to calculate CMAC", e);
		}
		return calculatedMac;
	}

    /**
     * Appends 0x80 and then zero bytes up to the next multiple of 8, always adding at least one
     * byte: 5 bytes become 8 with 0x80 at index 5, 7 bytes become 8, and 8 bytes become 16. Both
     * branches give the same length, and the new array's remaining bytes start as zero.
     */
    public static byte[] desPadding(byte[] data) throws Exception
    {
        if (data == null) {
            throw new Exception("No data for DES padding");
        }

        byte[] tmpData;

        if (((data.length+1) % DES_BLOCK_SIZE) == 0) {
            tmpData = new byte[data.length+1];
        }
        else {
            tmpData = new byte[((data.length/DES_BLOCK_SIZE) *DES_BLOCK_SIZE) +DES_BLOCK_SIZE];
        }

        System.arraycopy(data, 0, tmpData, 0, data.length);
        tmpData[data.length] = (byte)0x80;

        return tmpData;
    }
}
