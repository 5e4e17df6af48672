/*
 * Decodes the fixed 12-byte RTP header from a byte array or a ByteBuffer into a value object whose
 * fields only the two factories set. Both pull the same fields: flag bits from the first two
 * bytes, then sequence number, timestamp and SSRC.
 */
package com.dallaria.stream;

import com.dallaria.utils.ByteUtils;

import java.nio.ByteBuffer;

public class RTPHeader{
	private int version;
	private boolean padding;
	private boolean extension;
	private int csi_count;
	private boolean marker;
	private int sequenceNum;
	private long timeStamp;
	private long syncSourceID;
	
	/**
	 * Reads indices 0 to 11 and needs at least 12 bytes; a first byte of 0x80 gives version 2, no
	 * padding, no extension and a CSI count of 0.
	 */
	public static RTPHeader getRTPHeader(byte[] rtp){
		RTPHeader rtpHeader = new RTPHeader();
		byte[] byte2 = new byte[2];
		// Eight bytes with the field copied into the last four, so the first four stay zero when
		// the 32-bit value is turned into a long.
		byte[] byte4 = new byte[8];
		
		/* Version */
		rtpHeader.version = (rtp[0] & 0xC0) >>>6;
		/* Padding */
		rtpHeader.padding = (rtp[0] & 0x20) == 0x20;
		/* Extension */
		rtpHeader.extension = (rtp[0] & 0x10) == 0x10;
		/* CSI Count */
		rtpHeader.csi_count = (rtp[0] & 0x0F);
		
		/* Marker */
		rtpHeader.marker = (rtp[1] & 0x80) == 0x80;
		
		/* SequenceNum */
		System.arraycopy(rtp, 2,byte2, 0, 2);
		rtpHeader.sequenceNum = ByteUtils.toInt(byte2);
		

		/* Timestamp */
		System.arraycopy(rtp, 4,byte4, 4, 4);
		rtpHeader.timeStamp = ByteUtils.toLong(byte4);
		
		/* SSRC */
		System.arraycopy(rtp, 8,byte4, 4, 4);
		// byte4 is reused; only bytes 4 to 7 are overwritten, so the zeroed first half still
		// holds.
		rtpHeader.syncSourceID = ByteUtils.toLong(byte4);
		return rtpHeader;
	}
	
	
	/**
	 * Reads from the buffer's current position and advances it 12 bytes, in its byte order,
	 * big-endian unless the caller changed it.
	 */
	public static RTPHeader getRTPHeader(ByteBuffer rtp){
		RTPHeader rtpHeader = new RTPHeader();
		
		// The first byte holds version, padding, extension and CSI count, the second only the
		// marker bit; the later reads are masked so 0xFFFF reads as 65535 and 0x80000000 as
		// 2147483648, not negatives.
		byte b = rtp.get();
		
		/* Version */
		rtpHeader.version = (b & 0xC0) >>>6;
		/* Padding */
		rtpHeader.padding = (b & 0x20) == 0x20;
		/* Extension */
		rtpHeader.extension = (b & 0x10) == 0x10;
		/* CSI Count */
		rtpHeader.csi_count = (b & 0x0F);
		
		/* Marker */
		rtpHeader.marker = (rtp.get() & 0x80) == 0x80;
		
		/* SequenceNum */
		rtpHeader.sequenceNum = rtp.getShort() & 0xffff;
		

		/* Timestamp */
		rtpHeader.timeStamp = rtp.getInt() & 0xffffffffL;
		
		/* SSRC */
		rtpHeader.syncSourceID = rtp.getInt() & 0xffffffffL;
		return rtpHeader;
	}
	

	public int getVersion() {
		return version;
	}


	public boolean isPadding() {
		return padding;
	}


	public boolean isExtension() {
		return extension;
	}


	public int getCsi_count() {
		return csi_count;
	}


	public boolean isMarker() {
		return marker;
	}


	public int getSequenceNum() {
		return sequenceNum;
	}


	public long getTimeStamp() {
		return timeStamp;
	}


	public long getSyncSourceID() {
		return syncSourceID;
	}


	@Override
	public String toString() {
		String ver = "VERSION : "+version;
		String pad = "PADDING : "+padding;
		String ext = "EXTENSION : "+extension;
		String csi = "CSI_COUNT : "+csi_count;
		String mark = "MARKER : "+marker;
		String seq = "SEQ : "+sequenceNum;
		String time = "TIME : "+timeStamp;
		String syncSourceId = "SyncSourceId : "+syncSourceID;
		
		return "================ RTP HEADER ============================\n"+ver+"\n"+pad+"\n"+ext+"\n"+csi+"\n"+mark+"\n"+seq+"\n"+time+"\n"+syncSourceId+"\n";
	}
}
