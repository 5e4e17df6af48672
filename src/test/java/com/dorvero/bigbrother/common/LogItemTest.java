package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dallaria.utils.MyTimeZoneManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogItemTest {

	@Before
	public void dvrZone() {
		Map<String, String> m = new HashMap<>();
		m.put("tz_idx", "0");
		m.put("tz_name", "KST");
		m.put("count", "1");
		m.put("data0", "2026,KST-09:00:00");
		ITX.mytzman = new MyTimeZoneManager(m);
	}

	@After
	public void reset() {
		ITX.mytzman = null;
		ITX.infoModel = "";
	}

	/** A DVR's entry: 1-based channel, text by type, time in the DVR's zone; a short code maps to no text. */
	@Test
	public void dvrEntries() {
		ITX.infoModel = "ANF_1604";
		LogItem motion = new LogItem(1, 1781913600000L, "15.2.1.SYSTEM");	// 2026-06-20 00:00 UTC
		assertEquals("3", motion.getCh());
		assertEquals("MOTION DETECTION ON : 3", motion.getLogData());
		assertEquals("2026/06/20 09:00:00", motion.getDateTime());
		assertNull(new LogItem(2, 1781913600000L, "15.2").getLogData());
	}

	/** An IPX model's entries go through LogMapperForIPX: the same text, no channel. */
	@Test
	public void ipxEntries() {
		ITX.infoModel = "IPX_2000";
		LogItem loss = new LogItem(1, 1781913600000L, "16.0.0.SYSTEM");
		assertNull(loss.getCh());
		assertEquals("A video-loss is detected on 1", loss.getLogData());
	}
}
