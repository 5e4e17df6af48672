package com.dallaria.stream.rtsp.header;

/**
 * "Transport: RTP/AVP/TCP;unicast;interleaved=0-1": the RTP profile over the lower transport,
 * followed by the given parameters.
 */
public class TransportHeader extends Header {
	public static final String NAME = "Transport";

	public enum LowerTransport {
		TCP, UDP
	}

	public TransportHeader(LowerTransport transport, String... parameters) {
		super(NAME, "RTP/AVP/" + transport + (parameters.length > 0 ? ";" + String.join(";", parameters) : ""));
	}
}
