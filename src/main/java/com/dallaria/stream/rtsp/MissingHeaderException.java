package com.dallaria.stream.rtsp;

/**
 * A message lacks a header it needs, e.g. the CSeq of a message to be sent.
 */
public class MissingHeaderException extends Exception {

	private static final long serialVersionUID = 4383164315626011474L;

	public MissingHeaderException(String headerName) {
		super("Missing header: " + headerName);
	}
}
