package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class EncryptApduMac {

	private static boolean                  stateInitialised   = false;

	private static SecretKeyFactory         skf                = null;
	private static Mac                      mac                = null;
	private static byte[]                   macBytes           = null;


    public static void init(Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
		Security.addProvider(provider);

		skf = SecretKeyFactory.getInstance("DESede", provider);
		mac = Mac.getInstance("CmacDESede", provider);

        stateInitialised = true;
	}


    /** 
     * Calculates the MAC over the key ID followed by the encrypted payload
     */
    public byte[] calcMac(byte[] pAdminMacKeyEde, ApduKeyID pKeyId, EncryptApduPayload pEncryptedDataPayload) throws Exception {
    	if(pEncryptedDataPayload.getEncryptedBytes() == null){
    		throw new Exception("the payload was not encrypted. Please encrypt the payload before using it for the Mac.");
    	}
    	if(!stateInitialised){
    		throw new Exception("Please initialise 'EncApduMac' with a proper SecurityProvider before use.");
    	}

    	SecretKey key = skf.generateSecret(new DESedeKeySpec(pAdminMacKeyEde));

    	byte[] buffer = new byte[pKeyId.getBytes().length+pEncryptedDataPayload.getEncryptedBytes().length];

    	System.arraycopy(pKeyId.getBytes(), 0, buffer, 0, pKeyId.getBytes().length);
    	System.arraycopy(pEncryptedDataPayload.getEncryptedBytes(), 0, buffer, pKeyId.getBytes().length, pEncryptedDataPayload.getEncryptedBytes().length);

    	mac.init(key);
    	macBytes = mac.doFinal(buffer);

    	return macBytes;
    }


    public byte[] calcMac(String pAdminMacKeyEde, ApduKeyID pKeyId, EncryptApduPayload pEncryptedDataPayload) throws Exception {
    	return calcMac(HexUtil.hexStringToByteArray(pAdminMacKeyEde), pKeyId, pEncryptedDataPayload);
    }


    public byte[] getMac(){
    	return macBytes;
    }

}
