/*
 * Runs ITXDecoder2 on its own decode thread with H.264 frames encoded by jcodec, feeding them one
 * at a time through its input queue. The player listener releases a semaphore for each processed
 * frame. feed waits on that semaphore before polling the output queue, so the tests can see frame
 * by frame whether a picture came out. The tests rely on one listener call per fed frame, whether
 * or not it produced a picture.
 */
package com.dallaria.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dallaria.stream.ITXRTPData;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jcodec.codecs.h264.H264Encoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITXDecoder2Test {

	ITXDecoder2 decoder = new ITXDecoder2(16);
	/**
	 * Starts with zero permits, so each feed waits for exactly one listener callback.
	 */
	Semaphore frameDone = new Semaphore(0);

	/** Feeds one ITX frame (NTSC CIF, H.264) and answers the picture that came out, or null for none. */
	BitmapData feed(int ch, int frameType, int seq, byte[] payload) throws Exception {
		byte[] h = new byte[ITXCodecHeader.LENGTH];
		// Channel, codec, frame type (1 for an I-frame, 0 for a P-frame in these tests),
		// resolution and sequence number are written into fixed header bytes.
		h[0] = (byte) ch;
		h[1] = ITXCodecHeader.NF_CODEC_TYPE_H264;
		h[8] = (byte) frameType;
		h[10] = ITXCodecHeader.NF_RES_NTSC_CIF;
		h[11] = 32;
		h[20] = (byte) seq;
		ITXRTPData item = new ITXRTPData();
		item.setHeader(ITXCodecHeader.getITXHeader(h));
		item.setPayload(payload);
		decoder.getInput_queue().put(item);
		// Fails the test after ten seconds instead of hanging if the decoder stops calling back.
		assertTrue(frameDone.tryAcquire(10, TimeUnit.SECONDS));
		return decoder.getOutput_queue_bmdata().poll();
	}

	static byte[] red(H264Encoder enc) {
		// 352x240 matches the NTSC CIF resolution set in the header; the pixel checks read this
		// colour as red.
		return ITXNativeTest.frame(enc, 352, 240, 76, 85, 255);
	}

	@Test
	public void lostFrameWaitsForNextIFrameOnItsChannelOnly() throws Exception {
		decoder.useDefaultQueue(false);
		decoder.setPlayerListener((type, a1, a2, data) -> frameDone.release());
		decoder.startDecode();
		H264Encoder ch0 = H264Encoder.createH264Encoder(), ch1 = H264Encoder.createH264Encoder();
		byte[] i0 = red(ch0), p1 = red(ch0), p2 = red(ch0), p3 = red(ch0);
		byte[] blue0 = ITXNativeTest.frame(ch1, 352, 240, 29, 255, 107), blue1 = ITXNativeTest.frame(ch1, 352, 240, 29, 255, 107);
		try {
			// A P-frame on a channel that has seen no I-frame yields no picture.
			assertNull(feed(0, 0, 1, p1)); // no I-frame yet
			BitmapData out = feed(0, 1, 0, i0);
			assertTrue(out.isToDraw());
			assertEquals(352, out.getBitmap().getWidth());
			assertTrue(Color.red(out.getBitmap().getPixel(176, 120)) > 200);
			assertTrue(feed(0, 0, 1, p1).isToDraw());
			// frame 2 is lost: channel 0 shows nothing until its next I-frame, channel 1 goes on
			assertNull(feed(0, 0, 3, p3));
			out = feed(1, 1, 0, blue0);
			assertTrue(out.isToDraw() && out.getItxHeader().getChannelId() == 1);
			assertTrue(Color.blue(out.getBitmap().getPixel(176, 120)) > 200);
			assertNull(feed(0, 0, 4, p2));
			assertTrue(feed(1, 0, 1, blue1).isToDraw());
			H264Encoder next = H264Encoder.createH264Encoder();
			// A fresh encoder starts with an I-frame, which restarts channel 0 at sequence 0 and
			// lets sequence 1 draw again.
			assertTrue(feed(0, 1, 0, red(next)).isToDraw());
			assertTrue(feed(0, 0, 1, red(next)).isToDraw());
		} finally {
			decoder.stopDecode();
		}
	}

	/** YUV output: the frame's planes land in the buffer the caller gave. */
	@Test
	public void yuvOutputFillsCallersBuffer() throws Exception {
		ByteBuffer yuv = ByteBuffer.allocateDirect(352 * 240 * 3 / 2);
		decoder.useDefaultQueue(false);
		// With RGB conversion off, the decoder writes YUV planes into the given direct buffer of
		// 352*240*3/2 bytes, Y plane first.
		decoder.setYUVtoRGB(false);
		decoder.setByteBuffer(yuv);
		decoder.setPlayerListener((type, a1, a2, data) -> frameDone.release());
		decoder.startDecode();
		try {
			assertTrue(feed(0, 1, 0, red(H264Encoder.createH264Encoder())).isToDraw());
			// Offset 176 + 120*352 is the Y sample of the centre pixel; the delta of 8 allows for
			// encoding loss.
			assertEquals(76, yuv.get(176 + 120 * 352) & 0xff, 8); // red's Y
		} finally {
			decoder.stopDecode();
		}
	}
}
