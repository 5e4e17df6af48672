/*
 * Holds the status code and reason of a received or outgoing response. Message puts them on the
 * status line above the headers.
 */
package com.dallaria.stream.rtsp;

/**
 * "RTSP/1.0 code reason".
 */
public class Response extends Message {
	private final int statusCode;
	private final String reason;

	public Response(int statusCode, String reason) {
		this.statusCode = statusCode;
		this.reason = reason;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	protected String getLine() {
		return "RTSP/1.0 " + statusCode + " " + reason;
	}
}
