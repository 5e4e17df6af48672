/*
 * Each test starts a DvrStandIn with fixed credentials on free ports, runs one RTSP tool, and
 * checks the server's request log. rtsp() reduces that log to the method and auth kind of each
 * RTSP request, in order.
 */
package com.dallaria.stream.rtsp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallaria.stream.rtp.RtpPacket;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.dvr.DvrStandIn;

/**
 * The three RTSP tools run from their main against the DVR stand-in on 127.0.0.1; the stand-in's
 * request log shows how far each got.
 */
public class RtspToolsTest {
	private DvrStandIn dvr;
	private String uri;

	@Before
	public void startDvr() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.user = "ADMIN";
		s.password = "secret";
		dvr = new DvrStandIn(s);
		dvr.start();
		// The tools take this URI, the user and the password as their three arguments.
		uri = "rtsp://127.0.0.1:" + dvr.rtspPort() + "/live";
	}

	@After
	public void stopDvr() {
		dvr.stop();
	}

	/** "METHOD auth" of each RTSP request the stand-in received, in order. */
	private List<String> rtsp() {
		List<String> out = new ArrayList<>();
		for (String r : dvr.requests()) {
			if (r.startsWith("RTSP ")) {
				// For an entry such as "RTSP DESCRIBE ... auth=Digest ...", this yields "DESCRIBE
				// Digest".
				out.add(r.split(" ")[1] + " " + r.replaceAll(".* auth=(\\S+).*", "$1"));
			}
		}
		return out;
	}

	@Test
	public void setupAndTeardownWithDigestRetry() throws Throwable {
		SETUPandTEARDOWNTest.main(new String[] { uri, "ADMIN", "secret" });
		// DESCRIBE is sent first without credentials and then repeated with Digest after the 401.
		assertEquals(List.of("OPTIONS none", "DESCRIBE none", "DESCRIBE Digest", "SETUP Digest", "SETUP Digest",
				"TEARDOWN none"), rtsp());
	}

	@Test
	public void wrongPasswordEndsAfterSecond401() throws Throwable {
		// With a wrong password, the Digest retry is refused too, and the tool sends nothing after
		// it.
		SETUPandTEARDOWNTest.main(new String[] { uri, "ADMIN", "wrong" });
		assertEquals(List.of("OPTIONS none", "DESCRIBE none", "DESCRIBE bad"), rtsp());
	}

	@Test
	public void playWritesFramesToFile() throws Throwable {
		Path file = Paths.get("/tmp/rtsp_tmp");
		// Deleted first, so a file left by an earlier run cannot satisfy the size check.
		Files.deleteIfExists(file);
		PLAYTest.main(new String[] { uri, "ADMIN", "secret" });
		// Indexes 5 and 6 come right after the five setup requests seen in the Digest test.
		assertEquals(List.of("PLAY none", "TEARDOWN none"), rtsp().subList(5, 7));
		byte[] frames = Files.readAllBytes(file);
		assertTrue(frames.length > 1000);
		assertEquals(1, frames[3]);	// Annex-B start code 00 00 00 01 of the first frame
	}

	/** PLAYTest reads the VA metadata of an SEI whose payload size is coded 0xFF 0x01 (256). */
	@Test
	public void playReadsVaMetaOfLongSei() throws Throwable {
		// The wrong password ends the session early, so the SEI frame below is fed in by hand.
		PLAYTest play = new PLAYTest(new String[] { uri, "ADMIN", "wrong" });
		play.waitForEnd();
		byte[] frame = new byte[8 + 256];
		frame[3] = 1;
		// In H.264, NAL type 6 is SEI and payload type 5 is user data. The size bytes 0xFF and
		// 0x01 add up to 255 + 1 = 256, which is why the frame is 8 + 256 bytes long.
		frame[4] = 0x06;
		frame[5] = 0x05;
		frame[6] = (byte) 0xFF;
		frame[7] = 0x01;
		play.RTPPacketReceived(null, List.of(new RtpPacket(ByteBuffer.wrap(new byte[12]))), frame, 5, null, 0, null);
		assertNotNull(play.vaMeta);
	}

	@Test
	public void liveThenPauseThenPlayback() throws Throwable {
		PBTest.main(new String[] { uri, "ADMIN", "secret" });
		List<String> plays = new ArrayList<>();
		for (String r : dvr.requests()) {
			if (r.startsWith("RTSP PLAY") || r.startsWith("RTSP PAUSE") || r.startsWith("RTSP TEARDOWN")) {
				// PLAY requests are told apart by their query: Pb_start_time marks playback, and
				// Live_ marks live.
				plays.add(r.split(" ")[1] + (r.contains("Pb_start_time") ? " playback" : r.contains("Live_") ? " live" : ""));
			}
		}
		assertEquals(List.of("PLAY live", "PAUSE", "PLAY playback", "TEARDOWN"), plays);
	}
}
