/*
 * Attempts a live RTSP session: run builds a DvrRtspClient over PlainTCP, registers this object
 * for both RTSP and RTP events, and calls describe on a fixed URI. Events from the client come
 * back through the listener methods implemented here, which share no state with run.
 */
package com.dallaria.stream;

import com.dallaria.stream.net.PlainTCP;
import com.dallaria.stream.rtp.RtpClient;
import com.dallaria.stream.rtp.RtpClientListener;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;
import com.dallaria.stream.rtsp.client.DvrRtspClient;
import com.dallaria.util.ITX_SEED;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LiveReceiverNew implements RtpClientListener,RtspClientListener {
	
	/**
	 * Parsed with new URI on each run; a malformed value ends in URISyntaxException, which is
	 * printed and not rethrown.
	 */
	private static final String TARGET_URI = "rtsp://192.168.120.205:5554/live";
	private int port;
	private List< String > resourceList ;

	public void run(){
		DvrRtspClient client = new DvrRtspClient();
		
		// Transport and listener are set before describe, so the call is made with both in place.
		client.setTransport(new PlainTCP());
		client.setClientListener(this);
		try {
			// An IOException or URISyntaxException here is only printed, and run carries on to
			// reset its fields.
			client.describe(new URI(TARGET_URI));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// A new synchronized wrapper replaces any earlier list on each run; single calls lock it,
		// but iteration needs a manual lock on the list.
		resourceList = Collections.synchronizedList(new LinkedList< String >());
		port = 0;
		
	}

	@Override
	public void generalError(RtspClient client, Throwable error) {
	}

	@Override
	public void mediaDescriptor(RtspClient client, String descriptor) {
	}

	@Override
	public void requestFailed(RtspClient client, Request request, Throwable error) {
	}

	@Override
	public void response(RtspClient client, Request request, Response response) {
	}

	@Override
	public void generalError(RtpClient client, Throwable error) {
		
	}

	@Override
	public void RTPPacketReceived(RtpClient client, List<RtpPacket> rtps, byte[] rtpFrame, int idrType, Object extra,
			int encryptionMask, ITX_SEED itx_seed) {
	}

	@Override
	public void RTPExtensionReceived(RtpClient client, byte[] extension_header) {
		
	}

	@Override
	public void EOFreceived(RtspClient client, String msg) {
		
	}
}
