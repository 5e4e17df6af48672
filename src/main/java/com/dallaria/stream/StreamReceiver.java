package com.dallaria.stream;

/**
 * A receiver of a DVR's stream: the host and RTSP port it is taken from.
 */
public class StreamReceiver {
	protected final String host;
	protected final int port;

	public StreamReceiver(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
