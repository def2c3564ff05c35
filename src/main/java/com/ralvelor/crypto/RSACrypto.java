package com.ralvelor.crypto;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.exception.NXPCryptoException;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * RSA Crypto functionalities
 * 
 */
public class RSACrypto extends Crypto {

	private static final int CERTAINTY = 80;
	private RSAPrivateCrtKeyParameters privateKey = null;
	private static final String OAEP_PAD = "OAEP";
	private static final String PKCS1_PAD = "PKCS1";
	private static final String HASH_SHA1 = "SHA1";
	
	
	/**
	 * Generates RSA Key with default key size of '1024'
	 * and stores the private key in 'privateKey'
	 * 
	 * @param publicExponent
	 * 						<code>byte[]</code> array containing public exponent of RSA key
	 * @return	A byte array containing the private key in format : <Modulus length><Modulus><Exponent length><Exponent>
	 */
	public byte[] generateRSAKeyPair(byte[] publicExponent){
		return generateRSAKeyPair(publicExponent,1024);
	}

	/**
	 * Generates RSA Key with given key size of 'keyStrength'
	 * and stores the private key in 'privateKey'
	 * 
	 * @param publicExponent
	 * 						<code>byte[]</code> array containing public exponent of RSA key
	 * @param keyStrength
	 * 					Defines the key size of genrated keys
	 * @return	A byte array containing the private key in format : <Modulus length><Modulus><Exponent length><Exponent>
	 */
	public byte[] generateRSAKeyPair(byte[] publicExponent, int keyStrength){
		
		// generate the key pair
		
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();

		generator.init(new RSAKeyGenerationParameters(new BigInteger (1,publicExponent), new SecureRandom(),
				keyStrength, CERTAINTY));

		AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
		privateKey = (RSAPrivateCrtKeyParameters) keyPair.getPrivate();
		byte[] privateKeyByteArray = null;
		
		
		if (keyStrength < 2048){
			privateKeyByteArray =  populateArrayWithKey(privateKey);
		}
		else {
			privateKeyByteArray = populateArrayWithBigKey(privateKey);
		}
		
		return privateKeyByteArray;
	}

	/**
	 * Returns RSA Public Key in a byte array.	  <br> 
	 * 
	 * @param privateKeyByteArray
	 * 							The private key in format : <key_length><key_data>
	 * @param publicExponent
	 * 						<code>byte[]</code> array containing public exponent of RSA key
	 * @return	A <code>byte[]</code> containing public key used encryption in the 
	 * 			format : <length><modulus><length><exponent>
	 * @throws NXPCryptoException 
	 * 							If modulus or exponent could not be extracted from privateKeyByteArray
	 */
	public byte [] getRSAPublicKey(byte[] privateKeyByteArray, byte[] publicExponent) throws NXPCryptoException{
		return getRSAPublicKey(privateKeyByteArray,publicExponent,1024);
	}

	/**
	 * Returns RSA Public Key in a byte array.	  <br> 
	 * 
	 * @param privateKeyByteArray
	 * 							The private key in format : <key_length><key_data>
	 * @param publicExponent
	 * 						<code>byte[]</code> array containing public exponent of RSA key
	 * @param keyStrength
	 * 					Defines the key size of given RSA keys
	 * @return	A <code>byte[]</code> containing public key used encryption in the 
	 * 			format : <length><modulus><length><exponent>
	 * @throws NXPCryptoException 
	 * 							If modulus or exponent could not be extracted from privateKeyByteArray
	 */
	public byte [] getRSAPublicKey(byte[] privateKeyByteArray, byte[] publicExponent, int keyStrength) throws NXPCryptoException{
		
		byte[][] modExpArray = extractModulusAndExponentFromPlainRSAKey(privateKeyByteArray,keyStrength);
		
		byte [] prModulus = modExpArray[0];
		byte [] prExponent = modExpArray[1];
		
		if (prModulus == null || prExponent == null)
			throw new NXPCryptoException("Could not extract valid modulus &/or exponent from keyComponents");
		
		byte[] publicKeyByteArray = new byte[prModulus.length + publicExponent.length +1 ];
		
		System.arraycopy(prModulus, 0, publicKeyByteArray, 0, prModulus.length);
		publicKeyByteArray[(prModulus.length)] = (byte)publicExponent.length;
		System.arraycopy(publicExponent, 0, publicKeyByteArray, (prModulus.length + 1), publicExponent.length);

		return publicKeyByteArray;
	}
	
	/*
	 * Extracts the length-prefixed modulus of keyStrength/8 bytes and the
	 * trailing bytes as exponent from the input array representing the private key
	 * 
	 */
	private byte[][] extractModulusAndExponentFromPlainRSAKey(byte[] keyComponent, int keyStrength){
		
		byte[][] modExpArray = new byte[2][];
		byte [] modulus=null;
		byte [] exponent=null;
		
		int modLen = keyStrength/8;
		byte [] modLenArray  = unsignedByteArrayFromBigInteger(BigInteger.valueOf(modLen)); 
		modulus = new byte[modLenArray.length+modLen];
		System.arraycopy(modLenArray, 0, modulus, 0, modLenArray.length);
		System.arraycopy(keyComponent, modLenArray.length, modulus, modLenArray.length, modLen);
		modExpArray[0] = modulus;
		
		int expStartIdx = (keyComponent.length - (modLenArray.length+modLen));
		exponent = new byte[(keyComponent.length - (modLenArray.length+modLen))];
		System.arraycopy(keyComponent, expStartIdx, exponent, 0, exponent.length);
		modExpArray[1] = exponent;
		return modExpArray;		
	}
	

	/**
	 * Get value of variable 'p', where a key = p * q <br> 
	 *  
	 * @return	A <code>byte[]</code> containing 'p' without leading zero
	 * @throws NXPCryptoException If RSA key has not been generated
	 */
	public byte[] getRSAPrivateKeyP() throws NXPCryptoException{
		
		byte[] p = null;
		
		if (privateKey == null)
			throw new NXPCryptoException("RSA Key not generated, could not extract 'P'");
		
		BigInteger pComponent = privateKey.getP();
		
		if (pComponent.toByteArray()[0] == 0x00){
			p= new byte[pComponent.toByteArray().length-1];
			System.arraycopy(pComponent.toByteArray(), 1, p, 0, p.length);
		}
		else {
			p= new byte[pComponent.toByteArray().length];
			System.arraycopy(pComponent.toByteArray(), 0, p, 0, p.length);
		}
			
		return p;
	}

	/**
	 * Get value of variable 'q', where a key = p * q <br> 
	 * 
	 * @return	A <code>byte[]</code> containing 'q' without leading zero
	 * @throws NXPCryptoException If RSA key has not been generated
	 */
	public byte[] getRSAPrivateKeyQ() throws NXPCryptoException{
		
		byte[] q = null;
		
		if (privateKey == null)
			throw new NXPCryptoException("RSA Key not generated, could not extract 'Q'");
		
		BigInteger qComponent = privateKey.getQ();

		if (qComponent.toByteArray()[0] == 0x00){
			q= new byte[qComponent.toByteArray().length-1];
			System.arraycopy(qComponent.toByteArray(), 1, q, 0, q.length);
		}
		else {
			q= new byte[qComponent.toByteArray().length];
			System.arraycopy(qComponent.toByteArray(), 0, q, 0, q.length);

		}
		return q;
	}
	
	/**
	 * Get value of variable 'd mod (p-1)' <br> 
	 *  
	 * @return	A <code>byte[]</code> containing 'dP' without leading zero
	 * @throws NXPCryptoException If RSA key has not been generated
	 */
	public byte[] getRSAPrivateKeydP() throws NXPCryptoException{
		
		byte[] dP = null;
		
		if (privateKey == null)
			throw new NXPCryptoException("RSA Key not generated, could not extract 'dP'");
			
		BigInteger dpComponent = privateKey.getDP();
		
		if (dpComponent.toByteArray()[0] == 0x00){
			dP= new byte[dpComponent.toByteArray().length-1];
			System.arraycopy(dpComponent.toByteArray(), 1, dP, 0, dP.length);
		}
		else {
			dP= new byte[dpComponent.toByteArray().length];
			System.arraycopy(dpComponent.toByteArray(), 0, dP, 0, dP.length);

		}
		return dP;
	
	}
	
	/**
	 * Get value of variable 'd mod (q-1)' <br> 
	 *  
	 * @return	A <code>byte[]</code> containing 'dQ' without leading zero
	 * @throws NXPCryptoException If RSA key has not been generated
	 */
	public byte[] getRSAPrivateKeydQ() throws NXPCryptoException{
		
		byte[] dQ = null;

		if (privateKey == null)
			throw new NXPCryptoException("RSA Key not generated, could not extract 'dQ'");
			
		BigInteger dqComponent = privateKey.getDQ();

		if (dqComponent.toByteArray()[0] == 0x00){
			dQ= new byte[dqComponent.toByteArray().length-1];
			System.arraycopy(dqComponent.toByteArray(), 1, dQ, 0, dQ.length);
		}
		else {
			dQ= new byte[dqComponent.toByteArray().length];
			System.arraycopy(dqComponent.toByteArray(), 0, dQ, 0, dQ.length);
		}
		return dQ;
	}
	
	/**
	 * Get value of variable 'q inverse', where PQ = q-1 mod p <br> 
	 *  
	 * @return	A <code>byte[]</code> containing 'q inverse' without leading zero
	 * @throws NXPCryptoException If RSA key has not been generated
	 */	
	public byte[] getRSAPrivateKeyPQ() throws NXPCryptoException{
		
		byte[] pQ = null;

		if (privateKey == null)
			throw new NXPCryptoException("RSA Key not generated, could not extract 'PQ'");
		
		BigInteger pqComponent = privateKey.getQInv();
		if (pqComponent.toByteArray()[0] == 0x00){
			pQ= new byte[pqComponent.toByteArray().length-1];
			System.arraycopy(pqComponent.toByteArray(), 1, pQ, 0, pQ.length);
		}
		else {
			pQ= new byte[pqComponent.toByteArray().length];
			System.arraycopy(pqComponent.toByteArray(), 0, pQ, 0, pQ.length);
		}
		return pQ;
	}
	
	
	/**
	 * Extracts modulus and exponent of from input RSA key parameter
	 *
	 * @param key
	 * 				RSA Key
	 * @return	A <code>byte[]</code> containing the key in the 
	 * 			format : <length><modulus><length><exponent>
	 */
	private byte[] populateArrayWithKey(RSAKeyParameters key){

	byte[]mod = key.getModulus().toByteArray();
	byte[]exp = key.getExponent().toByteArray();
	byte[] keyBytes  = null;

	if (mod[0] == 0){
		keyBytes  = new byte[mod.length + exp.length + 1];

		//exclude the 0x00 from modulus and put length
		keyBytes[0] = (byte)(mod.length - 1);
		System.arraycopy(mod, 1, keyBytes, 1, mod.length -1);
		keyBytes[mod.length] = (byte)exp.length;
		System.arraycopy(exp, 0, keyBytes, mod.length + 1, exp.length);
	}
	else {
		keyBytes  = new byte[mod.length + exp.length + 2];
		keyBytes[0] = (byte)mod.length;
		System.arraycopy(mod, 0, keyBytes, 1, mod.length);
		keyBytes[mod.length+1] = (byte)exp.length;
		System.arraycopy(exp, 0, keyBytes, mod.length + 2, exp.length);
	}
	return keyBytes;

	}

	/**
	 * Extracts modulus and exponent of from input RSA key parameter
	 *
	 * @param key
	 * 				RSA Key
	 * @return	A <code>byte[]</code> containing the key in the
	 * 			format : <lenModulus><Modulus><lenExponent><Exponent>
	 */
	private byte[] populateArrayWithBigKey(RSAKeyParameters key){

	byte[]keyModulus = unsignedByteArrayFromBigInteger(key.getModulus());
	byte[]keyExponent = unsignedByteArrayFromBigInteger(key.getExponent());
	byte[] modulusLen = unsignedByteArrayFromBigInteger(BigInteger.valueOf(keyModulus.length));
	byte[] exponentLen = unsignedByteArrayFromBigInteger(BigInteger.valueOf(keyExponent.length)) ;	
	byte[] keyBytes = new byte[modulusLen.length + keyModulus.length + exponentLen.length + keyExponent.length];

	System.arraycopy(modulusLen, 0, keyBytes, 0, modulusLen.length);
	System.arraycopy(keyModulus, 0, keyBytes, modulusLen.length, keyModulus.length);
	System.arraycopy(exponentLen, 0, keyBytes, modulusLen.length +keyModulus.length, exponentLen.length);
	System.arraycopy(keyExponent, 0, keyBytes, modulusLen.length +keyModulus.length + exponentLen.length, keyExponent.length);
	return keyBytes;

	}
	
	/**
	 * Extract unsigned byte array from big integer.
	 * 
	 * @param bigInt
	 * 				big integer
	 * @return	A <code>byte[]</code> containing Big Integer without leading
	 * 			zero
	 */
	public byte[] unsignedByteArrayFromBigInteger(BigInteger bigInt){

		byte[] array = bigInt.toByteArray();
		if (array[0] == 0){
			array= new byte[array.length-1];
			System.arraycopy(bigInt.toByteArray(), 1, array, 0, array.length);
		}
		return array;
	}

	
	/**
	 * Encrypts supplied input data using supplied RSA key and without
	 * padding. <br> 
	 *  
	 * @param data
	 * 					  Byte array containing data to encrypt
	 * @param offset 
	 *                    index to start encrypting the data
	 * @param length
	 *                    length to be encrypted
	 * @param keyMod
	 *                    modulus of RSA key    
	 * @param keyExp
	 *                    exponent of RSA key
	 * @param isPrivate
	 *                    type of key to be used for encryption
	 * 
	 * @return A <code>byte[]</code> containing encrypted data
	 * @throws InvalidCipherTextException if the data cannot be processed
	 */
	public byte [] performRSAEncryption(byte [] data, int offset, int length, byte [] keyMod, byte[] keyExp, boolean isPrivate) throws InvalidCipherTextException{
		
		RSAKeyParameters parameters = new RSAKeyParameters(isPrivate, new BigInteger(1, keyMod), new BigInteger(1,keyExp));
		AsymmetricBlockCipher engine = new RSAEngine();

		engine.init(true, parameters);

		byte[] cipherText = engine.processBlock(data, offset, length);
		return cipherText;
	}

	/**
	 * Decrypts supplied input data using supplied RSA key and without
	 * padding. <br> 
	 *  
	 * @param cipherText
	 * 					  Byte array containing data to decrypt
	 * @param offset 
	 *                    index to start decrypting the data
	 * @param length
	 *                    length to be decrypted
	 * @param keyMod
	 *                    modulus of RSA key    
	 * @param keyExp
	 *                    exponent of RSA key
	 * @param isPrivate
	 *                    type of key to be used for decryption
	 * 
	 * @return A <code>byte[]</code> containing decrypted data
	 * @throws InvalidCipherTextException if the data cannot be processed
	 */
	public byte [] performRSADecryption(byte[] cipherText, int offset, int length, byte [] keyMod, byte[] keyExp, boolean isPrivate) throws InvalidCipherTextException{
		
		RSAKeyParameters parameters = new RSAKeyParameters(isPrivate, new BigInteger(1, keyMod), new BigInteger(1,keyExp));
		AsymmetricBlockCipher engine = new RSAEngine();

		engine.init(false, parameters);

		byte[] plainText = engine.processBlock(cipherText, offset, length);
		return plainText;
	}
	
	
	/**
	 * Encrypts supplied input data using supplied RSA key and performs
	 * or does not perform PKCS1 padding as specified on the data
	 *  
	 * @param data
	 * 					  Byte array containing data to be encrypted
	 * @param offset 
	 *                    index of data to be encrypted
	 * @param length
	 *                    length of data to be encrypted
	 * @param keyComponents
	 *                    RSA key components in the format: <len><modulus><len><exponent>
	 *                    where, <len> could be of 1 or 2 bytes
	 * @param isPrivate
	 *                    type of key to be used for encryption
	 * @param pad
	 *                    whether data is to be padded
	 * @return A <code>byte[]</code> containing encrypted data
	 */
	public byte [] performRSAEncryption(byte[] data, int offset, int length,  byte [] keyComponents, boolean isPrivate, boolean pad) throws NXPCryptoException{
		return performRSAEncryption(data, offset, length, keyComponents, isPrivate, pad, PKCS1_PAD);
	}
	
	
	/**
	 * Encrypts supplied input data using supplied RSA key and performs
	 * or does not perform padding as specified on the data for supplied padding option
	 *  
	 * @param data
	 * 					  Byte array containing data to be encrypted
	 * @param offset 
	 *                    index of data to be encrypted
	 * @param length
	 *                    length of data to be encrypted
	 * @param keyComponents
	 *                    RSA key components in the format: <len><modulus><len><exponent>
	 *                    where, <len> could be of 1 or 2 bytes
	 * @param isPrivate
	 *                    type of key to be used for encryption
	 * @param pad
	 *                    whether data is to be padded
	 * @param padOpt 
	 * 					  padding option ("OAEP", otherwise PKCS1 is used)
	 * @return A <code>byte[]</code> containing encrypted data
	 */
	public byte [] performRSAEncryption(byte[] data, int offset, int length,  byte [] keyComponents, boolean isPrivate, boolean pad, String padOpt) throws NXPCryptoException{
		
		if (!notNullOrEmpty(data) || !notNullOrEmpty(keyComponents))
			throw new NXPCryptoException("Invalid Data or Key Value");
		if (offset+length > data.length)
			throw new NXPCryptoException("offest + length does not fit in data");
		
		byte[][] modExpArray = extractModulusAndExponentFromKeyComponent(keyComponents);
		
		byte [] modulus = modExpArray[0];
		byte [] exponent = modExpArray[1];

		if (modulus == null || exponent == null)
			throw new NXPCryptoException("Could not extract valid modulus &/or exponent from Key");
		
		try {
			if (pad) {
				if (padOpt.equalsIgnoreCase(OAEP_PAD)) return performRSAEncryptionWithOAEPPadding(data, offset, length, modulus, exponent, isPrivate,null);
				else return performRSAEncryptionWithPadding(data, offset, length, modulus, exponent, isPrivate);
			}
			else return performRSAEncryption(data, offset, length, modulus, exponent, isPrivate);

			}
		catch(InvalidCipherTextException E){
			throw new NXPCryptoException(E.getMessage(),E) ;
		}
		
		
	}
	
	
	/**
	 * Decrypts supplied input data using supplied RSA key and performs
	 * or does not perform PKCS1 padding as specified on the data
	 *  
	 * @param data
	 * 					  Byte array containing data to be decrypted
	 * @param offset 
	 *                    index of data to be decrypted
	 * @param length
	 *                    length of data to be decrypted
	 * @param keyComponents
	 *                    RSA key components in the format: <len><modulus><len><exponent>
	 *                    where, <len> could be of 1 or 2 bytes
	 * @param isPrivate
	 *                    type of key to be used for decryption
	 * @param pad
	 *                    whether data is padded
	 * @return A <code>byte[]</code> containing decrypted data
	 * @throws NXPCryptoException 
	 *                          in case of invalid length and error while decoding
	 *                          key components 
	 */
	public byte [] performRSADecryption(byte[] data, int offset, int length,  byte [] keyComponents, boolean isPrivate, boolean pad) throws NXPCryptoException{
		return performRSADecryption(data, offset, length, keyComponents, isPrivate, pad,PKCS1_PAD);
	}
	
	/**
	 * Decrypts supplied input data using supplied RSA key and performs
	 * or does not perform padding as specified on the data for supplied padding option
	 *  
	 * @param data
	 * 					  Byte array containing data to be decrypted
	 * @param offset 
	 *                    index of data to be decrypted
	 * @param length
	 *                    length of data to be decrypted
	 * @param keyComponents
	 *                    RSA key components in the format: <len><modulus><len><exponent>
	 *                    where, <len> could be of 1 or 2 bytes
	 * @param isPrivate
	 *                    type of key to be used for decryption
	 * @param pad
	 *                    whether data is padded
	 * @param padOpt
	 * 					  padding option ("OAEP", otherwise PKCS1 is used)
	 * @return A <code>byte[]</code> containing decrypted data
	 * @throws NXPCryptoException 
	 *                          in case of invalid length and error while decoding
	 *                          key components 
	 */	
	public byte [] performRSADecryption(byte[] data, int offset, int length,  byte [] keyComponents, boolean isPrivate, boolean pad, String padOpt) throws NXPCryptoException{

		if (!notNullOrEmpty(data) || !notNullOrEmpty(keyComponents))
			throw new NXPCryptoException("Invalid Data or Key Value");

		if (offset+length > data.length)
			throw new NXPCryptoException("offest + length does not fit in data");

		byte[][] modExpArray = extractModulusAndExponentFromKeyComponent(keyComponents);
		byte [] modulus = modExpArray[0];
		byte [] exponent = modExpArray[1];

		if (modulus == null || exponent == null)
			throw new NXPCryptoException("could not extract valid modulus &/or exponent from Key");

		try {
			if (pad){
				if (padOpt.equalsIgnoreCase(OAEP_PAD)) return performRSADecryptionWithOAEPPadding(data, offset, length, modulus, exponent, isPrivate,null);
				else return performRSADecryptionWithPadding(data, offset, length, modulus, exponent, isPrivate);
			}
			else{
				return performRSADecryption(data, offset, length, modulus, exponent, isPrivate);
			}
		}
		catch(InvalidCipherTextException E){
			throw new NXPCryptoException(E.getMessage(),E) ;
		}
	}	
	
	/**
	 *	Encrypt supplied data after adding padding using PKCS1 padding scheme
	 *	
	 * @param data
	 * 					  Byte array containing data to encrypt
	 * @param offset 
	 *                    index to start encrypting the data
	 * @param length
	 *                    length to be encrypted
	 * @param keyMod
	 *                    modulus of RSA key    
	 * @param keyExp
	 *                    exponent of RSA key
	 * @param isPrivate
	 *                    type of key to be used for encryption
	 * 
	 * @return A <code>byte[]</code> containing encrypted data
	 * @throws InvalidCipherTextException if the data cannot be processed
	 */
	public byte [] performRSAEncryptionWithPadding(byte[] data, int offset, int length,  byte [] keyMod, byte[] keyExp, boolean isPrivate) throws InvalidCipherTextException{

		RSAKeyParameters parameters = new RSAKeyParameters( isPrivate, new BigInteger(1, keyMod), new BigInteger(1,keyExp));
		AsymmetricBlockCipher rsaEngine = new RSAEngine();
		rsaEngine = new PKCS1Encoding(rsaEngine);
		rsaEngine.init( true,parameters);

        byte[] cipherText = rsaEngine.processBlock(data, offset, length);
        return cipherText;
	}
	
	/**
	 *	Decrypt supplied data after removing padding using PKCS1 padding scheme
	 * @param cipherText
	 * 					  Byte array containing data to decrypt
	 * @param offset 
	 *                    index to start decrypting the data
	 * @param length
	 *                    length to be decrypted
	 * @param keyMod
	 *                    modulus of RSA key    
	 * @param keyExp
	 *                    exponent of RSA key
	 * @param isPrivate
	 *                    type of key to be used for decryption
	 * 
	 * @return A <code>byte[]</code> containing decrypted data
	 * @throws InvalidCipherTextException if padding is incorrect
	 */
	public byte [] performRSADecryptionWithPadding(byte[] cipherText, int offset, int length, byte [] keyMod, byte[] keyExp, boolean isPrivate ) throws InvalidCipherTextException{
		RSAKeyParameters parameters = new RSAKeyParameters(isPrivate, new BigInteger(1, keyMod), new BigInteger(1,keyExp));
		AsymmetricBlockCipher rsaEngine = new RSAEngine();
		rsaEngine = new PKCS1Encoding(rsaEngine);

		rsaEngine.init(false, parameters);

		byte[] plainText = rsaEngine.processBlock(cipherText, offset, length);
		return plainText;
	}
	
	
	/**
	 *	Encrypt supplied data after adding padding using OAEP padding scheme
	 *	
	 * @param data
	 * 					  Byte array containing data to encrypt
	 * @param offset 
	 *                    index to start encrypting the data
	 * @param length
	 *                    length to be encrypted
	 * @param keyMod
	 *                    modulus of RSA key    
	 * @param keyExp
	 *                    exponent of RSA key
	 * @param isPrivate
	 *                    type of key to be used for encryption
     * @param OAEPPadOption
     *                    OAEP Padding option (currently not used)
	 * @return A <code>byte[]</code> containing encrypted data
	 * @throws InvalidCipherTextException if the data cannot be processed
	 */
	public byte[] performRSAEncryptionWithOAEPPadding(byte[] data, int offset, int length, byte[] keyMod, byte[] keyExp, boolean isPrivate, String OAEPPadOption )
			throws InvalidCipherTextException {
		RSAKeyParameters parameters = new RSAKeyParameters(isPrivate,
				new BigInteger(1, keyMod), new BigInteger(1, keyExp));
		AsymmetricBlockCipher rsaEngine = new RSAEngine();
		rsaEngine = new OAEPEncoding(rsaEngine);

		rsaEngine.init(true, parameters);

		byte[] cipherText = rsaEngine.processBlock(data, offset, length);
		return cipherText;
	}

	/**
	 *	Decrypt supplied data after removing padding using OAEP padding scheme
	 * @param cipherText
	 * 					  Byte array containing data to decrypt
	 * @param offset 
	 *                    index to start decrypting the data
	 * @param length
	 *                    length to be decrypted
	 * @param keyMod
	 *                    modulus of RSA key    
	 * @param keyExp
	 *                    exponent of RSA key
	 * @param isPrivate
	 *                    type of key to be used for decryption
	 *  @param OAEPPadOption
     *                    OAEP Padding option (currently not used)
	 * 
	 * @return A <code>byte[]</code> containing decrypted data
	 * @throws InvalidCipherTextException if padding is incorrect
	 */
	public byte [] performRSADecryptionWithOAEPPadding(byte[] cipherText, int offset, int length, byte[] keyMod, byte[] keyExp, boolean isPrivate, String OAEPPadOption)
			throws InvalidCipherTextException {
		RSAKeyParameters parameters = new RSAKeyParameters(isPrivate,
				new BigInteger(1, keyMod), new BigInteger(1, keyExp));
		AsymmetricBlockCipher rsaEngine = new RSAEngine();
		rsaEngine = new OAEPEncoding(rsaEngine);

		rsaEngine.init(false, parameters);

		byte[] plainText = rsaEngine.processBlock(cipherText, offset, length);
		return plainText;
	}
	
	/*
	 * Extracts modulus and exponent of from input RSA key parameter
	 */
	private byte[][] extractModulusAndExponentFromKeyComponent(byte[] keyComponents) throws NXPCryptoException{
		
		byte[][] modExpArray = new byte[2][];

		byte [] modulus=null;
		byte[] exponent = null;

		int modulusStartIdx = 0;
		int modLen =  keyComponents[modulusStartIdx] & 0x000000FF;
		int modIdx=1;

		if (keyComponents[modulusStartIdx] == 0x01 || keyComponents[modulusStartIdx] == 0x02){
			modLen = new BigInteger(HexUtil.byteArrayToHexString(keyComponents,modulusStartIdx,2),16).intValue();
			modIdx=2;
		}
		
		if (modLen>= keyComponents.length)
			throw new NXPCryptoException("keyComponent doesn't contain valid modulus");
		
		modulus = new byte[modLen];
		System.arraycopy(keyComponents, modIdx, modulus, 0, modulus.length);
		modExpArray[0] = modulus;

		int exponentStartIdx = modLen + modIdx;
		int expLen = keyComponents[exponentStartIdx] & 0x000000FF;
		int expIdx = exponentStartIdx+1;

		if (expLen+expIdx < keyComponents.length && (keyComponents[exponentStartIdx] == 0x01 || keyComponents[exponentStartIdx] == 0x02)){
			expLen = new BigInteger(HexUtil.byteArrayToHexString(keyComponents,exponentStartIdx,2),16).intValue();
			expIdx = exponentStartIdx+2;
		}

		exponent = new byte[expLen];
		System.arraycopy(keyComponents, expIdx, exponent, 0, exponent.length);
		modExpArray[1] = exponent;

		return modExpArray;
	}	
	
	private boolean notNullOrEmpty(byte[] b) {
		if(b == null || b.length == 0)
			return false;

		return true;
	}
	
	/**
	 * Sign supplied input data using private key (Modulus & exponent)<br> 
	 *  
	 * @param input
	 * 					  Byte array containing data to sign
	 * @param modulus 
	 *                    modulus of RSA key    
	 * @param exponent
	 *                    exponent of RSA key
	 * @param sha
	 *                    hash algorithm to be used
	 * 
	 * @return A <code>byte[]</code> containing the signature 
	 * @throws NXPCryptoException 
	 * 							If error occurred in generating signature
	 */
	public byte[] getSignature(byte[] input, byte[] modulus, byte[] exponent,
			String sha) throws NXPCryptoException {

        BigInteger modulusbig = new BigInteger(
                HexUtil.byteArrayToHexString(modulus), 16);
        BigInteger exponentbig = new BigInteger(
                HexUtil.byteArrayToHexString(exponent), 16);

		Digest d = new SHA256Digest();
		if(sha != null && sha.equals(HASH_SHA1)) 
			d = new SHA1Digest();
		RSADigestSigner signer = new RSADigestSigner(
				d);
		RSAKeyParameters params = new RSAKeyParameters(true, modulusbig,
				exponentbig);
		signer.init(true, params);
		signer.update(input, 0, input.length);
		try {
			return signer.generateSignature();
		} catch (Exception e) {
			throw new NXPCryptoException(e.getMessage(), e);
		}
	
	}
	

	/**
	 * Sign supplied input data using private key (CRT components)<br> 
	 *  
	 * @param input
	 * 					  Byte array containing data to sign
	 * @param modulus 
	 *                    modulus of RSA key    
	 * @param pubExp
	 *                    public exponent of RSA key
	 * @param privateExp
	 *                    private exponent of RSA key
	 * @param p
	 *                    RSA prime P
	 * @param q
	 *                    RSA prime Q
	 * @param dp
	 *                    d mod (P-1)
	 * @param dq
	 *                    d mod
	 * @param qInv
	 *                    Q inverse mod P
	 * @param hash
	 *                    hash algorithm to be used
	 * 
	 * @return A <code>byte[]</code> containing the signature

	 * @throws NXPCryptoException 
	 *                     If error occurred in generating signature
	 */
	public byte[] getSignatureCRT(byte[] input, byte[] modulus, byte[] pubExp, byte[] privateExp,
											 byte[] p, byte[] q ,
											 byte[] dp, byte[] dq,
											 byte[]qInv, String hash) throws NXPCryptoException {
		
		BigInteger modulusBig = new BigInteger(HexUtil.byteArrayToHexString(modulus), 16);
		BigInteger pubexpBig = new BigInteger(HexUtil.byteArrayToHexString(pubExp), 16);
		BigInteger priexpBig = new BigInteger(HexUtil.byteArrayToHexString(privateExp), 16);
		BigInteger pBig = new BigInteger(HexUtil.byteArrayToHexString(p), 16);
		BigInteger qBig = new BigInteger(HexUtil.byteArrayToHexString(q), 16);
		BigInteger dpBig = new BigInteger(HexUtil.byteArrayToHexString(dp), 16);
		BigInteger dqBig = new BigInteger(HexUtil.byteArrayToHexString(dq), 16);
		BigInteger qinvBig = new BigInteger(HexUtil.byteArrayToHexString(qInv), 16);
		Digest d = new SHA256Digest();
		if(hash != null && hash.equals(HASH_SHA1)) 
			d = new SHA1Digest();
		RSADigestSigner signer = new RSADigestSigner(d);
		RSAPrivateCrtKeyParameters params = new RSAPrivateCrtKeyParameters(modulusBig, pubexpBig, priexpBig, pBig, qBig, dpBig, dqBig, qinvBig);

		signer.init(true, params);
		signer.update(input, 0, input.length);
		try {
			return signer.generateSignature();
		} catch (Exception e) {
			throw new NXPCryptoException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Verify that the received signature sign was computed over the given content data with public key verfication.
	 *	
	 * @param input
	 * 					  Byte array containing data that was signed
	 * @param sign
	 *                   signature to be verified
	 * @param modulus 
	 *                    modulus of RSA key    
	 * @param exponent
	 *                    exponent of RSA key
	 * @param hash
	 *                    hash algorithm to be used
	 * 
	 * @return A  <code>boolean</code> true for verification success, false otherwise
	 */
	public boolean verifySign(byte[] input, byte[] sign, byte[] modulus, byte[] exponent, String hash) {

        BigInteger modulusbig = new BigInteger(
                HexUtil.byteArrayToHexString(modulus), 16);

        BigInteger exponentbig = new BigInteger(HexUtil.byteArrayToHexString(exponent), 16);

		Digest d = new SHA256Digest();
		if(hash != null && hash.equals(HASH_SHA1)) 
			d = new SHA1Digest();
		RSADigestSigner signer = new RSADigestSigner(d);
		RSAKeyParameters params = new RSAKeyParameters(false, modulusbig,
				exponentbig);
		signer.init(false, params);
		signer.update(input, 0, input.length);

		return signer.verifySignature(sign);
	
	}
	
}
