package com.dallaria.stream.rtsp.header;

/**
 * The session id given by SETUP. A received value may carry ";timeout=n", which is not sent back.
 */
public class SessionHeader extends Header {
	public static final String NAME = "Session";

	public SessionHeader(String value) {
		super(NAME, value.split(";")[0].trim());
	}
}
