package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Calculates the ENC Step or KeyENC key for encrypting data.
 */
public class EncryptionKey {

  /** The secret key factory. */
  private static SecretKeyFactory skf = null;

  /** The mac. */
  private static Mac mac = null;

  /**
   * Private constructor; the class is used through its static methods.
   *
   * @param provider the provider
   * @throws NoSuchAlgorithmException the no such algorithm exception
   * @throws NoSuchProviderException the no such provider exception
   */
  @SuppressWarnings("unused")
  private EncryptionKey(Provider provider) throws NoSuchAlgorithmException, NoSuchProviderException {}

  /**
   * Initilizes the EncryptionKey with a security provider.
   *
   * @param provider the given security provider
   * @throws NoSuchAlgorithmException the no such algorithm exception
   * @throws NoSuchProviderException the no such provider exception
   */
  public static void init(Provider provider) throws NoSuchAlgorithmException, NoSuchProviderException {
    // addProvider registers the provider JVM-wide and does nothing if a provider with the same
    // name is already installed.
    Security.addProvider(provider);
    // A non-null skf is the only "initialised" check the create methods make, so the CMac below
    // must be set in this same call.
    EncryptionKey.skf = SecretKeyFactory.getInstance("DESede", provider);
    BlockCipher desEde = new DESedeEngine();
    // One static CMac over DESede serves every derivation, so its state is shared by all callers
    // of this class.
    mac = new CMac(desEde);
  }

  /**
   * Derives the given number of CMAC blocks from the parent key.
   *
   * @param adminRootKeyEde the parent key
   * @param data the data
   * @param calls the calls
   * @return the derived blocks, or null if the key is not 24 bytes long or calls is not positive
   * @throws Exception the Exception
   */
  public static ArrayList<byte[]> createKeyEncBytes(byte[] adminRootKeyEde, EncryptionKeyData data, byte calls)
      throws Exception {
    ArrayList<byte[]> returnKey = null;
    if (skf != null) {
      if (((adminRootKeyEde != null) && (adminRootKeyEde.length == 24)) && (calls > 0)) {
        // The generated key is not kept; this call only matters if it throws and so stops the
        // derivation.
        skf.generateSecret(new DESedeKeySpec(adminRootKeyEde));
        CipherParameters params = new KeyParameter(adminRootKeyEde);
        mac.init(params);
        returnKey = new ArrayList<byte[]>();
        // Block i is the CMAC of data with its counter set to i, counting from 1 up to calls.
        for (byte call = 1; call <= calls; call++) {
          data.counter = call;
          mac.update(data.getBytes(), 0, data.getBytes().length);
          // CMac over DESede yields an 8-byte MAC (the cipher block size), so bytes 0-7 hold the
          // MAC and bytes 8-15 stay zero.
          byte[] macBytes = new byte[16];
          // doFinal also resets the MAC, so the next counter value starts from a clean state.
          mac.doFinal(macBytes, 0);
          returnKey.add(macBytes);
        }
      }
      return returnKey;
    } else {
      throw new Exception("KeyEnc is not initialised with a security provider.");
    }
  }

  /**
   * Derives the given number of CMAC blocks from the parent key given as hex string.
   *
   * @param adminRootKeyEde the parent key
   * @param data the data
   * @param calls the calls
   * @return the derived blocks, or null if the key is not 24 bytes long or calls is not positive
   * @throws Exception the Exception
   */
  public static ArrayList<byte[]> createKeyEncBytes(String adminRootKeyEde, EncryptionKeyData data, byte calls)
      throws Exception {
    byte[] adminRootKeyBytes = HexUtil.hexStringToByteArray(adminRootKeyEde);
    return createKeyEncBytes(adminRootKeyBytes, data, calls);
  }
  
  /**
   * This method creates the KeyEnc key.
   *
   * @param adminRootKeyEde the parent key
   * @param data the data
   * @return the KeyEnc key
   * @throws Exception the Exception
   */
  public static SecretKey createKeyEnc(byte[] adminRootKeyEde, EncryptionKeyData data) throws Exception {
    SecretKey encKey = null;
    if (skf != null) {
      // Two blocks K1 and K2 give a 24-byte key laid out K1 | K2 | K1, taking 8 bytes of each. If
      // the parent key is not 24 bytes long, the list is null and get(0) throws
      // NullPointerException.
      ArrayList<byte[]> kdfList = createKeyEncBytes(adminRootKeyEde, data, (byte) 0x02);
      byte[] keyBuffer = new byte[24];
      System.arraycopy(kdfList.get(0), 0, keyBuffer, 0, 8);
      System.arraycopy(kdfList.get(1), 0, keyBuffer, 8, 8);
      System.arraycopy(kdfList.get(0), 0, keyBuffer, 16, 8);
      encKey = skf.generateSecret(new DESedeKeySpec(keyBuffer));
    } else {
      throw new Exception("KeyEnc is not initialised with a security provider.");
    }
    return encKey;
  }

  /**
   * This method creates the KeyEnc key from a parent key given as hex string.
   *
   * @param adminRootKeyEde the parent key
   * @param data the data
   * @return the KeyEnc key
   * @throws Exception the Exception
   */
  public static SecretKey createKeyEnc(String adminRootKeyEde, EncryptionKeyData data) throws Exception {
    SecretKey encKey = null;
    if (skf != null) {
      // Same layout as the byte[] overload, after the hex string has been turned into bytes.
      ArrayList<byte[]> kdfList = createKeyEncBytes(adminRootKeyEde, data, (byte) 0x02);
      byte[] keyBuffer = new byte[24];
      System.arraycopy(kdfList.get(0), 0, keyBuffer, 0, 8);
      System.arraycopy(kdfList.get(1), 0, keyBuffer, 8, 8);
      System.arraycopy(kdfList.get(0), 0, keyBuffer, 16, 8);
      encKey = skf.generateSecret(new DESedeKeySpec(keyBuffer));
    } else {
      throw new Exception("KeyEnc is not initialised with a security provider.");
    }
    return encKey;
  }
}
