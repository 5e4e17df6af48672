/*
 * Holds the parts of one received frame together: a frame header, the payload bytes, the RTP
 * header and optional H.264 sequence and picture parameter sets. Width and height are copied from
 * the header when it is set and may then be overridden on their own.
 */
package com.dallaria.stream;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

public class ITXRTPData {
	
	private ITXCodecHeader header;
	private int width;
	private int height;
	
	/**
	 * Stored by reference; no copy is made.
	 */
	private byte[] payload;
	
	private RtpPacket.RtpHeader rtpHeader;
	private SeqParameterSet sps;
	private PictureParameterSet pps;
	
	public ITXCodecHeader getHeader() {
		return header;
	}
	/**
	 * Copies the header's size at the moment of the call; a later setWidth or setHeight overrides
	 * it until setHeader runs again. A null header is stored first and then throws
	 * NullPointerException.
	 */
	public void setHeader(ITXCodecHeader header) {
		this.header = header;
		width = header.getWidth();
		height = header.getHeight();
	}
	public byte[] getPayload() {
		return payload;
	}
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setSps(SeqParameterSet sps) {
		this.sps = sps;
	}
	
	public SeqParameterSet getSps() {
		return sps;
	}
	public PictureParameterSet getPps() {
		return pps;
	}
	
	public void setPps(PictureParameterSet pps) {
		this.pps = pps;
	}
	
	public RtpPacket.RtpHeader getRtpHeader() {
		return rtpHeader;
	}
	
	public void setRtpHeader(RtpPacket.RtpHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}
}
