/*
 * Stores one header's name and value as given. Message matches names without case, and toString
 * gives the line without its CRLF, which Message appends.
 */
package com.dallaria.stream.rtsp.header;

/**
 * One "Name: value" line of an RTSP message.
 */
public class Header {
	private final String name;
	private final String rawValue;

	public Header(String name, String rawValue) {
		this.name = name;
		this.rawValue = rawValue;
	}

	public String getName() {
		return name;
	}

	public String getRawValue() {
		return rawValue;
	}

	@Override
	public String toString() {
		return name + ": " + rawValue;
	}
}
