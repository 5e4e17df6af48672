package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.rtsp.MissingHeaderException;
import com.dallaria.stream.rtsp.NotAuthorizedException;
import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.header.SessionHeader;

/**
 * SETUP of one track. A 200 answer's Session becomes the client's session; a 401 when the client
 * has no user and password to answer with cannot be retried.
 */
public class RTSPSetupRequest extends RTSPRequest {
	private String userName;
	private String password;

	public RTSPSetupRequest(String uri) {
		super(Method.SETUP, uri);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void handleResponse(RtspClient client, Response response)
			throws NotAuthorizedException, MissingHeaderException {
		if (response.getStatusCode() == 200) {
			client.setSession(new SessionHeader(response.getHeader(SessionHeader.NAME).getRawValue()));
		} else if (response.getStatusCode() == 401 && (userName == null || password == null)) {
			throw new NotAuthorizedException("SETUP needs a user and password");
		}
	}
}
