package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Class EncryptApduMac calculates a 3DES MAC value with the CMAC algorithm.
 */
public class EncryptApduMac {
  
  /** The state of the calculator. Before use, it needs to be initialised with a security provider. */
  private static boolean stateInitialised = false;
  
  /** The Secret key factory. */
  private static SecretKeyFactory skf = null;
  
  /** The mac. */
  private static Mac mac = null;
  
  /** The calculated mac bytes.*/
  private static byte[] macBytes = null;

  /**
   * Initialise EncryptApduMac with a security provider.
   *
   * @param provider the security provider
   * @throws NoSuchAlgorithmException the no such algorithm exception
   * @throws NoSuchPaddingException the no such padding exception
   */
  public static void init(Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
    Security.addProvider(provider);
    EncryptApduMac.skf = SecretKeyFactory.getInstance("DESede", provider);
    BlockCipher desEde = new DESedeEngine();
    // CMac over DESede uses the full 8-byte cipher block as MAC size, so calcMac returns 8 bytes.
    mac = new CMac(desEde);
    stateInitialised = true;
  }
  
  /**
   * Calculates the CMAC over the key ID followed by the encrypted payload.
   * @param adminMacKeyEde - Admin MAC key
   * @param keyID The enum KeyID.
   * @param payload the encrypted payload
   * @return the MAC as byte array
   * @throws Exception the exception
   */
  public byte[] calcMac(byte[] adminMacKeyEde, ApduKeyID keyID, EncryptApduPayload payload) throws Exception {
    
    if (payload.getEncryptedBytes() == null) {
      throw new Exception("the payload was not encrypted. Please encrypt the payload before using it for the Mac.");
    }
    
    // The payload check runs first, so an unencrypted payload is reported even when init was never
    // called.
    if (!stateInitialised) {
      throw new Exception("Please initialise 'EncApduMac' with a proper SecurityProvider before use.");
    }
    
    // DESedeKeySpec throws InvalidKeyException for keys shorter than 24 bytes, so a 16-byte key is
    // rejected here before any MAC is computed.
    skf.generateSecret(new DESedeKeySpec(adminMacKeyEde));
    
    // The MAC input is the key ID bytes followed directly by the encrypted bytes, with no
    // separator or length field.
    byte[] buffer = new byte[keyID.getBytes().length + payload.getEncryptedBytes().length];

    System.arraycopy(keyID.getBytes(), 0, buffer, 0, keyID.getBytes().length);
    System.arraycopy(payload.getEncryptedBytes(), 0, buffer, keyID.getBytes().length, payload.getEncryptedBytes().length);
    
    CipherParameters params = new KeyParameter(adminMacKeyEde);
    // Re-initialising resets the shared static Mac, whose state is common to all instances.
    mac.init(params);
    mac.update(buffer, 0, buffer.length);
    // macBytes is static, so getMac returns the last MAC computed by any instance, and null before
    // the first one.
    macBytes = new byte[mac.getMacSize()];
    mac.doFinal(macBytes, 0);
    return macBytes;

  }
  
  /**
   * Calculates the CMAC with the admin MAC key given as hex string.
   *
   * @param adminMacKeyEde the admin macKey
   * @param keyID The enum ApduKeyID.
   * @param payload the payload
   * @return the MAC as byte array
   * @throws Exception the exception
   */
  public byte[] calcMac(String adminMacKeyEde, ApduKeyID keyID, EncryptApduPayload payload) throws Exception {
    return calcMac(HexUtil.hexStringToByteArray(adminMacKeyEde), keyID, payload);
  }
  
  /**
   * Gets the mac generated
   * Returns NULL if no mac exists.
   * @return the mac
   */
  public byte[] getMac() {
    return macBytes;
  }

}
