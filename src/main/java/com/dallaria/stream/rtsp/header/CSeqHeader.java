package com.dallaria.stream.rtsp.header;

/**
 * The sequence number that pairs a response with its request.
 */
public class CSeqHeader extends Header {
	public static final String NAME = "CSeq";

	private final int value;

	public CSeqHeader(int value) {
		super(NAME, String.valueOf(value));
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
