package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class EncryptionKey {

	private static SecretKeyFactory skf			= null;
	private static Mac mac						= null;

	
	private EncryptionKey(Provider provider) throws NoSuchAlgorithmException, NoSuchProviderException {}


	public static void init(Provider provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		
		Security.addProvider(provider);
		
		skf = SecretKeyFactory.getInstance("DESede", provider);
		mac = Mac.getInstance("CmacDESede", provider);
	}


	public static ArrayList<byte[]> createKeyEncBytes(byte[] adminRootKeyEde, EncryptionKeyData data, byte calls) throws Exception {

		ArrayList<byte[]> returnKey = null;
		
		if( skf != null ) {

			/* Create KDF Key */
			SecretKey kdfkey = skf.generateSecret(new DESedeKeySpec(adminRootKeyEde));
			
			/* Generate CMAC */
			mac.init(kdfkey);
						
			if( adminRootKeyEde != null && adminRootKeyEde.length == 24 && calls > 0 ) {

				returnKey = new ArrayList<byte[]>();
				for( byte call=1; call<=calls; call++ ) {

					data.counter = call;
					returnKey.add(mac.doFinal(data.getBytes()));					
				}
			}
		}
		else
			throw new Exception("KeyEnc is not initialised with a security provider.");

		return returnKey;
	}


	public static ArrayList<byte[]> createKeyEncBytes(String adminRootKeyEde, EncryptionKeyData data, byte calls) throws Exception {

		byte[] adminRootKeyBytes = HexUtil.hexStringToByteArray(adminRootKeyEde);

		return createKeyEncBytes(adminRootKeyBytes, data, calls);
	}


	public static SecretKey createKeyEnc(byte[] adminRootKeyEde, EncryptionKeyData data) throws Exception {

		SecretKey encKey = null;

		if( skf != null ) {

			ArrayList<byte[]> kdfList = createKeyEncBytes(adminRootKeyEde, data, (byte)2);			
			
			byte[] keyBuffer = new byte[24];			
			System.arraycopy(kdfList.get(0), 0, keyBuffer,  0, 8);
			System.arraycopy(kdfList.get(1), 0, keyBuffer,  8, 8);
			System.arraycopy(kdfList.get(0), 0, keyBuffer, 16, 8);

			encKey = skf.generateSecret(new DESedeKeySpec(keyBuffer));
		}
		else
			throw new Exception("KeyEnc is not initialised with a security provider.");

		return encKey;
	}


	public static SecretKey createKeyEnc(String adminRootKeyEde, EncryptionKeyData data) throws Exception {

		SecretKey encKey = null;

		if( skf != null ) {

			ArrayList<byte[]> kdfList = createKeyEncBytes(adminRootKeyEde, data, (byte)2);			
			
			byte[] keyBuffer = new byte[24];			
			System.arraycopy(kdfList.get(0), 0, keyBuffer,  0, 8);
			System.arraycopy(kdfList.get(1), 0, keyBuffer,  8, 8);
			System.arraycopy(kdfList.get(0), 0, keyBuffer, 16, 8);

			encKey = skf.generateSecret(new DESedeKeySpec(keyBuffer));
		}
		else
			throw new Exception("KeyEnc is not initialised with a security provider.");

		return encKey;
	}
}
