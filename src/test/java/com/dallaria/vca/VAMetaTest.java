package com.dallaria.vca;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class VAMetaTest {

	/** A junk chunk's body is skipped by its size, so the count chunk after it reads right. */
	@Test
	public void chunkAfterJunkReadsRight() {
		ByteBuffer b = ByteBuffer.allocate(24 + 12 + 16).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0).putInt(1).putInt(b.capacity()).put((byte) 0).put((byte) 0).put((byte) 2).put((byte) 10);
		b.putLong(0);
		b.putInt(4).putShort((short) 0).putShort((short) 0).putInt(-1);	// junk, 4 bytes
		b.putInt(8).putShort((short) 2).putShort((short) 0).putShort((short) 7).putShort((short) 0).putInt(42);
		VAMeta m = new VAMeta(b.array());
		assertEquals(42, ((VAMeta.ChkBodyCNT) m.chb[1]).value);
	}
}
