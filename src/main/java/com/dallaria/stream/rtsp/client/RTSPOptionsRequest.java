package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.rtsp.MissingHeaderException;
import com.dallaria.stream.rtsp.RTSPRequest;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;

/**
 * OPTIONS. Its answer may announce stream encryption, "Security-Type: SEED_128/video1" (method,
 * then the encrypted streams, separated by '/' or ','), which is passed to the client's
 * setEncryption.
 */
public class RTSPOptionsRequest extends RTSPRequest {

	public RTSPOptionsRequest(String uri) {
		super(Method.OPTIONS, uri);
	}

	@Override
	public void handleResponse(RtspClient client, Response response) {
		if (response.getStatusCode() == 200) {
			try {
				String[] parts = response.getHeader("Security-Type").getRawValue().split("[/,]\\s*");
				String[] ciphers = new String[parts.length - 1];
				System.arraycopy(parts, 1, ciphers, 0, ciphers.length);
				client.setEncryption(parts[0], ciphers);
			} catch (MissingHeaderException noEncryption) {
			}
		}
	}
}
