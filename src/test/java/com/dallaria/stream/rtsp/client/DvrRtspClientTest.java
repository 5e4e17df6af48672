package com.dallaria.stream.rtsp.client;

import static org.junit.Assert.assertEquals;

import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.stream.net.Transport;
import com.dallaria.stream.net.TransportListener;
import com.dallaria.stream.rtp.RtpClient;
import com.dallaria.stream.rtp.RtpClientListener;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.stream.rtsp.Message;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;
import com.dallaria.stream.rtsp.RtspClientListener;
import com.dallaria.util.ByteUtils;
import com.dallaria.util.ITX_SEED;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrRtspClientTest {

	final List<Response> answers = new ArrayList<>();
	final List<Message> sent = new ArrayList<>();

	DvrRtspClient client() {
		DvrRtspClient client = new DvrRtspClient("ADMIN", "pw", "020000000001");
		client.setTransport(new Transport() {
			public void connect(URI to) {}
			public void disconnect() {}
			public boolean isConnected() { return true; }
			public int receive(byte[] data) { return -1; }
			public void setTransportListener(TransportListener listener) {}
			public void setUserData(Object userData) {}
			public void sendMessage(Message message) { sent.add(message); }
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

	/** The connection closed in the middle of an RTP packet: the next connection's answer is read as an answer. A fresh client connects quietly too. */
	@Test
	public void newConnectionDropsTheLastOnesPartPacket() throws Throwable {
		DvrRtspClient client = client();
		client.connected(client.getTransport());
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

	/** SETUP with a local port asks for that port as the client's. */
	@Test
	public void setupNamesTheLocalPortAsClientPort() throws Throwable {
		client().setup(new URI("rtsp://127.0.0.1:5554/live"), 5000, "track0");
		assertEquals("RTP/AVP/TCP;unicast;client_port=5000-5001", sent.get(0).getHeader("Transport").getRawValue());
	}

	/** A 401 whose challenge has no nonce (Basic) reaches the listener, and the answer after it too. */
	@Test
	public void challengeWithoutNonceIsHandedOn() throws Throwable {
		DvrRtspClient client = client();
		client.describe(new URI("rtsp://127.0.0.1:5554/live"));
		client.options("rtsp://127.0.0.1:5554/live", new URI("rtsp://127.0.0.1:5554/live"));
		byte[] answer = ("RTSP/1.0 401 Unauthorized\r\nCSeq: 0\r\nWWW-Authenticate: Basic realm=\"x\"\r\n\r\n"
				+ "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		client.dataReceived(client.getTransport(), answer, answer.length);
		assertEquals(2, answers.size());
	}

	/** Interleaved RTP packet: cc CSRC words, then the payload bytes. */
	static byte[] rtp(int sn, boolean marker, int cc, int... payload) {
		byte[] p = new byte[16 + 4 * cc + payload.length];
		p[0] = '$';
		p[3] = (byte) (p.length - 4);
		p[4] = (byte) (0x80 | cc);
		p[5] = (byte) ((marker ? 0x80 : 0) | 96);
		p[7] = (byte) sn;
		for (int i = 0; i < payload.length; i++) {
			p[16 + 4 * cc + i] = (byte) payload[i];
		}
		return p;
	}

	/** The plain RTP client's frames: the SPS whole before an FU-A IDR with its NAL header in place, and a slice sent whole (from a mixer, with a CSRC). */
	@Test
	public void plainRtpClientBuildsAnnexBFrames() throws Throwable {
		List<String> frames = new ArrayList<>();
		ItxRtpClient rtp = new ItxRtpClient();
		rtp.setClientListener(new RtpClientListener() {
			public void RTPPacketReceived(RtpClient cl, List<RtpPacket> h, byte[] frame, int type, Object c, int chan, ITX_SEED seed) {
				frames.add(type + ":" + ByteUtils.toHexString(frame));
			}
			public void RTPExtensionReceived(RtpClient cl, byte[] payload) {}
			public void generalError(RtpClient client, Throwable th) {}
		});
		StreamBuffer in = new StreamBuffer();
		for (byte[] p : new byte[][] { rtp(1, false, 0, 0x67, 0x42, 0x1e), rtp(2, false, 0, 0x7c, 0x85, 0xaa),
				rtp(3, true, 0, 0x7c, 0x45, 0xbb), rtp(4, true, 1, 0x41, 0x9a) }) {
			in.addData(p, p.length);
			rtp.interleavedPacketReceived(in);
		}
		assertEquals(List.of("5:0000000167421e0000000165aabb", "1:00000001419a"), frames);
	}
}
