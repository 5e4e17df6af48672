/*
 * Calls the native decoder directly with small solid-colour H.264 frames from jcodec, then checks
 * the returned value and the bitmap pixels. Each channel number needs itxDecodeInit2 before
 * decoding. A P-frame without a reference or a broken frame returns a negative value, and a drawn
 * picture returns a positive one. Zero comes back when drawing is turned off, after the channel is
 * deleted, or for a codec other than H.264.
 */
package com.dallaria.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITXNativeTest {

	/**
	 * Frame-type and codec values passed to the native calls.
	 */
	static final byte I = 1, P = 0, H264 = 1;

	/** One frame of a solid colour (full-range Y, U, V) from the encoder, which starts with an I-frame. */
	static byte[] frame(H264Encoder enc, int y, int u, int v) {
		return frame(enc, 160, 96, y, u, v);
	}

	static byte[] frame(H264Encoder enc, int width, int height, int y, int u, int v) {
		Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
		int[] yuv = { y, u, v };
		for (int p = 0; p < 3; p++) {
			// Samples are stored shifted down by 128 as signed bytes; filling whole planes gives
			// one flat colour.
			Arrays.fill(pic.getPlaneData(p), (byte) (yuv[p] - 128));
		}
		// Two bytes per pixel is the space handed to the encoder; the encoded bytes are then
		// copied out of the returned buffer.
		ByteBuffer out = enc.encodeFrame(pic, ByteBuffer.allocate(width * height * 2)).getData();
		byte[] b = new byte[out.remaining()];
		out.get(b);
		return b;
	}

	static int decode(Bitmap bm, byte[] frame, byte type, int ch) {
		// The final true asks for the picture to be drawn into bm; with false the call returns 0.
		return ITXNative.itxDecodeToBitmap(bm, frame, 160, 96, type, H264, ch, true);
	}

	@Test
	public void iFrameFirstThenWaitForNextIFrameAfterLostReference() {
		H264Encoder enc = H264Encoder.createH264Encoder();
		byte[] i0 = frame(enc, 76, 85, 255), p1 = frame(enc, 76, 85, 255), p2 = frame(enc, 150, 44, 21);
		Bitmap bm = Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
		ITXNative.itxDecodeInit2(H264, 0);

		// The encoder's second frame is a P-frame, and before any I-frame it has no reference, so
		// decoding fails.
		assertTrue(decode(bm, p1, P, 0) < 0);
		assertTrue(decode(bm, i0, I, 0) > 0);
		assertTrue(Color.red(bm.getPixel(80, 48)) > 200 && Color.green(bm.getPixel(80, 48)) < 60);
		assertEquals(0, ITXNative.itxDecodeToBitmap(bm, p1, 160, 96, P, H264, 0, false));
		assertTrue(decode(bm, p2, P, 0) > 0);
		assertTrue(Color.green(bm.getPixel(80, 48)) > 200);

		// a broken frame loses the reference: P-frames wait for the next I-frame
		assertTrue(decode(bm, new byte[] { 0, 0, 0, 1, 0x65, 1, 2, 3 }, I, 0) < 0);
		assertTrue(decode(bm, p1, P, 0) < 0);
		assertTrue(decode(bm, i0, I, 0) > 0);
		assertTrue(Color.red(bm.getPixel(80, 48)) > 200);
	}

	@Test
	public void channelsKeptApartAndOtherCodecGivesNoPicture() {
		H264Encoder red = H264Encoder.createH264Encoder(), blue = H264Encoder.createH264Encoder();
		byte[] r0 = frame(red, 76, 85, 255), r1 = frame(red, 76, 85, 255), b0 = frame(blue, 29, 255, 107);
		Bitmap bm0 = Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
		Bitmap bm1 = Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
		ITXNative.itxDecodeInit2(H264, 3);
		ITXNative.itxDecodeInit2(H264, 4);

		assertTrue(decode(bm0, r0, I, 3) > 0);
		assertTrue(decode(bm1, b0, I, 4) > 0);
		// channel 3's P-frame follows its own I-frame, not channel 4's
		assertTrue(decode(bm0, r1, P, 3) > 0);
		assertTrue(Color.red(bm0.getPixel(5, 5)) > 200 && Color.blue(bm0.getPixel(5, 5)) < 60);
		assertTrue(Color.blue(bm1.getPixel(5, 5)) > 200 && Color.red(bm1.getPixel(5, 5)) < 60);

		ITXNative.itxDecodeDelete2(4);
		// After delete the channel no longer decodes, not even an I-frame.
		assertTrue(decode(bm1, b0, I, 4) == 0);
		ITXNative.itxDecodeInit2((byte) 0, 3);
		assertEquals(0, ITXNative.itxDecodeToBitmap(bm0, r0, 160, 96, I, (byte) 0, 3, true));
	}
}
