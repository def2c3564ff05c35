/*
 * Builds and checks ADMINEXEC command APDUs. calcEncAPDU encrypts a hex payload with a key derived
 * from the root key and the key ID. It then computes a MAC with the MAC key over the key ID and
 * the ciphertext, and lays out header, Lc, key ID, ciphertext and MAC. decryptEncAPDU splits these
 * fields, checks the key ID against this instance's one and recomputes the MAC before it decrypts.
 * The static init must run with a provider before either path, or both throw; apduBytes and
 * apduPayload keep the last result.
 */
package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;

import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class EncryptApdu {
	
	
	/**
	 * Maximum payload size of an encrypted APDU
	 */
	public static int MAX_PAYLOAD_SIZE = 232;
	

	private static boolean            stateInitialised   = false;

	private static byte[]             commandBytes       = new byte[] { 0x00, 0x21, 0x00, 0x00 };

	private String                    adminRootKeyEde    = null;
	private String                    adminMacKeyEde     = null;

	private ApduKeyID           	  keyID              = null;
	private SecretKey                 keyEnc             = null;

	private byte[]                    apduBytes          = null;

	EncryptApduPayload                apduPayload        = null;


	/**
	 * Registers the provider process-wide and initialises the MAC, payload and key helpers;
	 * stateInitialised is static, so one call serves every instance.
	 */
	static void init(Provider provider)  throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException{
		Security.addProvider(provider);

		EncryptApduMac.init(provider);
		EncryptApduPayload.init(provider);
		EncryptionKey.init(provider);

        stateInitialised = true;
	}


    public EncryptApdu(String pAdminRootKey, String pAdminMacKey, ApduKeyID pKey) throws Exception {
    	// Both keys arrive as 32 hex characters (16 bytes); appending the first 16 characters
    	// gives 48 hex characters, a 24-byte key.
    	if((pAdminMacKey.length() == 32) && (pAdminRootKey.length() == 32)){
    		// two-key triple DES: K1|K2|K1
    		adminRootKeyEde = pAdminRootKey + pAdminRootKey.substring(0, 16);
    		adminMacKeyEde = pAdminMacKey + pAdminMacKey.substring(0, 16);

    		this.keyID = pKey;

    		// The encryption key depends on the function code as label and on the three context
    		// bytes, so a different key ID yields a different key.
    		EncryptionKeyData keyEncData = new EncryptionKeyData(new EncryptionKeyLabel(pKey.getFct()), new EncryptionKeyContext(pKey.getMid(), pKey.getFid(), pKey.getPid()));
    		keyEnc = EncryptionKey.createKeyEnc(adminRootKeyEde, keyEncData);    		
    	}else{
    		throw new Exception("The Admin Root Key and Admin Mac Key both have to be 16 bytes long.");
    	}
    	
    }


    public byte[] calcEncAPDU(String pPayload) throws Exception {
    	if(!stateInitialised)throw new Exception("Please initialise EncApdu with a proper Securityprovider.");

    	byte[] buffer = null;

    	apduPayload = new EncryptApduPayload(pPayload);
    	
    	apduPayload.calcEncryptedBytes(keyEnc);

    	EncryptApduMac encMac = new EncryptApduMac();
    	encMac.calcMac(adminMacKeyEde, keyID, apduPayload);
    	
    	int lenKeyId = keyID.getBytes().length;
    	int lenPayload = apduPayload.getEncryptedBytes().length;
    	int lenMac = encMac.getMac().length;

    	// Lc counts everything after itself; with a 4-byte key ID, 24 bytes of ciphertext and an
    	// 8-byte MAC it is 36, giving a 41-byte APDU.
    	int iLc = lenKeyId + lenPayload + lenMac;
    	
    	// Lc is one byte, so the cast keeps only the low 8 bits of the sum.
    	byte bLc = (byte)(iLc & 0xff);

    	// header | Lc | keyID | encrypted payload | MAC
    	buffer = new byte[commandBytes.length+1+keyID.getBytes().length+apduPayload.getEncryptedBytes().length+encMac.getMac().length];

    	System.arraycopy(commandBytes, 0, buffer, 0, commandBytes.length);
    	int pos = commandBytes.length;
    	
    	buffer[pos] = bLc;
    	pos++;

    	System.arraycopy(keyID.getBytes(), 0, buffer, pos, keyID.getBytes().length);
    	pos += keyID.getBytes().length;
    	
    	System.arraycopy(apduPayload.getEncryptedBytes(), 0, buffer, pos, apduPayload.getEncryptedBytes().length);
    	pos += apduPayload.getEncryptedBytes().length;
    	
    	System.arraycopy(encMac.getMac(), 0, buffer, pos, encMac.getMac().length);

    	apduBytes = buffer;
    	
    	return apduBytes;
    }


    public byte[] getEncApdu() {
    	return apduBytes;
    }


    public byte[] decryptEncAPDU(byte[] pEncApdu) throws Exception {
    	if(!stateInitialised)throw new Exception("Please initialise EncApdu with a proper Securityprovider.");

    	// Lc at offset 4 is read unsigned; 12 of its bytes are key ID and MAC, so Lc 36 leaves 24
    	// bytes of ciphertext from offset 9.
    	short lc = (short) (pEncApdu[4] & 0xff);

    	// Lc covers keyID (4 bytes), encrypted payload and MAC (8 bytes)
    	byte []bApduKeyID  = new byte[4];
    	byte [] bEncPayload = new byte[lc-12];
    	byte []bApduMac    = new byte[8];

    	System.arraycopy(pEncApdu, 5, bApduKeyID, 0, 4);
    	System.arraycopy(pEncApdu, 9, bEncPayload, 0, lc-12);
    	// The MAC is taken from the last 8 bytes of the array, not from the position that Lc
    	// gives.
    	System.arraycopy(pEncApdu, (pEncApdu.length-8), bApduMac, 0, 8);

    	byte bFct = keyID.getFct().getBytes(Charset.forName("UTF-8"))[0];
    	// A key ID for another context or function is rejected before any MAC or decryption work.
    	if((keyID.getMid() != bApduKeyID[0]) || (keyID.getFid() != bApduKeyID[1]) || (keyID.getPid() != bApduKeyID[2]) || (bFct != bApduKeyID[3])){
    		throw new Exception("The keyID in the APDU does not match the expected ID.");
    	}

    	EncryptApduMac encMac = new EncryptApduMac();

    	apduPayload = new EncryptApduPayload(bEncPayload, false);

    	// The MAC is recomputed over the received ciphertext and this instance's key ID; the
    	// payload is decrypted only if it equals the received MAC.
    	encMac.calcMac(adminMacKeyEde, keyID, apduPayload);

    	if(!Arrays.equals(encMac.getMac(), bApduMac)){
    		throw new Exception("Mac Verification failed.");
    	}

    	byte[] decryptedApdu = apduPayload.decryptApdu(keyEnc);

    	return decryptedApdu;
    }


    /**
     * Hex wrapper around the byte version: it converts the input to bytes and the decrypted result
     * back to hex.
     */
    public String decryptEncAPDU(String pEncApdu) throws Exception {
    	String result;
    	byte []bEncPayload = HexUtil.hexStringToByteArray(pEncApdu);
    	byte []resultBytes = decryptEncAPDU(bEncPayload);
    	result = HexUtil.byteArrayToHexString(resultBytes);

    	return result;
    }

    
    public EncryptApduPayload getEncApduPayload(){
    	return this.apduPayload;
    }
}
