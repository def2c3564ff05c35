package com.ralvelor.encrypt.apdu.generator;

import com.ralvelor.crypto.util.HexUtil;
import com.ralvelor.id.common.data.formats.IntelHEX;

import java.io.File;
import java.io.InputStream;

/**
 *  Functions for encrypting a given INTEL-HEX patch file or encrypting 
 *  a single data line or decrypting a single encrypted line. 
 *  All commands' parameters must be passed in as hex digit strings, 
 *  all cryptographic keys must be passed in as hex digit strings, 
 *  as well.
 */
public abstract class AdminExecCryptControl
{
    protected IntelHEX.DataRecord[] records = null;      
	/**
	 * Private, so only this class uses it: every header built here carries this INS byte, whatever
	 * the address or length.
	 */
	private static final byte INS_WRITE = (byte)0xD6;
	
	/**
	 * Encrypt single line data for the AdminExec Fw.
	 * 
	 * @param newPatchId the patch id
	 * @param newAdminRootKey the 16 byte ADMIN_ROOTKEY
	 * @param inputLine single line apdu data that hast to be encrypted as a patch
	 * @return the corresponding AdminExec APDU
	 * @throws Exception
	 */
	public abstract String encryptPatchLine( String newPatchId, String newAdminRootKey, String inputLine)
		throws Exception;
	
	/**
	 * Encrypt an INTEL-HEX file as input stream, convert it to "debit-level" APDUs 
	 * and encrypt the APDUs.
	 * 
	 * Note: You can get all stored encrypted patch lines through {@link #getEncryptedPatch()}
	 * @param newPatchId the patch id
	 * @param maxApduLength the max apdu size for the encrypted patch
	 * @param newAdminRootKey the 16 byte ADMIN_ROOTKEY
	 * @param intelHexFileStream the input intel-hex stream
	 * @throws Exception
	 */
	public abstract void encryptedPatchFile(String newPatchId, String maxApduLength,
			String newAdminRootKey, InputStream intelHexFileStream)
		throws Exception;

	/**
	 * Encrypt an INTEL-HEX file as file object, convert it to "debit-level" APDUs 
	 * and encrypt the APDUs.
	 * 
	 * Note: You can get all stored encrypted patch lines through {@link #getEncryptedPatch()}
	 * @param newPatchId the patch id
	 * @param maxApduLength the max apdu size for the encrypted patch
	 * @param newAdminRootKey the 16 byte ADMIN_ROOTKEY
	 * @param intelHexFile the input intel-hex file
	 * @throws Exception
	 */
	public abstract void encryptedPatchFile(String newPatchId, String maxApduLength,
			String newAdminRootKey, File intelHexFile)
		throws Exception;
	
	/**
	 * Encrypt an INTEL-HEX file via specified file name, convert it to "debit-level" APDUs 
	 * and encrypt the APDUs.
	 * 
	 * Note: You can get all stored encrypted patch lines through {@link #getEncryptedPatch()}
	 * @param newPatchId the patch id
	 * @param maxApduLength the max apdu size for the encrypted patch
	 * @param newAdminRootKey the 16 byte ADMIN_ROOTKEY
	 * @param intelHexFileName the file name of the input intel-hex file
	 * @throws Exception
	 */
	public abstract void encryptedPatchFile(String newPatchId, String maxApduLength,
			String newAdminRootKey, String intelHexFileName)
		throws Exception;
	
	/**
	 * Retrieve all encrypted lines.
	 * 
	 * @return the encrypted data lines
	 */
	public abstract String[] getEncryptedPatch();    
	
	/**
	 * Decrypt the given multi-line AdminExec Fw patch.
	 * 
	 * @param newPatchId the patch id
	 * @param newAdminRootKey the 16 byte ADMIN_ROOTKEY
	 * @param fileName the filename that contains the patch to be decrypted
	 * @return the decrypted simple patch
	 * @throws Exception
	 */
	public abstract String[] decryptPatchFile( String newPatchId, String newAdminRootKey, String fileName)
			throws Exception;

	/**
	 * Decrypt a single line with the given rootkey and patch id
	 * 
	 * @param newPatchId the patch id
	 * @param newAdminRootKey the 16 byte ADMIN_ROOTKEY
	 * @param newEncryptedPatchLine the data that has to be decrypted
	 * @return the decrypted simple apdu
	 * @throws Exception
	 */
	public abstract String decryptPatchLine( String newPatchId, String newAdminRootKey, String newEncryptedPatchLine)
		throws Exception;
	
	/**
	 * Build the corresponding APDU header.
	 * The first byte holds the highest address byte, i.e. the "NVW_AREA". 
	 * The INS byte is fixed to 'D6' (write).
	 * The third and fourth bytes are the 16bit address in the corresponding "NVW_AREA".
	 * The 5th byte is the length, i.e. the number of operand bytes.
	 * @param startAddress the address to write to
	 * @param length the number of operand bytes
	 * @return the header as hex string
	 */
	protected String buildHeader(int startAddress, int length)
	{
		// Header layout is area, INS, address high, address low, length. For example, startAddress
		// 0x012345 with length 16 gives the bytes 01 D6 23 45 10.
		byte[] header = new byte[5];
		// Only bits 16 to 23 are kept here, so any address bits above 23 are silently dropped.
		// Addresses must fit in 24 bits.
		header[0] = (byte) ((startAddress >> 16) & 0xFF);
		header[1] = INS_WRITE;
		header[2] = (byte) ((startAddress >> 8) & 0xFF);
		header[3] = (byte) (startAddress & 0xFF);
		// Only the low 8 bits are kept, so a length of 256 becomes 0 and 300 becomes 44. Callers
		// must keep the operand length at 255 or below.
		header[4] = (byte) (length & 0xFF);
		return HexUtil.byteArrayToHexString(header);
	}

}
