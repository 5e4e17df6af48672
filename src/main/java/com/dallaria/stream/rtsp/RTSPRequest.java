package com.dallaria.stream.rtsp;

/**
 * A request whose response needs no handling of its own (PLAY, PAUSE, TEARDOWN, and requests
 * received from the server).
 */
public class RTSPRequest extends Request {
	/**
	 * The client steps through these by ordinal on each 401: plain, then Digest, then give up.
	 */
	public enum AUTH_MODE {
		PLAIN, DIGEST, AUTH_END
	}

	public RTSPRequest(Method method, String uri) {
		super(method, uri);
	}

	@Override
	public void handleResponse(RtspClient client, Response response)
			throws NotAuthorizedException, MissingHeaderException {
	}
}
