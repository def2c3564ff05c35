/*
 * Wraps a command APDU for 3DES-CBC encryption and reverses it. Before any instance is built, init
 * must be called once to set up the cipher and random generator, which all instances share through
 * static fields. The plain block is built lazily from one random byte, the seven magic bytes, the
 * APDU and 0x80/0x00 padding up to a multiple of eight. calcEncryptedBytes encrypts that block and
 * caches the result. In the other direction an instance is loaded with ciphertext, decryptApdu
 * restores the plain block, and getRandom, getMagic and getPlainAPDU slice it back apart.
 */
package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EncryptApduPayload {

	/**
	 * 232 plus the 8 header bytes is 240, a multiple of 8, so the longest accepted APDU needs no
	 * padding.
	 */
	static int MAX_PLAIN_PAYLOAD_LEN 			= 232;
	
	private static Cipher cipher 				= null;
	private static boolean stateInitialised 	= false;
	
	private static SecureRandom rnd 			= null;
	
	private byte[] random 						= new byte[1];
	private byte[] magic 						= new byte[]{ (byte)0xA5, (byte)0xA5, (byte)0xA5, (byte)0xA5, (byte)0xA5, (byte)0xCA, (byte)0xFE };
	private byte[] plainAPDU 					= null;
	
	private byte[] plainBytes 					= null;
	private byte[] encBytes 					= null;


	/**
	 * Must run before any constructor, or the constructors throw. It registers the provider
	 * globally and replaces the cipher shared by every instance.
	 */
	public static void init(Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {

		Security.addProvider(provider);

		cipher = Cipher.getInstance("DESede/CBC/NoPadding", provider);

		/* initialize rnd generator */
		rnd = new SecureRandom();
		
		stateInitialised = true;
	}
	
	
	public EncryptApduPayload(byte[] apdu) throws Exception {

		if( !stateInitialised )
			throw new Exception("EncApduPayload is not initialised with Securityprovider");

		changePayload(apdu);
	}


	public EncryptApduPayload(String apdu) throws Exception {

		if( !stateInitialised )
			throw new Exception("EncApduPayload is not initialised with Securityprovider");

		changePayload(apdu);
	}


	/**
	 * When encrypt is true the bytes are taken as a plain APDU; when false they are taken as
	 * ciphertext for decryptApdu.
	 */
	public EncryptApduPayload(byte[] apdu, boolean encrypt) throws Exception {

		if( !stateInitialised )
			throw new Exception("EncApduPayload is not initialised with Securityprovider");

		if( encrypt ) {
			
			changePayload(apdu);
		}
		else {
			
			changeEncPayload(apdu);
		}

	}


	public EncryptApduPayload(String apdu, boolean encrypt) throws Exception {

		this(HexUtil.hexStringToByteArray(apdu), encrypt);
	}


	public byte[] getPlainBytes() {

		int bufferLen 	= 0;
		byte[] buffer 	= null;
		// Example: a 5-byte APDU gives 1+7+5=13 bytes, so npadding is 3 and the 16-byte buffer
		// ends with 0x80, 0x00, 0x00.
		int npadding	= 0;

		/* check if plain Bytes have to generated */
		if( plainBytes != null || plainAPDU == null ) {

			// Returns the cached block, or null when neither a plain APDU nor a decrypted block
			// exists, as after changeEncPayload.
			buffer = plainBytes;
		}

		/* plainBytes is null, but plainAPDU not null */
		else {

			/* calc length of plainBytes */
			/* length = 1Byte Rnd + length of Magic + len of plain APDU */
			bufferLen = 1 + magic.length + plainAPDU.length;

			/* padding needed? */
			if( bufferLen % 8 != 0 )
				npadding = 8 - (bufferLen % 8);

			/* recalculate buffer len */
			bufferLen += npadding;

			/* generate buffer */
			buffer = new byte[bufferLen];
			System.arraycopy(random, 0, buffer, 0, 1);
			System.arraycopy(magic, 0, buffer, 1, magic.length);
			System.arraycopy(plainAPDU, 0, buffer, 1 + magic.length, plainAPDU.length);

			/* add padding */
			/* first padding byte is 0x80 */
			if( npadding > 0 ) {
				buffer[bufferLen - npadding] = (byte)0x80;
				// The 0x80 byte is counted off so the fill below writes only the remaining zero
				// bytes.
				npadding--;
			}

			/* other padding bytes are 0x00 */
			Arrays.fill(buffer, bufferLen - npadding, bufferLen, (byte)0);

			// Caching keeps the same random byte across repeated calls until the payload changes.
			plainBytes = buffer;
		}

		return buffer;
	}


	public void changePayload(byte[] apdu) throws Exception {

		// A null APDU is accepted and treated as empty, which gives a single 8-byte block with no
		// padding.
		if( apdu != null && apdu.length > MAX_PLAIN_PAYLOAD_LEN )
			throw new Exception("APDU too long for encryption. (Max. " + MAX_PLAIN_PAYLOAD_LEN + "Bytes");


		// A new random byte is drawn on every payload change and becomes the first byte of the
		// plain block.
		rnd.nextBytes(random);	

		if( apdu == null )	plainAPDU = new byte[0];
		else				plainAPDU = apdu;

		// Clearing both caches makes the next getPlainBytes and calcEncryptedBytes rebuild from
		// the new APDU.
		plainBytes 		= null;
		encBytes		= null;
	}


	public void changePayload(String apdu) throws Exception {
		byte[] apduBytes = HexUtil.hexStringToByteArray(apdu);

		changePayload(apduBytes);
	}


	public void changeEncPayload(byte[] encPayload) throws Exception {

		// With NoPadding, doFinal in decryptApdu throws IllegalBlockSizeException unless this
		// length is a multiple of 8.
		if( encPayload.length > (MAX_PLAIN_PAYLOAD_LEN + 11) )
			throw new Exception("APDU too long for encryption. (Max. " + MAX_PLAIN_PAYLOAD_LEN + "Bytes");

		// The plain state is dropped, so the getters return null until decryptApdu fills
		// plainBytes.
		plainAPDU 		= null;
		plainBytes 		= null;
		encBytes		= encPayload;
	}


	public void changeEncPayload(String encPayload) throws Exception {
		changeEncPayload(HexUtil.hexStringToByteArray(encPayload));
	}


	public byte[] calcEncryptedBytes(SecretKey encKey) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		if( encBytes == null ) {

			// NoPadding needs whole 8-byte blocks, which getPlainBytes guarantees.
			if( plainBytes == null )	getPlainBytes();

			// Every encryption and decryption uses an all-zero 8-byte IV.
			cipher.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(new byte[8]));

			encBytes = cipher.doFinal(plainBytes);
		}

		return encBytes;
	}


	public byte[] getEncryptedBytes() {

		return encBytes;
	}


	public byte[] decryptApdu(SecretKey encKey) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		// Without ciphertext, this returns whatever plainBytes holds, which may be a block built
		// from a plain APDU.
		if( encBytes != null ) {

			cipher.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(new byte[8]));

			plainBytes = cipher.doFinal(encBytes);
		}

		return plainBytes;
	}
	

	public byte getRandom() {

		// Returns 0 until getPlainBytes or decryptApdu has produced a block.
		if( plainBytes != null )	return plainBytes[0];
		else						return (byte)0;
	}


	public byte[] getMagic() {

		byte[] buffer = null;
		
		if( plainBytes != null ) {
			
			buffer = new byte[magic.length];
			// Reads from the block, not the field, so after decryption this returns the magic that
			// was actually received.
			System.arraycopy(plainBytes, 1, buffer, 0, magic.length);
		}
		
		return buffer;
	}
	
	
	public byte[] getPlainAPDU() {

		byte[] buffer = null;
		
		if( plainBytes != null ) {
			
			/* without the padding: 0x80 and up to six 0x00 bytes at the end of the last block */
			int end = plainBytes.length - 1;
			while( end > plainBytes.length - 7 && plainBytes[end] == 0 )	end--;
			// If no 0x80 sits in the last seven bytes, the whole tail is kept. Example: a 16-byte
			// block ending 0x80, 0x00, 0x00 stops at index 13, giving 13-1-7=5 bytes.
			if( plainBytes[end] != (byte)0x80 )	end = plainBytes.length;

			buffer = new byte[end-1-magic.length];
			System.arraycopy(plainBytes, 1+magic.length, buffer, 0, buffer.length);
		}
		
		return buffer;		
	}
	
	
	/**
	 * Compares against the fixed constant, so callers pass the result of getMagic after
	 * decryption.
	 */
	public boolean verifyMagic(byte[] magicToVerify) {	return Arrays.equals(magic, magicToVerify); }
	
}
