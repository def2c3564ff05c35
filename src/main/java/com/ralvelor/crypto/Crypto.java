/*
 * Base for the cipher classes. It registers the Bouncy Castle provider once, when the class loads.
 * Its argument checks either return true or throw NXPCryptoException, so a subclass calls them one
 * after another before building a cipher and never branches on the result.
 */
package com.ralvelor.crypto;

import com.ralvelor.exception.NXPCryptoException;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class Crypto {
	protected static final String ECB_MODE = "ECB";
	protected static final String CBC_MODE = "CBC";
	protected static final String BC_PROVIDER = "BC";
	protected static final String[] BLOCK_MODES = { ECB_MODE, CBC_MODE };

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Accepts any non-empty multiple of validKeySize, so with 8 the lengths 8, 16, 24 and 32 all
	 * pass, and the subclass must reject unsupported multiples itself. The message reports bits,
	 * e.g. a 5-byte key gives 40 bit(s).
	 */
	protected boolean checkKeyForValidKeySize(byte[] key, int validKeySize) throws NXPCryptoException {
		if (null == key || key.length == 0 || (key.length % validKeySize != 0)) {
			throw new NXPCryptoException("Invalid length of key: "
					+ ((key != null) ? (8*key.length)  : 0) + " bit(s)");
		}
		return true;
	}

	/**
	 * An empty array passes, since 0 % blockSize is 0; only null or a misaligned length, such as
	 * 10 bytes with block size 8, throws.
	 */
	protected boolean checkDataForBlockSize(byte[] data, int blockSize) throws NXPCryptoException {
		if (null == data || data.length % blockSize != 0) {
			throw new NXPCryptoException("Data not aligned to BLOCK SIZE("
					+ blockSize + ") : " + ((data != null) ? (data.length)  : 0)
					+ " byte(s)");
		}
		return true;
	}

	/**
	 * Names match ignoring case, so "pkcs5padding" passes; a null padding matches nothing and
	 * throws.
	 */
	protected boolean checkForValidpaddingScheme(String padding,
			String[] validPaddingSchemes) throws NXPCryptoException {
		for (int idx = 0; idx < validPaddingSchemes.length; idx++) {
			if (validPaddingSchemes[idx].equalsIgnoreCase(padding))
				return true;
		}
		throw new NXPCryptoException("Invalid padding scheme used : " + padding);
	}

	
	/**
	 * Only the plain names in BLOCK_MODES are known here, compared ignoring case.
	 */
	protected boolean checkForValidBlockMode(String mode)
			throws NXPCryptoException {
		for (int idx = 0; idx < BLOCK_MODES.length; idx++) {
			if (BLOCK_MODES[idx].equalsIgnoreCase(mode))
				return true;
		}
		throw new NXPCryptoException("Invalid block mode used : " + mode);
	}
}
