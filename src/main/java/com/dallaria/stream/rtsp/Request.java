package com.dallaria.stream.rtsp;

/**
 * "METHOD uri RTSP/1.0". Each kind of request reacts to its own response in handleResponse,
 * before the client's listener hears of it.
 */
public abstract class Request extends Message {
	public enum Method {
		OPTIONS, DESCRIBE, ANNOUNCE, SETUP, PLAY, PAUSE, RECORD, TEARDOWN, GET_PARAMETER, SET_PARAMETER, REDIRECT
	}

	private final Method method;
	private final String uri;

	protected Request(Method method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public Method getMethod() {
		return method;
	}

	public String getURI() {
		return uri;
	}

	@Override
	protected String getLine() {
		return method + " " + uri + " RTSP/1.0";
	}

	public abstract void handleResponse(RtspClient client, Response response)
			throws NotAuthorizedException, MissingHeaderException;
}
