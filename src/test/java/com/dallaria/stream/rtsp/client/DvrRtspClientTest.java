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

import org.junit.Test;

public class DvrRtspClientTest {

	/** An OPTIONS answer announcing SEED on video1 turns on the client's encryption mask, so frames get decrypted. */
	@Test
	public void optionsAnswerSwitchesOnEncryption() throws Throwable {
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
			public void response(RtspClient me, Request request, Response response) {}
			public void EOFreceived(RtspClient me, String unparsed) {}
			public void requestFailed(RtspClient rtspClient, Request request, Throwable exception) {}
			public void mediaDescriptor(RtspClient rtspClient, String s) {}
			public void generalError(RtspClient rtspClient, Throwable exception) {}
		});
		client.options("rtsp://127.0.0.1:5554/live", new URI("rtsp://127.0.0.1:5554/live"));
		byte[] answer = "RTSP/1.0 200 OK\r\nCSeq: 0\r\nSecurity-Type: SEED_128/video1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		client.dataReceived(client.getTransport(), answer, answer.length);
		assertEquals(0x0100, client.getEncryptionMask());
	}
}
