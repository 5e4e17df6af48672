package com.dallaria.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallaria.util.icodecHeader.ITXCodecHeader;

import org.junit.Test;

public class SyncManagerTest {

	/** I-frames only, forward at speed 1: the wait is the gap to the frame before, the first one too. */
	@Test
	public void iFrameOnlyWaitIsGapToFrameBefore() {
		byte[] b = new byte[ITXCodecHeader.LENGTH];
		b[11] = 10;
		b[12] = 0x40; b[13] = (byte) 0xD5; b[14] = 0x34; b[15] = 0x69;	// 1765070144 s
		SyncManager m = new SyncManager();
		m.getDelayTime(ITXCodecHeader.getITXHeader(b), 1, true);
		b[12]++;
		assertEquals(1000, m.getDelayTime(ITXCodecHeader.getITXHeader(b), 1, true));
	}

	/** Frames 1 s apart, timed at once: the third waits till the second has been shown 1 s, both copies. */
	@Test
	public void waitCountsFromWhenFrameBeforeIsShown() {
		SyncManager m = new SyncManager();
		com.dallaria.videoview.SyncManager v = new com.dallaria.videoview.SyncManager();
		for (int s = 0; s < 2; s++) {
			m.getSyncTime(s * 1000L);
			v.getSyncTime(s, (byte) 0);
		}
		assertTrue(m.getSyncTime(2000L) > 1000);
		assertTrue(v.getSyncTime(2, (byte) 0) > 1000);
	}
}
