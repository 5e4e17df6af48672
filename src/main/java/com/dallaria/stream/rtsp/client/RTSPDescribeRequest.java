/*
 * Passes a successful DESCRIBE answer's body text to the client listener. Any other status, a
 * missing body or a missing listener leaves the response unhandled.
 */
package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;

/**
 * DESCRIBE. A 200 answer's body, the SDP, goes to the client listener's mediaDescriptor.
 */
public class RTSPDescribeRequest extends RTSPRequest {

	public RTSPDescribeRequest(String uri) {
		super(Method.DESCRIBE, uri);
	}

	@Override
	public void handleResponse(RtspClient client, Response response) {
		if (response.getStatusCode() == 200 && response.getContent() != null && client.getClientListener() != null) {
			client.getClientListener().mediaDescriptor(client, response.getContent().toString());
		}
	}
}
