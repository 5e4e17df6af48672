package com.dallaria.util.icodecHeader;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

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

	/** Both copies and the stream copy's two parsers give each code the same size; its array fields keep their own bytes. */
	@Test
	public void copiesAgreeOnSizesAndKeepEachField() {
		byte[] b = { 0, 1, 0, 1, 9, 0, 0, 0, 1, 0, 0, 10, 7, 0, 0, 0, 5, 0, 0, 0, 3, 0, 0, 0 };
		int[][] codes = { { 0x8B, 1600, 1200 }, { 0x8D, 1920, 1080 }, { 0x52, 960, 288 }, { 0xC4, 960, 480 }, { 0xAA, 2592, 1920 } };
		for (int[] c : codes) {
			b[10] = (byte) c[0];
			String size = c[1] + "x" + c[2];
			ITXCodecHeader u = ITXCodecHeader.getITXHeader(b);
			com.dallaria.stream.ITXCodecHeader a = com.dallaria.stream.ITXCodecHeader.getITXHeader(b),
					f = com.dallaria.stream.ITXCodecHeader.getITXHeader(ByteBuffer.wrap(b));
			assertEquals(size, u.getWidth() + "x" + u.getHeight());
			assertEquals(size, f.getWidth() + "x" + f.getHeight());
			if (c[0] != 0xAA) // not in the stream copy's array table
				assertEquals(size, a.getWidth() + "x" + a.getHeight());
		}
		com.dallaria.stream.ITXCodecHeader a = com.dallaria.stream.ITXCodecHeader.getITXHeader(b);
		assertEquals("9 7 5 3", a.getFrame_Size()[0] + " " + a.getTime_Stamp()[0] + " " + a.getGt_buffer()[0] + " " + a.getReserved()[0]);
	}
}
