/*
 * Loads a PKCS#12 keystore from a file and keeps the RSA private modulus and exponent, plus the
 * public modulus and exponent, as byte arrays. readPKCS12File loads the keystore and hands it to
 * extractPrivateKey. That method walks every alias, sends each certificate to validateCertificate,
 * which stores its public key through setPublicKey, and stores any private key through
 * setPrivateKey. Since each alias overwrites what the previous one stored, the last key entry and
 * the last certificate win. Failures surface as NXPCryptoException.
 */
package com.ralvelor.pkcs;

import com.ralvelor.exception.NXPCryptoException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import org.bouncycastle.crypto.CryptoException;

public class PKCS12Token {

	public static final String PKCS12 = "pkcs12";
	
	//Private modulus
	private byte[] rsaPrivateKeyMod;
	
	//Private exponent
	private byte[] rsaPrivateKeyExp;
	
	//public key in the form of modulus and exponent
	private byte[][] rsaPublicKey;
	
	public static final String RSA = "RSA";
	
	/**
	 * Holds the keystore most recently loaded by readPKCS12File; extractPrivateKey works on its
	 * parameter, not on this field.
	 */
	private KeyStore p12 = null;	
	
	public static final String INVALID_RSAKEY_SIZE = "Invalid RSA key size";
	
	public static final String NULL_KEYSTORE = "KeyStore is null. Unable to extract private key";
	
	/**
	 * Stores fresh copies of the private key parts, minus any sign byte. The 128-byte minimum,
	 * which is 1024 bits, is tested before stripping, so a 1024-bit modulus arrives as 129 bytes
	 * and leaves as 128.
	 */
	private void setPrivateKey(byte[] privateKeyMod,byte[] privateKeyExp) throws CryptoException{
		if(privateKeyMod == null || privateKeyExp == null){
			throw new CryptoException("Components of private key cannot be null");
		}
		
		if(privateKeyMod.length < 128){
			throw new CryptoException(INVALID_RSAKEY_SIZE);
		}
		
		
		//Remove the leading zero byte to ensure that proper byte[] is passed to JCE/BC layer
		if(privateKeyMod.length % 2 != 0 && privateKeyMod[0] == 0){
			// BigInteger.toByteArray adds a leading 0x00 when the top bit is set. A 2048-bit
			// modulus therefore arrives as 257 bytes, odd and led by zero, and is cut to 256; an
			// even-length array keeps its leading zero.
			rsaPrivateKeyMod = new byte[privateKeyMod.length - 1];
			System.arraycopy(privateKeyMod, 1, rsaPrivateKeyMod, 0, privateKeyMod.length - 1);
		}else{
			rsaPrivateKeyMod = new byte[privateKeyMod.length];
			System.arraycopy(privateKeyMod, 0, rsaPrivateKeyMod, 0, privateKeyMod.length);
		}
		
		//Remove the leading zero byte to ensure that proper byte[] is passed to JCE/BC layer
		if(privateKeyExp[0] == 0){
			// One leading zero is dropped with no length test; toByteArray always returns at least
			// one byte, so index 0 exists.
			rsaPrivateKeyExp = new byte[privateKeyExp.length - 1];
			System.arraycopy(privateKeyExp, 1, rsaPrivateKeyExp, 0, privateKeyExp.length - 1);
		}else{
			rsaPrivateKeyExp = new byte[privateKeyExp.length];
			System.arraycopy(privateKeyExp, 0, rsaPrivateKeyExp, 0, privateKeyExp.length);
		}
		
	}
	
	/**
	 * Returns the stored array itself, not a copy; it stays null until a private key has been
	 * extracted.
	 */
	public byte[] getPrivateKeyMod(){
		return this.rsaPrivateKeyMod;
	}
	
	public byte[] getPrivateKeyExp(){
		return this.rsaPrivateKeyExp;
	}
	
	
	/**
	 * Keeps references to the given arrays without copying or stripping, so a modulus from
	 * toByteArray keeps its sign byte (257 bytes for 2048 bits); index 0 is the modulus, index 1
	 * the exponent.
	 */
	public void setPublicKey(byte[] publicKeyMod,byte[] publicKeyExponent) throws CryptoException{
		if(publicKeyMod == null || publicKeyExponent == null){
			throw new CryptoException("Components of public key cannot be null");
		}
		
		if(publicKeyMod.length < 128){
			throw new CryptoException(INVALID_RSAKEY_SIZE);
		}
		
		rsaPublicKey = new byte[2][];
		
		rsaPublicKey[0] = publicKeyMod;
		rsaPublicKey[1] = publicKeyExponent;
	}
	
	public byte[][] getPublicKey(){
		return this.rsaPublicKey;
	}
	
	public void extractPrivateKey(KeyStore p12,String pwd) throws NXPCryptoException{
	   if(p12 == null){
		 throw new NXPCryptoException(NULL_KEYSTORE);
	   }
	 
	    RSAPrivateKey privKey = null;
	    Enumeration aliases = null;
		try {
			aliases = p12.aliases();
			// privKey is not reset per alias, so once a key is found, each later alias stores that
			// same key again.
			while (aliases.hasMoreElements()){
			    String alias = (String)aliases.nextElement();

			    /* The private key is assumed to always be RSA */
			    if (alias != null && p12.isKeyEntry(alias)){
			        // The cast assumes an RSA key, and a null password is passed on as null; the
			        // algorithm check below only prints and does not stop the loop.
			        privKey = (RSAPrivateKey)p12.getKey(alias, pwd != null ? pwd.toCharArray() : null);
			        if (!privKey.getAlgorithm().equals(RSA)){
			            System.out.println("Unknown Algorithm:" + privKey.getAlgorithm());
			        }
			    }
			 
				// The certificate is looked up for every alias, key entry or not; any certificate
				// found is verified and becomes the stored public key.
				X509Certificate cert = (X509Certificate)p12.getCertificate(alias);
			    if (cert != null){
			    	validateCertificate(cert);
			    }

			    if (privKey != null){
			    	setPrivateKey(privKey.getModulus().toByteArray(),privKey.getPrivateExponent().toByteArray());
			    }
			} 
		}catch (UnrecoverableKeyException e) {
			// Checked errors are rewrapped with their cause; an NXPCryptoException from
			// validateCertificate passes through unchanged.
			throw new NXPCryptoException("Unable to extract private key: " + e.getMessage(), e);
		}catch (KeyStoreException e) {
			throw new NXPCryptoException("Unable to extract private key: " + e.getMessage(), e);
		}catch (NoSuchAlgorithmException e) {
			throw new NXPCryptoException("Unable to extract private key: " + e.getMessage(), e);
		} catch (CryptoException e) {
			throw new NXPCryptoException("Unable to extract private key: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Verifies the signature against the certificate's own public key, so only a certificate
	 * signed by the key it carries passes, then stores that key's modulus and exponent; a modulus
	 * under 128 bytes fails in setPublicKey.
	 */
	public void validateCertificate(X509Certificate cert) throws NXPCryptoException{
		 if(cert != null){
			 RSAPublicKey pubkey = (RSAPublicKey)cert.getPublicKey();
			 try {
				cert.verify(pubkey);
				setPublicKey(pubkey.getModulus().toByteArray(),pubkey.getPublicExponent().toByteArray());
			} catch (CertificateException e) {
				throw new NXPCryptoException("Certificate verification failed: " + e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				throw new NXPCryptoException("Certificate verification failed: " + e.getMessage(), e);
			} catch (InvalidKeyException e) {
				throw new NXPCryptoException("Certificate verification failed: " + e.getMessage(), e);
			} catch (NoSuchProviderException e) {
				throw new NXPCryptoException("Certificate verification failed: " + e.getMessage(), e);
			} catch (SignatureException e) {
				throw new NXPCryptoException("Certificate verification failed: " + e.getMessage(), e);
			} catch (CryptoException e) {
				throw new NXPCryptoException("Certificate verification failed: " + e.getMessage(), e);
			}
		 }else{
			 throw new NXPCryptoException("Certificate is null");
		 }
	}
	
	/**
	 * A null or empty name is rejected before any file access. The stream closes whether loading
	 * succeeds or not. Load errors keep only their message, while an NXPCryptoException from
	 * extractPrivateKey propagates as is.
	 */
	public void readPKCS12File(String pkcs12Filename,String pwd) throws NXPCryptoException{
		if(pkcs12Filename != null && !pkcs12Filename.isEmpty()){
			try (FileInputStream pkcs12File = new FileInputStream(pkcs12Filename)) {
			
				p12 = KeyStore.getInstance(PKCS12);
				p12.load(pkcs12File,pwd != null ? pwd.toCharArray() : null);
				
				if(p12!=null){
					extractPrivateKey(p12,pwd);
				}
			} catch (KeyStoreException e) {
				throw new NXPCryptoException("Unable to load PKCS12 file: " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new NXPCryptoException("Unable to load PKCS12 file: " + e.getMessage());
			} catch (CertificateException e) {
				throw new NXPCryptoException("Unable to load PKCS12 file: " + e.getMessage());
			} catch (FileNotFoundException e) {
				throw new NXPCryptoException("Unable to load PKCS12 file: " + e.getMessage());
			} catch (IOException e) {
				throw new NXPCryptoException("Unable to load PKCS12 file: " + e.getMessage());
			}
		}else{
			throw new NXPCryptoException("Input to read PKCS#12 file cannnot be null/empty");
		}
	}
}
