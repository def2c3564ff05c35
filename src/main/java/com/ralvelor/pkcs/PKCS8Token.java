/*
 * Reads RSA keys from key files and keeps their parts as byte arrays without sign bytes. Both
 * private-key parsers decode a PKCS#8 key, from PEM (optionally password-encrypted) or from DER,
 * and pass the modulus and private exponent through getModulusExponent. They then pack the two
 * into one length-prefixed array in rsaPrivateKey. readRSAPublicKey picks DER or PEM decoding by
 * file suffix and stores the public modulus and exponent. Results are kept in fields and also
 * returned, so the getters reflect the most recent call.
 */
package com.ralvelor.pkcs;

import com.ralvelor.crypto.RSACrypto;
import com.ralvelor.exception.NXPCryptoException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

import sun.security.rsa.RSAPrivateCrtKeyImpl;
import sun.security.rsa.RSAPublicKeyImpl;

public class PKCS8Token {
	
	public static final String PKCS8 = "pkcs8";
	public static final String DER_FORMAT = ".der";
	public static final String PEM_FORMAT = ".pem";
	/**
	 * The first line of a PEM public key file must equal this exactly, so a leading blank line or
	 * trailing spaces cause rejection.
	 */
	public static final String PKCS8PublicKeyHeader = "-----BEGIN PUBLIC KEY-----";
	
	//Utility
	RSACrypto rsaCryptoInstance = new RSACrypto();
	
	
	/**
	 * RSA private key components (modulus and exponent) combined into one byte array:
	 * length of modulus followed by the modulus, length of exponent followed by the exponent
	 */
	private byte[] rsaPrivateKey;
	
	/**
	 * RSA public key components: modulus at index 0, exponent at index 1
	 */
	private byte[][] rsaPublicKey;
	
	/**
	 * Private key modulus
	 */
	private byte[] rsaPrivateKeyMod;
	
	/**
	 * Private exponent
	 */
	private byte[] rsaPrivateKeyExponent;
	
	public static final String INVALID_RSAKEY_SIZE = "Invalid RSA key size";
	
	/**
	 * The getters hand back the stored arrays themselves, not copies.
	 */
	public byte[] getRsaPrivateKeyExponent(){
		return rsaPrivateKeyExponent;
	}

	
	public byte[] getRsaPrivateKeyMod(){
		return rsaPrivateKeyMod;
	}
	
	public byte[][] getRsaPublicKey(){
		return rsaPublicKey;
	}
	
	public byte[] getRsaPrivateKey(){
		return rsaPrivateKey;
	}
		
	/**
	 * Only the first PEM object is used. An unencrypted PrivateKeyInfo is converted directly,
	 * while an encrypted one is decrypted first, with a null password treated as empty. Any other
	 * object, or none, is rejected, and the casts require an RSA CRT private key.
	 */
	public byte[] parsePKCS8TokenPEMFormat(String tokenFileName,String password) throws NXPCryptoException{
		// Registers BouncyCastle so the "BC" name below resolves; Security.addProvider skips a
		// provider already installed, so repeated calls add nothing.
		Security.addProvider(new BouncyCastleProvider());
		try (PEMParser pemParser = new PEMParser(new FileReader(tokenFileName))) {
			Object object = pemParser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
			RSAPrivateCrtKey eprivkey = null;
			
			if(object instanceof PrivateKeyInfo)
	        {
	            /* It is unencrypted */
				eprivkey = (RSAPrivateCrtKey)converter.getPrivateKey(PrivateKeyInfo.getInstance(object));            
	        }else if(object instanceof PKCS8EncryptedPrivateKeyInfo){
	        	/* It is encrypted */
				try {
					InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder()
							.build(password != null ? password.toCharArray():"".toCharArray());
					PKCS8EncryptedPrivateKeyInfo encPrivKeyInfo = (PKCS8EncryptedPrivateKeyInfo) object;
					try {
						eprivkey = (RSAPrivateCrtKey) converter.getPrivateKey(encPrivKeyInfo.decryptPrivateKeyInfo(pkcs8Prov));
					} catch (PKCSException e) {
						throw new NXPCryptoException(e.getMessage());
					}
				} catch (OperatorCreationException e1) {
					throw new NXPCryptoException(e1.getMessage());
				}finally {
					pemParser.close();
				}
			}else{
				pemParser.close();
				throw new NXPCryptoException(" Failed to read the private key from .pem token file ");
			}
			
			
			// If no key was produced, nothing is stored and the earlier rsaPrivateKey, possibly
			// null, is returned.
			if(eprivkey != null){
				rsaPrivateKeyMod = eprivkey.getModulus().toByteArray();
				rsaPrivateKeyExponent = eprivkey.getPrivateExponent().toByteArray();
				
				if(rsaPrivateKeyMod != null && rsaPrivateKeyExponent != null){
					// This check runs on the raw array with its sign byte, so a 1024-bit modulus
					// is 129 bytes here and passes.
					if(rsaPrivateKeyMod.length < 128){
						throw new NXPCryptoException("Invalid key size");
					}
					
					byte privateModExp[][] = getModulusExponent(rsaPrivateKeyMod, rsaPrivateKeyExponent);
					
					if(privateModExp != null){
						rsaPrivateKeyMod = privateModExp[0];
						rsaPrivateKeyExponent = privateModExp[1];
						
						// The width of these length prefixes is not written to the output, so a
						// reader must size them the same way.
						byte[] modulusLen = rsaCryptoInstance.unsignedByteArrayFromBigInteger(BigInteger.valueOf(rsaPrivateKeyMod.length));
						byte[] exponentLen = rsaCryptoInstance.unsignedByteArrayFromBigInteger(BigInteger.valueOf(rsaPrivateKeyExponent.length));
						
						
						// The layout is modulus length, modulus, exponent length, exponent; with a
						// 256-byte modulus the exponent's prefix starts at offset
						// modulusLen.length + 256.
						rsaPrivateKey = new byte[modulusLen.length + rsaPrivateKeyMod.length + exponentLen.length + rsaPrivateKeyExponent.length];
						
						System.arraycopy(modulusLen,0,rsaPrivateKey, 0, modulusLen.length);
						System.arraycopy(rsaPrivateKeyMod, 0, rsaPrivateKey, modulusLen.length, rsaPrivateKeyMod.length);
						System.arraycopy(exponentLen, 0, rsaPrivateKey, (modulusLen.length + rsaPrivateKeyMod.length), exponentLen.length);
						System.arraycopy(rsaPrivateKeyExponent,0,rsaPrivateKey,(modulusLen.length + rsaPrivateKeyMod.length + exponentLen.length),
								rsaPrivateKeyExponent.length );
					}
				}else{
					throw new NXPCryptoException("Components of private key cannot be null");
				}
			}			
		} catch (FileNotFoundException e) {
			// Errors are rewrapped by message only, and the cause is dropped.
			throw new NXPCryptoException(e.getMessage());
		} catch (IOException e) {
			 throw new NXPCryptoException(e.getMessage());
		}
		return rsaPrivateKey;
	}
	
	//Parsing of PKCS8 token stored .der format
	public byte[] parsePKCS8TokenDERFormat(String tokenFileName,String password) throws NXPCryptoException{
		// Reads the first ASN.1 object and re-encodes it as DER for the JDK RSA KeyFactory, which
		// takes an unencrypted PKCS#8 PrivateKeyInfo. The only size check is the one in
		// getModulusExponent. The packed output matches the PEM path.
		BufferedInputStream bAIS;
		Object asnObject;
		try {
			bAIS = new BufferedInputStream(new FileInputStream(tokenFileName));
			// Closing the ASN.1 stream also closes the buffered file stream it wraps.
			try (ASN1InputStream ais = new ASN1InputStream(bAIS)) {
				asnObject = ais.readObject();
				ais.close();
			} catch (IOException e) {
				throw new NXPCryptoException(e.getMessage());
			} 
		} catch (FileNotFoundException e1) {
			throw new NXPCryptoException(e1.getMessage());
		}

		ASN1Sequence sequence = ASN1Sequence.getInstance(asnObject);
		try {
			KeyFactory kf1 = KeyFactory.getInstance("RSA");

			PKCS8EncodedKeySpec spec;

			try {
				spec = new PKCS8EncodedKeySpec(sequence.getEncoded("DER"));
			} catch (IOException e) {
				throw new NXPCryptoException(e.getMessage());
			}

			// The cast needs the KeyFactory to return RSAPrivateCrtKeyImpl; any other key class
			// throws ClassCastException.
			RSAPrivateCrtKeyImpl privateKey = (RSAPrivateCrtKeyImpl) kf1.generatePrivate(spec);

			if (privateKey != null) {
				byte privateModExp[][] = getModulusExponent(privateKey.getModulus().toByteArray(),
						privateKey.getPrivateExponent().toByteArray());
				
				if(privateModExp != null){
					rsaPrivateKeyMod = privateModExp[0];
					rsaPrivateKeyExponent = privateModExp[1];
					
					byte[] modulusLen = rsaCryptoInstance.unsignedByteArrayFromBigInteger(BigInteger.valueOf(rsaPrivateKeyMod.length));
					byte[] exponentLen = rsaCryptoInstance.unsignedByteArrayFromBigInteger(BigInteger.valueOf(rsaPrivateKeyExponent.length));
					
					
					rsaPrivateKey = new byte[modulusLen.length + rsaPrivateKeyMod.length + exponentLen.length + rsaPrivateKeyExponent.length];
					
					System.arraycopy(modulusLen,0,rsaPrivateKey, 0, modulusLen.length);
					System.arraycopy(rsaPrivateKeyMod, 0, rsaPrivateKey, modulusLen.length, rsaPrivateKeyMod.length);
					System.arraycopy(exponentLen, 0, rsaPrivateKey, (modulusLen.length + rsaPrivateKeyMod.length), exponentLen.length);
					System.arraycopy(rsaPrivateKeyExponent,0,rsaPrivateKey,(modulusLen.length + rsaPrivateKeyMod.length + exponentLen.length),
							rsaPrivateKeyExponent.length );
				}
				
			}
		} catch (NoSuchAlgorithmException e) {
			// The error is printed and rewrapped by message only.
			e.printStackTrace();
			throw new NXPCryptoException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			throw new NXPCryptoException(e.getMessage());
		}
		return rsaPrivateKey;
	}
	
	/**
	 * The decoder is chosen by a case-sensitive suffix, .der or .pem. Any other name returns null
	 * because the field is cleared first. The result holds the modulus at index 0 and the exponent
	 * at index 1, both without sign bytes.
	 */
	public byte[][] readRSAPublicKey(String tokenFileName,String password) throws NXPCryptoException{
		rsaPublicKey = null;
		if (tokenFileName.endsWith(DER_FORMAT)) {
			BufferedInputStream bAIS;
			Object asnObject;
			try {
				bAIS = new BufferedInputStream(new FileInputStream(tokenFileName));
				try (ASN1InputStream ais = new ASN1InputStream(bAIS)) {
					asnObject = ais.readObject();
					ais.close();
				} catch (IOException e) {
					throw new NXPCryptoException(e.getMessage());
				} 
			} catch (FileNotFoundException e1) {
				throw new NXPCryptoException(e1.getMessage());
			}

			ASN1Sequence sequence = ASN1Sequence.getInstance(asnObject);
			try {
				KeyFactory kf1 = KeyFactory.getInstance("RSA");

				X509EncodedKeySpec spec;

				try {
					// X509EncodedKeySpec takes the DER SubjectPublicKeyInfo structure.
					spec = new X509EncodedKeySpec(sequence.getEncoded("DER"));
				} catch (IOException e) {
					throw new NXPCryptoException(e.getMessage());
				}

				RSAPublicKeyImpl publicKey = (RSAPublicKeyImpl) kf1.generatePublic(spec);

				if (publicKey != null) {

					rsaPublicKey = getModulusExponent(publicKey.getModulus().toByteArray(),
							publicKey.getPublicExponent().toByteArray());
				}
			} catch (NoSuchAlgorithmException e) {
				throw new NXPCryptoException(e.getMessage());
			} catch (InvalidKeySpecException e) {
				throw new NXPCryptoException(e.getMessage());
			}

		} else if (tokenFileName.endsWith(PEM_FORMAT)) {
			// The file is opened twice: one reader checks the first line, and the PEM parser reads
			// independently from the start.
			try (BufferedReader br = new BufferedReader(new FileReader(tokenFileName));
					PEMParser pemParser = new PEMParser(new FileReader(tokenFileName))) {
				String header = br.readLine();
				br.close();
				
				if(!PKCS8PublicKeyHeader.equals(header)){
					throw new NXPCryptoException("Invalid pem file.");
				}

				// The first PEM object must be a SubjectPublicKeyInfo holding an RSA key, or the
				// casts throw ClassCastException.
				SubjectPublicKeyInfo pubKeyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
				BCRSAPublicKey epubKey = (BCRSAPublicKey) BouncyCastleProvider.getPublicKey(pubKeyInfo);
				
				if(epubKey != null){		
					// For exponent 65537, toByteArray gives 01 00 01, with no leading zero, so all
					// three bytes are kept.
					rsaPublicKey = getModulusExponent(epubKey.getModulus().toByteArray(),epubKey.getPublicExponent().toByteArray());
				}
				
				pemParser.close();

			} catch (FileNotFoundException e) {
				throw new NXPCryptoException(e.getMessage());
			} catch (IOException e) {
				throw new NXPCryptoException(e.getMessage());
			}
		}
		return rsaPublicKey;
	}
	
	/**
	 * Checks and normalizes a modulus and exponent taken from BigInteger.toByteArray and returns
	 * fresh arrays, modulus at index 0 and exponent at index 1. The 128-byte minimum is tested
	 * before stripping.
	 */
	private byte[][] getModulusExponent(byte[] mod,byte[] exp) throws NXPCryptoException{
		byte[][] modExpo = null;

		if (mod == null || exp == null) {
			throw new NXPCryptoException("Components of private key cannot be null");
		}

		if (mod.length < 128) {
			throw new NXPCryptoException(INVALID_RSAKEY_SIZE);
		}
		
		byte[] rsaMod = null;
		byte[] rsaExpo = null;

		//Remove the leading zero byte to ensure that proper byte[] is passed to JCE/BC layer
		if (mod.length % 2 != 0 && mod[0] == 0){
			// A 2048-bit modulus arrives as 257 bytes led by 0x00, odd and zero, so it becomes 256
			// bytes. A 2040-bit modulus arrives as 256 bytes led by zero and, being even, keeps
			// that zero.
			rsaMod = new byte[mod.length - 1];
			System.arraycopy(mod, 1, rsaMod, 0, mod.length - 1);
		} else {
			rsaMod = new byte[mod.length];
			System.arraycopy(mod, 0, rsaMod, 0,
					mod.length);
		}

		// Remove the leading zero byte to ensure that proper byte[]
		// is passed to JCE/BC layer
		if (exp[0] == 0) {
			// toByteArray is minimal, so a positive value has at most one leading zero, and index
			// 0 always exists; no parity test applies here.
			rsaExpo = new byte[exp.length - 1];
			System.arraycopy(exp, 1, rsaExpo, 0, exp.length - 1);
		} else {
			rsaExpo = new byte[exp.length];
			System.arraycopy(exp, 0, rsaExpo, 0,
					exp.length);
		}
		
		modExpo = new byte[2][];
		modExpo[0] = rsaMod;
		modExpo[1] = rsaExpo;
		
		return modExpo; 
	}
}
