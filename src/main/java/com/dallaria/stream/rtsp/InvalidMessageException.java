package com.dallaria.stream.rtsp;

/**
 * The received bytes are not an RTSP message; the cause tells what was wrong.
 */
public class InvalidMessageException extends Exception {

	private static final long serialVersionUID = -7315346829562093871L;

	public InvalidMessageException(Throwable cause) {
		super(cause);
	}
}
