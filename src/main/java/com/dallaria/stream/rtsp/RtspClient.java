/*
 * Declares an RTSP client: the session requests (options, describe, setup, play, pause, record,
 * teardown), sending messages with CSeq numbering, listeners for responses and interleaved data,
 * H.264 parameter sets taken from the SDP, and encryption and authentication settings.
 */
package com.dallaria.stream.rtsp;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.dallaria.stream.net.Transport;
import com.dallaria.stream.rtsp.client.RTSPInterleaveListener;
import com.dallaria.stream.rtsp.header.SessionHeader;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public interface RtspClient {

	void setTransport(Transport transport);

	Transport getTransport();

	void clearBuffer();

	byte[] getSDPsps();

	byte[] getSDPpps();

	void setSDPsps(byte[] sps);

	void setPictureParameterSet(PictureParameterSet parameterSet);

	PictureParameterSet getPictureParameterSet();

	void setSequenceParameterSet(SeqParameterSet parameterSet);

	SeqParameterSet getSequenceParameterSet();

	void setSDPpps(byte[] pps);

	int getEncryptionMask();

	void pause() throws IOException;

	void play() throws IOException;

	void record() throws IOException;

	void setSession(SessionHeader session);

	void setIgnoreFlag(boolean ignoreFlag);

	void setup(URI uri, int localPort) throws IOException;

	void setup(URI uri, int localPort, String resource) throws IOException;

	void setup(URI uri, String resource) throws IOException;


	void options(String uri, URI endpoint) throws URISyntaxException,
			IOException;

	void describe(URI uri) throws IOException;

	void send(Message msg) throws IOException, MissingHeaderException;

	void teardown();

	RtspClientListener getClientListener();

	void setClientListener(RtspClientListener aClientListener);

	URI getURI();

	/**
	 * DvrRtspClient passes each result as the cseq of the request it builds.
	 */
	int nextCSeq();

	RTSPInterleaveListener getInterleaveListener();

	void setInterleaveListener(RTSPInterleaveListener il);

	/**
	 * DvrRtspClient maps cipher names containing video1, video2 or audio to bits 0x0100, 0x0200
	 * and 0x0400.
	 */
	void setEncryption(String method, String[] ciphers);

	void setAuthMode(RTSPRequest.AUTH_MODE authMode);

	void setNextAuthMode();

	RTSPRequest.AUTH_MODE getAuthMode();

	MessageFactory getMessageFactory();


}
