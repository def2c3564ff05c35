/*
 * Holds three identifier bytes and serialises them, in the order mid, fid, pid, as a new 3-byte
 * array.
 */
package com.ralvelor.encrypt.apdu.generator;

public class EncryptionKeyContext {

	private byte mid = 0;
	private byte fid = 0;
	private byte pid = 0;
	
	public EncryptionKeyContext(byte mid, byte fid, byte pid) {
		this.mid = mid;
		this.fid = fid;
		this.pid = pid;
	}
	
	public byte[] getBytes() {		
		byte[] buffer = {mid, fid, pid};
		
		return buffer;		
	}
}
