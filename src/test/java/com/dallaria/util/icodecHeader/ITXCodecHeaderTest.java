package com.dallaria.util.icodecHeader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ITXCodecHeaderTest {

	/** The 24-byte codec header before each frame: little-endian size and time, unsigned codes, size from the resolution. */
	@Test
	public void readsLittleEndianHeader() {
		byte[] b = { 3, 1, 0x05, 1, 0x45, 0x23, 0x01, 0, 1, (byte) 0xC8, 0x04, 30,
				(byte) 0x80, 0x1E, (byte) 0xD9, 0x69, 0, 0, 0, 0, 0x10, 0, 0, 0 };
		ITXCodecHeader h = ITXCodecHeader.getITXHeader(b);
		assertEquals(3, h.getChannelId());
		assertEquals(0x012345, h.getFrameSize());
		assertEquals(200, h.getSubSec());
		assertEquals(704, h.getWidth());
		assertEquals(480, h.getHeight());
		assertEquals(0x69D91E80L, h.getTimeStamp());
		assertEquals(0x10, h.getReserved());
	}
}
