package com.dallaria.stream.rtsp;

/**
 * The server asks for authorization the request cannot give.
 */
public class NotAuthorizedException extends Exception {

	private static final long serialVersionUID = 2816620454379216457L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
