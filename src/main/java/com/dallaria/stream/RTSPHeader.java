/*
 * Decodes the 4-byte header labelled Magic, a delimiter byte, a channel id and a 16-bit payload
 * length, from a byte array or a ByteBuffer into a value object read through getters.
 */
package com.dallaria.stream;

import com.dallaria.utils.ByteUtils;

import java.nio.ByteBuffer;

public class RTSPHeader{
	private byte delimiter;
	private byte channelId;
	private int payloadLen;
	
	/**
	 * Reads indices 0 to 3, so the array needs at least four bytes; the delimiter's value is
	 * stored without any check.
	 */
	public static RTSPHeader getRTSPHeader(byte[] rtsp){
		RTSPHeader rtspHeader = new RTSPHeader();
		
		byte[] pay = new byte[2];
		
		/* Magic */
		rtspHeader.delimiter = rtsp[0];
		/* Channel ID */
		rtspHeader.channelId = rtsp[1];
		/* Payload length */
		System.arraycopy(rtsp,2,pay, 0, pay.length);
		rtspHeader.payloadLen = ByteUtils.toInt(pay);
		
		return rtspHeader;
	}
	
	/**
	 * Consumes four bytes from the buffer's position; the mask keeps the length unsigned, so
	 * 0xFFFF gives 65535.
	 */
	public static RTSPHeader getRTSPHeader(ByteBuffer rtsp){
		RTSPHeader rtspHeader = new RTSPHeader();
		
		/* Magic */
		rtspHeader.delimiter = rtsp.get();
		/* Channel ID */
		rtspHeader.channelId = rtsp.get();
		/* Payload length */
		rtspHeader.payloadLen = rtsp.getShort() & 0xffff;
		
		
		return rtspHeader;
	}


	/**
	 * @return the delimiter
	 */
	public byte getDelimiter() {
		return delimiter;
	}

	public byte getChannelId() {
		return channelId;
	}

	public int getPayloadLen() {
		return payloadLen;
	}


	@Override
	public String toString() {
		String dl = "Magig : " + delimiter;
		String ch = "Channel : " + channelId+"\n";
		String p = "Length : " + payloadLen;
		return "========= RTSP HEADER ==================================\n"+dl+"\n"+ch+p+"\n";
	}
}
