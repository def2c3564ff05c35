/*
 * Provides AES encryption and decryption in CBC, ECB and GCM modes, plus an AES-CMAC calculation,
 * with keys and IVs passed as raw byte arrays. The JCE-based CBC and ECB methods go through
 * initCipher so that key-initialisation failures surface as NXPCryptoException. The 0x80-padded
 * variants add a marker byte and zero fill, delegate to the unpadded CBC or ECB methods, and strip
 * the marker again through removePadding and findIndex. Each cipher field is created on first use
 * and then reused, and every call reinitialises it with that call's key and IV.
 */
package com.ralvelor.crypto;

import com.ralvelor.exception.NXPCryptoException;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Cipher objects are held per instance, so one AESCrypto instance keeps its mode-specific ciphers
 * across calls instead of looking them up each time.
 */
public class AESCrypto extends Crypto {

	/**
	 * Each of these eight fields stays null until its method first runs, and is then reused by
	 * every later call on this instance.
	 */
	private Cipher aesCbcEncryptCipher 		   = null;
	private Cipher aesEcbEncryptCipher 	 	   = null;
	private Cipher aesCbcDecryptCipher 		   = null;
	private Cipher aesEcbDecryptCipher 		   = null;
	private GCMBlockCipher aesGCMEncryptCipher = null;
	private GCMBlockCipher aesGCMDecryptCipher = null;
	private Cipher aesCbcPKCS7EncryptCipher    = null;
	private Cipher aesCbcPKCS7DecryptCipher    = null;

	private static final int AES_KEY_SIZE_IN_BYTE   = 16;
	private static final int AES_BLOCK_SIZE         = 16;
	private static final String AES                 = "AES";
	private static final String AES_CBC_NOPADDING 	= "AES/CBC/NoPadding";
	private static final String AES_ECB_NOPADDING  	= "AES/ECB/NoPadding";
	private static final String AES_CBC_PKCS7PADDING = "AES/CBC/PKCS7Padding";
	/**
	 * Given in bits: 128 bits is a 16-byte tag for GCM, and the CMAC below also uses it as its
	 * output length.
	 */
	private static final int AES_GCM_AUTH_TAG_LEN 	= 128;
	/**
	 * Marks where padding starts: it goes right after the data, and the rest of the last block is
	 * left zero.
	 */
	private static final byte PAD_BYTE 			    = (byte)0x80;
	
	/**
	 * A null ivSpec selects the two-argument init, which the ECB methods rely on. Any failure is
	 * rethrown as NXPCryptoException; the JCE "Illegal key size" InvalidKeyException is turned
	 * into a message about AES-192/256 support and keeps the cause.
	 */
	private void initCipher(Cipher cipher, int mode, SecretKey keyValue, AlgorithmParameterSpec ivSpec) throws NXPCryptoException {
		try {
			if (ivSpec != null) {
				cipher.init(mode, keyValue, ivSpec);
			} else {
				cipher.init(mode, keyValue);
			}
		} catch (Exception e) {
			if ((e.getClass() == InvalidKeyException.class) && (e.getMessage().equalsIgnoreCase("Illegal key size or default parameters"))) {
				throw new NXPCryptoException("AES-192 & AES-256 is not supported by JCE.", e);
			} else {
				throw new NXPCryptoException(e.getMessage());
			}
		}
	}

	/*****************************************************************************************************************************************************************
	 * AES-CBC Mode with padding
	 ****************************************************************************************************************************************************************/
		
	/* Added Padding, PKCS#7 Modes */
	public byte[] encryptAesCBCModeWithPKCS7Padding(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] cipheredData = null;
		if (aesCbcPKCS7EncryptCipher == null) {
			// Looking up "BC" requires the Bouncy Castle provider to be registered with Security,
			// otherwise getInstance throws NoSuchProviderException.
			aesCbcPKCS7EncryptCipher = Cipher.getInstance(AES_CBC_PKCS7PADDING, "BC");
		}
		// A missing IV falls back to 16 zero bytes; the CBC methods below do the same, so both
		// sides must pass null or the same IV.
		if (iv == null)	{
			iv = new byte[AES_BLOCK_SIZE];
		}
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKey keyValue = new SecretKeySpec(key, 0, key.length, AES);
		initCipher(aesCbcPKCS7EncryptCipher, Cipher.ENCRYPT_MODE, keyValue, ivSpec);
		// The output size includes the PKCS#7 pad block, so a 20-byte input yields 32 bytes.
		// doFinal writes its output after the bytes that update produced.
		cipheredData = new byte[aesCbcPKCS7EncryptCipher.getOutputSize(data.length)];
		int outLen = aesCbcPKCS7EncryptCipher.update(data, 0, data.length, cipheredData);
		aesCbcPKCS7EncryptCipher.doFinal(cipheredData, outLen);
		return cipheredData;
	}
	
	/* Added Padding, PKCS#7 Modes */
	public byte[] decryptAesCBCModeWithPKCS7Padding(byte[] cipherData, byte[] key, byte[] iv) throws Exception {
		byte[] plainData = null;
		if (aesCbcPKCS7DecryptCipher == null) {
			// Decryption uses the NoPadding transformation, and the PKCS#7 padding is removed by
			// hand below.
			aesCbcPKCS7DecryptCipher = Cipher.getInstance(AES_CBC_NOPADDING, "BC");
		}
		if (iv == null) {
			iv = new byte[AES_BLOCK_SIZE];
		}
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKey keyValue = new SecretKeySpec(key, 0, key.length, AES);
		initCipher(aesCbcPKCS7DecryptCipher, Cipher.DECRYPT_MODE, keyValue, ivSpec);
		plainData = new byte[aesCbcPKCS7DecryptCipher.getOutputSize(cipherData.length)];
		aesCbcPKCS7DecryptCipher.update(cipherData, 0, cipherData.length, plainData);
		aesCbcPKCS7DecryptCipher.doFinal(plainData, 0);
		// The last byte gives the pad length. For a 20-byte plaintext it is 0x0C, so 12 bytes are
		// dropped and 20 are returned. Only this byte is read; the other pad bytes are not
		// compared.
		int padSize = plainData[plainData.length - 1] & 0xFF;
		byte[] plainDataNoPad = new byte[plainData.length - padSize];
		System.arraycopy(plainData, 0, plainDataNoPad, 0, plainDataNoPad.length);
		return plainDataNoPad;
	}
	
	
	/*****************************************************************************************************************************************************************
	 * AES-CBC Mode without padding
	 ****************************************************************************************************************************************************************/
	
	public byte[] encryptAesCBCMode(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] cipherBlock = null;
		if (aesCbcEncryptCipher == null)	{
			aesCbcEncryptCipher = Cipher.getInstance(AES_CBC_NOPADDING, "BC");
		}
		if (iv == null)	{
			iv = new byte[AES_BLOCK_SIZE];
		}
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKey keyValue = new SecretKeySpec(key, 0, key.length, AES);
		initCipher(aesCbcEncryptCipher, Cipher.ENCRYPT_MODE, keyValue, ivSpec);
		// With NoPadding the data length must be a multiple of 16, or doFinal throws. For aligned
		// input, update produces all of the output and doFinal adds nothing.
		cipherBlock = new byte[aesCbcEncryptCipher.getOutputSize(data.length)];
		aesCbcEncryptCipher.update(data, 0, data.length, cipherBlock);
		aesCbcEncryptCipher.doFinal(cipherBlock, 0);
		return cipherBlock;
	}
	
	
	public byte[] decryptAesCBCMode(byte[] cipherData, byte[] key, byte[] iv) throws Exception {
		byte[] plainData = null;
		if (aesCbcDecryptCipher == null) {
			aesCbcDecryptCipher = Cipher.getInstance(AES_CBC_NOPADDING, "BC");
		}
		if (iv == null)	{
			iv = new byte[AES_BLOCK_SIZE];
		}
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKey keyValue = new SecretKeySpec(key, 0, key.length, AES);
		initCipher(aesCbcDecryptCipher, Cipher.DECRYPT_MODE, keyValue,ivSpec );
		plainData = new byte[aesCbcDecryptCipher.getOutputSize(cipherData.length)];
		aesCbcDecryptCipher.update(cipherData, 0, cipherData.length, plainData);
		aesCbcDecryptCipher.doFinal(plainData, 0);
		return plainData;
	}
	
	/*****************************************************************************************************************************************************************
	 * AES-CBC Mode with 0x80 padding
	 ((*****************************************************************************************************************************************************************/
	public byte[] encryptAesCBCModeWithPadding(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] dataToEncrypt = null;
		byte[] cipherBlock = null;
		// One block more than full blocks always leaves room for the marker. For example, 20 bytes
		// become 2 blocks (32 bytes), and 16 bytes also become 32, so a whole pad block is added.
		// Empty input becomes one block starting with 0x80.
		int numBlocks = (data.length/AES_BLOCK_SIZE) + 1;
		dataToEncrypt = new byte[numBlocks*AES_BLOCK_SIZE];
		System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
		// Every byte after the marker stays zero from the array allocation, which removePadding
		// depends on when it searches from the right.
		dataToEncrypt[data.length] = PAD_BYTE;
		cipherBlock = encryptAesCBCMode(dataToEncrypt, key, iv);
		return cipherBlock;
	}
	

	public byte[] decryptAesCBCModeWithPadding(byte[] cipherData, byte[] key, byte[] iv) throws Exception {
		byte[] plainData = null;
		// The ciphertext must be block-aligned; the decrypted text still holds the 0x80 marker and
		// trailing zeros.
		byte[] paddedData = decryptAesCBCMode(cipherData, key, iv);
		plainData = removePadding(paddedData, PAD_BYTE);
		return plainData;
	}
	
	/*****************************************************************************************************************************************************************
	 * AES-ECB Mode without padding
	 ((*****************************************************************************************************************************************************************/
	
	public byte[] encryptAesECBMode(byte[] data, byte[] key) throws Exception {
		byte[] cipherBlock = null;
		if (aesEcbEncryptCipher == null) {
			aesEcbEncryptCipher = Cipher.getInstance(AES_ECB_NOPADDING, "BC");
		}
		SecretKey keyValue = new SecretKeySpec(key, 0, key.length, AES);
		// ECB takes no IV, so null makes initCipher use the key-only init.
		initCipher(aesEcbEncryptCipher, Cipher.ENCRYPT_MODE, keyValue, null);
		cipherBlock = new byte[aesEcbEncryptCipher.getOutputSize(data.length)];
		aesEcbEncryptCipher.update(data, 0, data.length, cipherBlock);
		aesEcbEncryptCipher.doFinal(cipherBlock, 0);
		return cipherBlock;
	}

	
	public byte[] decryptAesECBMode(byte[] cipherData, byte[] key) throws Exception 
	{
		byte[] plainData = null;
		if (aesEcbDecryptCipher == null) {
			aesEcbDecryptCipher = Cipher.getInstance(AES_ECB_NOPADDING, "BC");
		}
        SecretKey keyValue = new SecretKeySpec(key, 0, key.length, AES);
        aesEcbDecryptCipher.init(Cipher.DECRYPT_MODE, keyValue);
		initCipher(aesEcbDecryptCipher, Cipher.DECRYPT_MODE, keyValue, null);
		plainData = new byte[aesEcbDecryptCipher.getOutputSize(cipherData.length)];
		aesEcbDecryptCipher.update(cipherData, 0, cipherData.length, plainData);
		aesEcbDecryptCipher.doFinal(plainData, 0);
		return plainData;
	}
	
	/*****************************************************************************************************************************************************************
	 * AES-ECB Mode with 0x80 padding
	 ****************************************************************************************************************************************************************/
	
	public byte[] encryptAesECBModeWithPadding(byte[] data, byte[] key) throws Exception {
		byte[] dataToEncrypt = null;
		byte[] cipherBlock = null;
		// Same padding layout as the CBC variant, so both padded decryptors strip it the same way.
		int numBlocks = (data.length/AES_BLOCK_SIZE) + 1;
		dataToEncrypt = new byte[numBlocks*AES_BLOCK_SIZE];
		System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
		dataToEncrypt[data.length] = PAD_BYTE;
		cipherBlock = encryptAesECBMode(dataToEncrypt, key);
		return cipherBlock;
	}

	public byte[] decryptAesECBModeWithPadding(byte[] cipherData, byte[] key) throws Exception {
		byte[] plainData = null;
		byte[] paddedData = decryptAesECBMode(cipherData, key);
		plainData = removePadding(paddedData, PAD_BYTE);
		return plainData;
	}
	
	/*****************************************************************************************************************************************************************
	 * AES-GCM Mode without padding
	 ****************************************************************************************************************************************************************/
	public byte[] encryptAesGCMMode(byte[] inputdata, byte[] key, byte[] iv, byte[] aad) throws Exception {
		// The Bouncy Castle GCM engine is used directly, so no JCE provider lookup or initCipher
		// wrapping applies here.
		if (aesGCMEncryptCipher == null) {
			aesGCMEncryptCipher = new GCMBlockCipher(new AESEngine());
		}
		KeyParameter keyValue = new KeyParameter(key);
		// The IV and additional authenticated data are passed as given with no defaulting. The
		// same iv and aad are required when decrypting.
		AEADParameters params = new AEADParameters(keyValue, AES_GCM_AUTH_TAG_LEN, iv, aad);
		aesGCMEncryptCipher.init(true, params);
		// On encryption the output size is the input length plus the 16-byte tag, which doFinal
		// appends after the processed bytes.
		byte[] cipherBlock = new byte[aesGCMEncryptCipher.getOutputSize(inputdata.length)];
		int processed_bytes = aesGCMEncryptCipher.processBytes(inputdata, 0, inputdata.length, cipherBlock, 0);
		aesGCMEncryptCipher.doFinal(cipherBlock, processed_bytes);
		return cipherBlock;
	}

	public byte[] decryptAesGCMMode(byte[] cipherData, byte[] key, byte[] iv, byte[] aad) throws Exception {
		byte[] plainData = null;
		if (aesGCMDecryptCipher == null) {
			aesGCMDecryptCipher = new GCMBlockCipher(new AESEngine());
		}
		KeyParameter keyValue = new KeyParameter(key);
		AEADParameters params = new AEADParameters(keyValue, AES_GCM_AUTH_TAG_LEN, iv, aad);
		// The mode is chosen by the boolean: false selects decryption.
		aesGCMDecryptCipher.init(false, params);
		// On decryption the output size is the ciphertext length minus the 16-byte tag.
		plainData = new byte[aesGCMDecryptCipher.getOutputSize(cipherData.length)];
		int processed_bytes = aesGCMDecryptCipher.processBytes(cipherData, 0, cipherData.length, plainData, 0);
		// doFinal checks the tag against the ciphertext and aad, and throws instead of returning
		// plaintext if they do not match.
		aesGCMDecryptCipher.doFinal(plainData, processed_bytes);
		return plainData;
	}

	/**
	 * Keeps everything before the rightmost 0x80. Zero bytes after the marker are dropped without
	 * being checked, and an 0x80 inside the data is safe to keep because the marker always comes
	 * after it.
	 */
	private byte[] removePadding(byte[] paddedData, byte padByte) throws NXPCryptoException {
		// The search runs from the right, so the marker found is the one the padders wrote after
		// the data.
		int padIdx = 	findIndex(paddedData, padByte, false);
		if (padIdx < 0)
			throw new NXPCryptoException("Padding byte not found in decrypted data");
		byte[] plainData = new byte[padIdx];
		System.arraycopy(paddedData, 0, plainData, 0, plainData.length);
		return plainData;
	}
	
	/**
	 * Returns the first match from the chosen end, or -1 when the array is empty or holds no
	 * match.
	 */
	private int findIndex(byte[] array, byte item, boolean fromLeft){
		int index = -1;
		if(fromLeft){
			for(int idx = 0; idx < array.length; idx++) {
				if(array[idx] == item) {
					index = idx;
					break;
				}
			}
		} else{
			for(int idx = array.length-1; idx>=0;idx--) {
				if(array[idx] == item) {
					index = idx;
					break;
				}
			}
		}
		return index;
	}
	
	/*****************************************************************************************************************************************************************
   * Calculation of CMAC
   ****************************************************************************************************************************************************************/
  public byte[] calculateAES_CMAC(byte[] plainData,byte[] keyData) {
    final byte[] calculatedMac;

    // CMAC over AES gives one 16-byte block, matching the 128-bit length passed to CMac below.
    calculatedMac = new byte[AES_BLOCK_SIZE];
    final KeyParameter key = new KeyParameter(keyData);
    final BlockCipher cipher = new AESEngine();
    // A new engine and CMac are built on each call, so nothing is shared with the cipher fields or
    // between calls.
    final Mac mac = new CMac(cipher,  AES_GCM_AUTH_TAG_LEN);
    mac.init(key);
    mac.update(plainData, 0, plainData.length);
    mac.doFinal(calculatedMac, 0);
    return calculatedMac;
  }
}
