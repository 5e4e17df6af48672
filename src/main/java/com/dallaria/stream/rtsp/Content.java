package com.dallaria.stream.rtsp;

import java.nio.charset.StandardCharsets;

/**
 * The body of a message with its Content-Type, e.g. the SDP of a DESCRIBE response.
 */
public class Content {
	private final String type;
	private final byte[] bytes;

	public Content(String type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	public String getType() {
		return type;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
