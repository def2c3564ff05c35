/*
 * Extends the three context bytes with a fourth ID byte, the first UTF-8 byte of the function code
 * fct. getBytes rebuilds the four bytes and caches them in idBytes, and the mid, fid and pid
 * getters read that cache, filling it on first use. The second constructor copies only the first
 * three bytes of another context.
 */
package com.ralvelor.encrypt.apdu.generator;

import java.nio.charset.Charset;

public class ApduKeyID extends EncryptionKeyContext {
	String                  fct     = null;
	
	byte[]                  idBytes = null;


    public ApduKeyID(byte mid, byte fid, byte pid, String fct) {
        super(mid, fid, pid);
        this.fct = fct;
    }
    
	
    public ApduKeyID(EncryptionKeyContext ctxt, String fct) {
        super(ctxt.getBytes()[0], ctxt.getBytes()[1], ctxt.getBytes()[2]);
        this.fct = fct;
        // Fills the idBytes cache at once, so the getters need not build it later.
        getBytes();
    }


    /** 
     * @return the context bytes followed by the first byte of the function code
     */
    @Override
    public byte[] getBytes() {
        byte[] buffer = new byte[super.getBytes().length + 1];

        System.arraycopy(super.getBytes(), 0, buffer, 0, buffer.length - 1);
        // Only the first byte of fct goes into the ID, whatever its length.
        buffer[buffer.length - 1] = fct.getBytes(Charset.forName("UTF-8"))[0];
        idBytes = buffer;
        return buffer;
    }
	
	
    public byte getMid() {
    	if(idBytes == null) getBytes();
        return idBytes[0];
    }


    public byte getFid() {
    	if(idBytes == null) getBytes();
        return idBytes[1];
    }


    public byte getPid() {
    	if(idBytes == null) getBytes();
        return idBytes[2];
    }


    public String getFct() {
        return fct;
    }

    
	public void setFct(String fct) {
		this.fct = fct;
	}
}
