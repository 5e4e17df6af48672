/*
 * Groups one codec header, one RTP header and the payload bytes into one object. The setters store
 * the references they are given, and getPayload returns that same array.
 */
package com.dorvero.bigbrother.header;

import com.dallaria.stream.ITXCodecHeader;
import com.dallaria.stream.RTPHeader;

public class ITXRTPData {
	private ITXCodecHeader header;
	private RTPHeader rtpHeader;
	private byte[] payload;
	public ITXCodecHeader getHeader() {
		return header;
	}
	public void setHeader(ITXCodecHeader header) {
		this.header = header;
	}
	public RTPHeader getRtpHeader() {
		return rtpHeader;
	}
	public byte[] getPayload() {
		return payload;
	}
	public void setRtpHeader(RTPHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
