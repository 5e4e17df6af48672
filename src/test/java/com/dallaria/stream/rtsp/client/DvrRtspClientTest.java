package com.dallaria.stream.rtsp.client;

import static org.junit.Assert.assertEquals;

import com.dallaria.stream.net.Transport;
import com.dallaria.stream.net.TransportListener;
import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrRtspClientTest {

	final List<Response> answers = new ArrayList<>();

	DvrRtspClient client() {
		DvrRtspClient client = new DvrRtspClient("ADMIN", "pw", "020000000001");
		client.setTransport(new Transport() {
			public void connect(URI to) {}
			public void disconnect() {}
			public boolean isConnected() { return true; }
			public int receive(byte[] data) { return -1; }
			public void setTransportListener(TransportListener listener) {}
			public void setUserData(Object userData) {}
			public void sendMessage(Message message) {}
			public void setTimeout(int timeout) {}
			public void stopTransport(boolean brun) {}
		});
		client.setClientListener(new RtspClientListener() {
			public void response(RtspClient me, Request request, Response response) { answers.add(response); }
			public void EOFreceived(RtspClient me, String unparsed) {}
			public void requestFailed(RtspClient rtspClient, Request request, Throwable exception) {}
			public void mediaDescriptor(RtspClient rtspClient, String s) {}
			public void generalError(RtspClient rtspClient, Throwable exception) {}
		});
		return client;
	}

	/** An OPTIONS answer announcing SEED on video1 turns on the client's encryption mask, so frames get decrypted. */
	@Test
	public void optionsAnswerSwitchesOnEncryption() throws Throwable {
		DvrRtspClient client = client();
		client.options("rtsp://127.0.0.1:5554/live", new URI("rtsp://127.0.0.1:5554/live"));
		byte[] answer = "RTSP/1.0 200 OK\r\nCSeq: 0\r\nSecurity-Type: SEED_128/video1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		client.dataReceived(client.getTransport(), answer, answer.length);
		assertEquals(0x0100, client.getEncryptionMask());
	}

	/** The connection closed in the middle of an RTP packet: the next connection's answer is read as an answer. */
	@Test
	public void newConnectionDropsTheLastOnesPartPacket() throws Throwable {
		DvrRtspClient client = client();
		client.setInterleaveListener(new DvrRtpClient());
		byte[] part = new byte[100];
		part[0] = '$';
		part[2] = 0x05;	// 1400 bytes announced, 96 came
		client.dataReceived(client.getTransport(), part, part.length);
		client.connected(client.getTransport());
		client.options("rtsp://127.0.0.1:5554/live", new URI("rtsp://127.0.0.1:5554/live"));
		byte[] answer = "RTSP/1.0 200 OK\r\nCSeq: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		client.dataReceived(client.getTransport(), answer, answer.length);
		assertEquals(1, answers.size());
	}
}
