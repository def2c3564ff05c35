/*
 * Implements patch encryption and decryption with two-key Triple DES in CBC mode. Each encrypt and
 * decrypt entry point first runs validators that check hex-string arguments and store them in
 * fields (patch ID, key, APDU length, Intel-HEX records, ciphertext). initCrypto then builds the
 * cipher from the stored key, so these fields carry state between calls and must be set in that
 * order. Encryption splits records into write APDUs, prefixes the magic bytes and patch ID, pads
 * to 8-byte blocks and wraps the ciphertext in a fixed five-byte header. Decryption strips that
 * header, decrypts, checks the prefix and removes the padding.
 */
package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.id.common.data.formats.IntelHEX;
import com.ralvelor.id.common.fileio.FileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AdminExecCryptControlv1 extends AdminExecCryptControl
{
	private static final int ADMIN_ROOT_KEY_LENGTH = 16;
	private static final int MIN_APDU_LENGTH = 13;
	private static final int MAX_APDU_LENGTH = 255;
	private static final int HIGHEST_VALID_ADDRESS = 0xCFFFFF;
	private static final String MAGIC_BYTES = "CAFE";
	/**
	 * A fixed five-byte header is placed in front of every encrypted line; its byte at index LC is
	 * replaced with the ciphertext length.
	 */
	private static final byte[] ADMINEXEC_HEADER = HexUtil.hexStringToByteArray("0020000000");
	private static final int LC = 4;
	private String patchId;
	private String adminRootKey;
	private IntelHEX.DataRecord[] records;
	private int fixedApduLength;
	private Cipher tripleDesCipherCbc;
	private SecretKey encryptionKey;
	private String[] encryptedPatchValues;
	private String encryptedPatchLine;

	@Override
    public void encryptedPatchFile(String newPatchId, String newFixedApduLength, String newAdminRootKey, InputStream intelHexFileStream) throws Exception {
        validatePatchId(newPatchId);
        validateFixedApduLength(newFixedApduLength);
        validateAdminRootKey(newAdminRootKey);
        validateIntelHexFile(intelHexFileStream);
        // Must follow the validators, which store the patch ID, key, chunk size and records that
        // initCrypto and the conversion read back from fields.
        initCrypto(adminRootKey, Cipher.ENCRYPT_MODE);
        // Encryption and conversion
        encryptedPatchValues = convertIntelHexAndEncrypt();
        if(encryptedPatchValues == null) throw new Exception("Encryption of the INTEL-HEX file failed");
	}
	
	@Override
    public void encryptedPatchFile(String newPatchId, String newFixedApduLength, String newAdminRootKey, File intelHexFile) throws Exception {
        try(InputStream intelHexFileStream = new FileInputStream(intelHexFile)) {
            encryptedPatchFile(newPatchId, newFixedApduLength, newAdminRootKey, intelHexFileStream);
        }
	}

	@Override
    public void encryptedPatchFile(String newPatchId, String newFixedApduLength, String newAdminRootKey, String intelHexFileName) throws Exception {
        try(InputStream intelHexFileStream = new FileInputStream(intelHexFileName)) {
            encryptedPatchFile(newPatchId, newFixedApduLength, newAdminRootKey, intelHexFileStream);
        }
	}

	@Override
    public String encryptPatchLine(String newPatchId, String newAdminRootKey, String inputLine) throws Exception {
		validatePatchId(newPatchId);
		validateAdminRootKey(newAdminRootKey);
		validateInputLine(inputLine);
		initCrypto(adminRootKey, Cipher.ENCRYPT_MODE);
		return getAdminExecApdu(getDataForEncryption(inputLine));
    }

	@Override
    public String[] decryptPatchFile(String newPatchId, String newAdminRootKey, String fileName) throws Exception {
        validatePatchId(newPatchId);
        validateAdminRootKey(newAdminRootKey);
        String[] input = FileIO.readText(fileName);
        if (input == null) throw new Exception("Input file '" + fileName + "contains no data for decryption!");
        String[] output = new String[input.length];
        // A line that fails validation or decryption is copied unchanged, so the output keeps one
        // entry per input line.
        for(int i = 0; i < input.length; i++) {
            try {
                validateEncryptedPatchLine(input[i]);
                // Re-initialised for every line, so each line is decrypted on its own starting
                // from the zero IV.
                initCrypto(adminRootKey, Cipher.DECRYPT_MODE);
                output[i] = decryptLine();
            }
            catch (Exception e) {
                output[i] = input[i];
            }
        }
        return output;
    }

	@Override
    public String decryptPatchLine(String newPatchId, String newAdminRootKey, String newEncryptedPatchLine) throws Exception {
		validatePatchId(newPatchId);
		validateAdminRootKey(newAdminRootKey);
		validateEncryptedPatchLine(newEncryptedPatchLine);
        initCrypto(adminRootKey, Cipher.DECRYPT_MODE);
        return decryptLine();
    }

    public int getEncryptedPatchSize() {
        // Zero when no patch is stored, including after a conversion that returned null.
        if(encryptedPatchValues == null)
        {
            return 0;
        }
        else
        {
            return encryptedPatchValues.length;
        }
    }

    @Override
    public String[] getEncryptedPatch() {
		return encryptedPatchValues;
	}
	
	
	/*
	 *  Private methods
	 */
	private void validatePatchId(String newPatchId) throws Exception {
	    if (newPatchId == null) throw new Exception("Invalid Patch-ID given");
		if(newPatchId.length() > 2 || newPatchId.length() < 1) throw new Exception("Invalid Patch-ID given");
		// A one-digit ID is left-padded, e.g. "7" becomes "07", so the stored ID is one byte of
		// hex.
		if(newPatchId.length() == 1) newPatchId = "0" + newPatchId;
		if(HexUtil.hexStringToByteArray(newPatchId) == null) throw new Exception("Invalid Patch-ID given: '" + newPatchId +"'");
		this.patchId = newPatchId;
	}
	
	private void validateFixedApduLength(String newFixedApduLength) throws Exception {
        if (newFixedApduLength == null) throw new Exception("Value of maximum APDU length not valid");
        if(newFixedApduLength.length() < 1 || newFixedApduLength.length() > 3) {throw new Exception("Value of maximum APDU length not valid: '" + newFixedApduLength+"'");}
        int fixedApduLengthInt;
        try { fixedApduLengthInt = Integer.valueOf(newFixedApduLength); }
        catch (Exception e) {throw new Exception("Value of maximum APDU length not valid: '" + newFixedApduLength + "'");}
        // The value is parsed as decimal, not hex, and must lie between 13 and 255 bytes; 255 is
        // the most the one-byte LC field can hold.
        if(fixedApduLengthInt < MIN_APDU_LENGTH || fixedApduLengthInt > MAX_APDU_LENGTH) {
            throw new Exception("Maximum APDU length not valid: '" + String.valueOf(fixedApduLengthInt));}
        fixedApduLength = fixedApduLengthInt;
	}
	
	private void validateAdminRootKey(String newAdminRootKey) throws Exception  {
        if(newAdminRootKey == null) {throw new Exception("Invalid ADMIN-Root key given");}
        // Accepts exactly 32 hex characters, i.e. the 16-byte key.
        if((newAdminRootKey.length() != (2*ADMIN_ROOT_KEY_LENGTH)) || (HexUtil.hexStringToByteArray(newAdminRootKey) == null)) {
			throw new Exception("Invalid ADMIN-Root key given: '" + newAdminRootKey + "'");
		}
		adminRootKey = newAdminRootKey;
	}

    private void validateIntelHexFile(InputStream intelHexFile) throws Exception {
		IntelHEX intelHex = new IntelHEX();
		BufferedReader strIn = new BufferedReader(new InputStreamReader(intelHexFile));
		ArrayList<String> lines = new ArrayList<String>();
		String line;
		while((line = strIn.readLine()) != null) {
			lines.add(line);
		}
		strIn.close();

		String[] allLines = new String[lines.size()];
		for (int idx = 0; idx < lines.size(); idx++) {
			allLines[idx] = lines.get(idx);
		}

		if (!intelHex.readIntelHex(allLines)) throw new Exception("Invalid INTEL-HEX file given");
		records = intelHex.getRecords();
		if (records == null) throw new Exception("INTEL-HEX file does not contain any valid data");
		for(int r = 0; r < records.length; r++) {
		    // Only each record's first address is compared with 0xCFFFFF.
		    if(records[r].firstAddress > HIGHEST_VALID_ADDRESS) {
		    	throw new Exception("INTEL-HEX file contains invalid addresses (e.g. 'Security Row')");
		    }
		}
	}

    private void validateInputLine(String inputLine) throws Exception {
		if(inputLine==null) {throw new Exception("No data given for encryption!");}
		int len;
		if((len = inputLine.length()) == 0) {throw new Exception("No data given for encryption!");}
		if(len%2 != 0) {throw new Exception("Input data '" + inputLine + "' not valid");}
		if(HexUtil.hexStringToByteArray(inputLine) == null) {throw new Exception("Input data  '" + inputLine + "' contains some invalid characters");}
	}

    private void initCrypto(String adminRootKey, int mode) throws Exception {
        // Uses two-key Triple DES in CBC mode with an all-zero IV and no padding, so input must
        // already be a multiple of 8 bytes; getDataForEncryption supplies that.
        encryptionKey =
            SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(padKeyData((HexUtil.hexStringToByteArray(adminRootKey)))));
        tripleDesCipherCbc = Cipher.getInstance("DESede/CBC/NoPadding");
        tripleDesCipherCbc.init(mode, encryptionKey, new IvParameterSpec(new byte[8]) );
	}
    
    private void validateEncryptedPatchLine(String newEncryptedPatchLine) throws Exception {
		if(newEncryptedPatchLine == null) throw new Exception("Given encrypted line does not contain any data!");
		// Requires the five header bytes plus at least one 8-byte block, and the part after the
		// header must be whole blocks.
		if((newEncryptedPatchLine.length() / 2) < ADMINEXEC_HEADER.length + 8) 
			throw new Exception("Given encrypted line '" + newEncryptedPatchLine + "' not valid, at least " + (ADMINEXEC_HEADER.length + 8) + " bytes required!");
		if(((newEncryptedPatchLine.length() / 2) - ADMINEXEC_HEADER.length) % 8 != 0) 
			throw new Exception("Given encrypted line '" + newEncryptedPatchLine + "' not valid, encrypted data must be block alligned (8 byte block size)!");
		// Only the first LC bytes are compared, because the fifth header byte carries each line's
		// own ciphertext length.
		if(!newEncryptedPatchLine.startsWith(HexUtil.byteArrayToHexString(ADMINEXEC_HEADER, 0, LC))) 
			throw new Exception("Given encrypted line '" + newEncryptedPatchLine + "' not valid, encrypted data must start with 'ADMINEXEC' APDU header!");
		// Keeps only the ciphertext, which decryptLine reads back from this field.
		encryptedPatchLine = newEncryptedPatchLine.substring(ADMINEXEC_HEADER.length * 2);
	}

	private String decryptLine() throws Exception {
		if(encryptedPatchLine == null) throw new Exception("No data given for decryption!");
		byte[] tmpDecryptedData = tripleDesCipherCbc.doFinal(HexUtil.hexStringToByteArray(encryptedPatchLine));
		if(tmpDecryptedData == null) throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed!");
		String decryptedData = HexUtil.byteArrayToHexString(tmpDecryptedData);
		if(decryptedData == null) throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed!");
		// The plaintext must begin with the magic bytes and then the patch ID; in this method
		// these two checks are the only way a wrong key or ID is detected.
		if(decryptedData.length() < MAGIC_BYTES.length() + 4) throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed!");
		if(!decryptedData.startsWith(MAGIC_BYTES)) throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed (missing 'MAGIC BYTES', probably ADMIN_ROOT key invalid)!");
		decryptedData = decryptedData.substring(MAGIC_BYTES.length());
		if(!decryptedData.startsWith(this.patchId)) throw new Exception("Decryption of data '" + encryptedPatchLine + "' failed (Invalid 'Patch-ID')!");
		decryptedData = decryptedData.substring(this.patchId.length());
		// When at least a five-byte header remains, its length byte is used to cut off the zero
		// padding, e.g. 00D6123403AABBCC0000000000 keeps the header plus three bytes:
		// 00D6123403AABBCC.
		if((decryptedData.length()) >= 10) {
			byte[] apdu = HexUtil.hexStringToByteArray(decryptedData);
			if(apdu != null) {
			    if(apdu.length >= ((apdu[LC] & 0xFF) + 5)) {
			        decryptedData = HexUtil.byteArrayToHexString(apdu, 0, LC + 1 + (apdu[LC] & 0xFF));
			    }
			}
		}
		return decryptedData;
	}
	
	private String[] convertIntelHexAndEncrypt(){
		try {
			ArrayList<String> adminExecApduList = new ArrayList<String>();
			for(int r = 0; r < records.length; r++) {
			    int dataLength = records[r].data.length;
	            int startAddress = records[r].firstAddress;
	            int curDataPos = 0;
	            int curDataLength = 0;
			    // Splits each record into chunks that fit the fixed APDU length; each chunk
			    // becomes one write APDU addressed at its own start address.
			    while(dataLength > 0) {
			        curDataLength = calculateCurDataLength(dataLength);
			        // no data fits into an APDU of the fixed length
			        if(curDataLength == 0) {return null;}
		            dataLength -= curDataLength;
		            byte[] curData = new byte[curDataLength];
		            System.arraycopy(records[r].data, curDataPos, curData, 0, curDataLength);
		            curDataPos += curDataLength;
		            // Builds the plain write APDU (the buildHeader header plus data), then
		            // prefixes the magic bytes and patch ID and pads the result.
		            String dataForEncryption = getDataForEncryption(buildHeader(startAddress, curDataLength) + HexUtil.byteArrayToHexString(curData));
		            adminExecApduList.add(getAdminExecApdu(dataForEncryption));
		            startAddress += curDataLength;
			    }
			}
			int size = adminExecApduList.size();
			if(size == 0) {return null;}
			String[] list = new String[size];
			for(int s = 0; s < size; s++) {
				list[s] = adminExecApduList.get(s);
	        }
			return list;
		}
		catch(Exception e) {
			// Any failure discards the whole patch; encryptedPatchFile turns the null into an
			// exception.
			return null;
		}
	}

	/**
	 * Finds the largest chunk size i whose encrypted form fits. That form is 8 fixed bytes (2
	 * magic, 1 patch ID, 5 header) plus i, rounded up to a multiple of 8, plus the 5-byte outer
	 * header. For fixedApduLength 255 and a 300-byte record, i=241 pads to 256 and fails, while
	 * i=240 pads to 248, and 253 fits, so 240 is returned. Returns 0 if not even one byte fits.
	 */
	private int calculateCurDataLength(int dataLength) {  
		int padded;
        for(int i = dataLength; i > 0; i--) {
            padded = i + 8;
            if( ((8 + i) % 8) != 0 ) {
                padded = (8 + i) / 8 * 8 + 8;
            }
            if(padded + ADMINEXEC_HEADER.length <= this.fixedApduLength) {
                return i;
            }
        }
		return 0;
	}

	private String getDataForEncryption(String normalApdu) {
	    if(normalApdu == null) {return null;}
	    String dataForEncryption = MAGIC_BYTES + patchId + normalApdu;
	    if( ( (dataForEncryption.length() / 2) % 8 ) != 0) {
	        // Rounds the byte count up to the next multiple of 8 and fills with '0' characters,
	        // e.g. 11 bytes become 16, i.e. 32 hex characters.
	        int newLen = (((( (dataForEncryption.length() / 2) / 8) * 8) + 8) * 2);
	        while(dataForEncryption.length() < newLen) {
	            dataForEncryption += "0";
	        }
	    }
	    return dataForEncryption;
	}

	private String getAdminExecApdu(String data){
    	try {
    		// On any cipher or conversion error the method returns null instead of throwing.
    		byte[] encryptedData = tripleDesCipherCbc.doFinal(HexUtil.hexStringToByteArray(data));
    		
			byte[] adminexecApdu = new byte[ADMINEXEC_HEADER.length + encryptedData.length];
			System.arraycopy(ADMINEXEC_HEADER, 0, adminexecApdu, 0, ADMINEXEC_HEADER.length);
			// Sets the fifth byte of the header constant to the ciphertext length.
			adminexecApdu[LC] = (byte) (encryptedData.length & 0xFF);
			
            System.arraycopy(encryptedData, 0, adminexecApdu, ADMINEXEC_HEADER.length, encryptedData.length);
    		return HexUtil.byteArrayToHexString(adminexecApdu);
    	}
    	catch(Exception e) {
    		return null;
    	}
    }

    private byte[] padKeyData(byte[] keyData) throws Exception{
        byte[] keyDataPadded = new byte[24];
        // Expands the 16-byte key K1||K2 to the 24-byte form K1||K2||K1 that DESedeKeySpec
        // expects.
        System.arraycopy(keyData, 0, keyDataPadded, 0, ADMIN_ROOT_KEY_LENGTH); // first 16 byte
        System.arraycopy(keyData, 0, keyDataPadded, ADMIN_ROOT_KEY_LENGTH, 8); // repeat first 8 byte
        return keyDataPadded;
    }
}
