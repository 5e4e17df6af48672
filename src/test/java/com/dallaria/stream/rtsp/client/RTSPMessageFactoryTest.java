package com.dallaria.stream.rtsp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallaria.stream.net.StreamBuffer;
import com.dallaria.stream.rtsp.IncompleteMessageException;
import com.dallaria.stream.rtsp.InvalidMessageException;
import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.header.Header;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RTSPMessageFactoryTest {
	private final RTSPMessageFactory factory = new RTSPMessageFactory();
	private final StreamBuffer buffer = new StreamBuffer();

	private void add(String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		buffer.addData(b, b.length);
	}

	private void assertIncomplete() throws Exception {
		try {
			factory.incomingMessage(buffer);
			fail("parsed before the message was complete");
		} catch (IncompleteMessageException expected) {
		}
	}

	/** A response split across reads is taken only once its header block, and then its Content-Length body, are in; the next message stays. */
	@Test
	public void splitMessageWaitsForHeadersAndBody() throws Exception {
		add("RTSP/1.0 200 OK\r\nCSeq: 3\r\nContent-Type: application/sdp\r\nConte");
		assertIncomplete();
		add("nt-Length: 10\r\n\r\nv=0\r\n");
		assertIncomplete();
		add("a=x\r\nRTSP/1.0 401 Unauthorized\r\nCSeq: 4\r\n\r\n");

		factory.incomingMessage(buffer);
		Response r = (Response) buffer.getMessage();
		assertEquals(200, r.getStatusCode());
		assertEquals(3, r.getCSeq().getValue());
		assertEquals("v=0\r\na=x\r\n", r.getContent().toString());

		factory.incomingMessage(buffer);
		assertEquals(401, ((Response) buffer.getMessage()).getStatusCode());
		assertEquals(0, buffer.getData().position());
	}

	/** A line that is no RTSP start line, or a header block without CSeq, is discarded and reported; parsing goes on after it. */
	@Test
	public void garbageIsReportedAndDropped() throws Exception {
		add("HELLO WORLD\r\nRTSP/1.0 200 OK\r\nSession: 12\r\n\r\nANNOUNCE rtsp://h/live RTSP/1.0\r\nCSeq: 9\r\n\r\n");
		for (int i = 0; i < 2; i++) {
			try {
				factory.incomingMessage(buffer);
				fail("garbage parsed");
			} catch (InvalidMessageException expected) {
				assertTrue(expected.getCause() != null);
			}
		}
		factory.incomingMessage(buffer);
		Request announce = (Request) buffer.getMessage();
		assertEquals(Request.Method.ANNOUNCE, announce.getMethod());
		assertEquals(9, announce.getCSeq().getValue());
	}

	/** Outgoing requests come as the class that handles their answer, with CSeq first and null headers left out. */
	@Test
	public void outgoingRequests() throws Exception {
		Request setup = factory.outgoingRequest("rtsp://127.0.0.1:5554/live/track0", Request.Method.SETUP, 7,
				new Header("Transport", "RTP/AVP/TCP;unicast;interleaved=0-1"), null, null);
		assertTrue(setup instanceof RTSPSetupRequest);
		assertEquals("SETUP rtsp://127.0.0.1:5554/live/track0 RTSP/1.0\r\nCSeq: 7\r\n"
				+ "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n",
				new String(setup.getBytes(), StandardCharsets.ISO_8859_1));
		assertTrue(factory.outgoingRequest("rtsp://h/live", Request.Method.OPTIONS, 0) instanceof RTSPOptionsRequest);
		assertTrue(factory.outgoingRequest("rtsp://h/live", Request.Method.DESCRIBE, 1) instanceof RTSPDescribeRequest);
	}
}
