/*
 * Decrypts the head of received frames with the SEED block cipher from SEED_KISA. The constructor
 * derives a 16-byte user key from the password, the user name and a device address string, then
 * computes the 32-word round key once. decrypt reuses that key for every frame.
 */
package com.dallaria.utils;

import android.util.Log;

import com.dallaria.util.SEED_KISA;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class ITX_SEED {
	private static final boolean DEBUG = false;
	private String keyStr;
	private byte[] macaddr = {0,0x11,0x60,0,0x73};
    private byte[] pbUserKey = new byte[16];
    private int[] pdwRoundKey = null;

    private byte[] decryptData = new byte[16];
    private void debug(String tag, String str) {
    	if (DEBUG)
    		Log.i(tag, str);
    }
    
    /**
     * The key material is pw followed by usr. At 16 or more characters, the first 16 are used;
     * otherwise address bytes fill the rest and any leftover stays zero. For example, pw abc and
     * usr de give 5 characters plus up to 11 address bytes.
     */
    private void makePbKey(String usr, String pw, byte[] macaddr) {
        String tmpStr = pw + usr;
    	if (tmpStr.length() >= 16) {
    		keyStr = tmpStr;
    		pbUserKey = keyStr.substring(0,16).getBytes();
    	} else {
	    	int len = tmpStr.length() + macaddr.length > 16 ? 16 - tmpStr.length() : macaddr.length;
	    	System.arraycopy(tmpStr.getBytes(), 0, pbUserKey, 0, tmpStr.length());
	    	System.arraycopy(macaddr, 0, pbUserKey, tmpStr.length(), len);
    	}
    	debug(this.getClass().getSimpleName(), "USER KEY="+new BigInteger(pbUserKey).toString(16));
    }
    
	public ITX_SEED(String usr, String pw, String macaddr) {
		this.macaddr = ByteUtils.toBytes(macaddr, 16);
		makePbKey(usr, pw, this.macaddr);
		getRoundKey();
	}
	
	public int[] getRoundKey() {
    	if (pdwRoundKey == null) {
    		pdwRoundKey = new int[32];
    		SEED_KISA.SeedRoundKey(pdwRoundKey, pbUserKey);
    	} 
    	return pdwRoundKey;		
	}

	public byte[] decrypt(byte[] frame, int len) {
    	ByteBuffer buf = ByteBuffer.wrap(frame);
    	byte[] src = new byte[16];
    	
		// At most the first 128 bytes, eight 16-byte blocks, are decrypted. A shorter len is cut
		// to whole blocks, so len 100 decrypts 96 bytes and leaves 4 unchanged.
		int nDecrypt =  len < 128 ? len/16 : 8;
		for (int n=0; n < nDecrypt; n++) {
			buf.get(src);
			debug("LiveReceiver","orig: " + com.dallaria.util.HexUtils.toHexString(src, 16));
			// Each block is decrypted into the shared decryptData buffer and copied back over the
			// same offset in frame, so the input is changed in place and also returned.
			SEED_KISA.SeedDecrypt(src, pdwRoundKey, decryptData);
    		for (int i = 0; i < 16; i++)
    			frame[n*16+i] = decryptData[i];
			debug("LiveReceiver", "128-bit 2: " + n +":" + com.dallaria.util.HexUtils.toHexString(frame, n*16, 16) + "|" + com.dallaria.util.HexUtils.toHexString(src,16));
		}
		return frame;
	}
	

}
