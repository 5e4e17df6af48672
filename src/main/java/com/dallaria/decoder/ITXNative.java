package com.dallaria.decoder;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The decoder's native library (not in the tree), written in Java: the same static calls, handing on
 * to jcodec's H.264 decoder, one decoder per index (the channel id). Codec types 1 and 2 are H.264;
 * other types have no decoder and give no picture. Results: >0 a picture was drawn, 0 none, <0 wait
 * for the next I-frame (frame type 1).
 */
public class ITXNative {

	static final Logger logger = LoggerFactory.getLogger(ITXNative.class);

	static class Channel {
		final H264Decoder decoder = new H264Decoder();
		byte[][] buffer;
		Picture picture;
		boolean waitIFrame = true;
	}

	private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

	public static int itxDecodeInit2(byte codecType, int index) {
		if (codecType == 1 || codecType == 2) {
			channels.put(index, new Channel());
		} else {
			channels.remove(index);
		}
		return index;
	}

	public static int itxDecodeDelete2(int index) {
		channels.remove(index);
		return 0;
	}

	public static int itxDecodeToBitmap(Bitmap bitmap, byte[] payload, int width, int height,
			byte frameType, byte codecType, int index, boolean colorConvert) {
		Channel c = channels.get(index);
		int result = decode(c, payload, frameType);
		if (result <= 0 || !colorConvert) {
			return Math.min(result, 0);
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		bitmap.setPixels(toArgb(c.picture, w, h), 0, w, 0, 0, w, h);
		return 1;
	}

	/** Writes the picture as YUV420 planes (Y, then U, then V) of width x height into buffer. */
	public static int itxDecodeToByteBuffer(ByteBuffer buffer, byte[] payload, int width, int height,
			byte frameType, byte codecType, int index) {
		Channel c = channels.get(index);
		int result = decode(c, payload, frameType);
		if (result <= 0) {
			return result;
		}
		Picture p = c.picture;
		buffer.clear();
		for (int plane = 0; plane < 3; plane++) {
			int s = plane == 0 ? 0 : 1, w = width >> s, h = height >> s;
			int pw = p.getCroppedWidth() >> s, ph = p.getCroppedHeight() >> s, stride = p.getPlaneWidth(plane);
			byte[] d = p.getPlaneData(plane);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					buffer.put((byte) (d[(y * ph / h) * stride + x * pw / w] + 128));
				}
			}
		}
		buffer.rewind();
		return 1;
	}

	/** Older calls (ITXDecoder): H.264 only; first == 1 starts the index's decoder afresh. */
	public static int itxDecodeInit() {
		int index = 0;
		while (channels.containsKey(index)) {
			index++;
		}
		return itxDecodeInit2((byte) 1, index);
	}

	/** Returns the picture as width x height pixels of bpp bytes each (3: R, G, B), or null for none. */
	public static byte[] itxDecode(byte[] payload, int width, int height, byte frameType, int index,
			int first, int bpp) {
		if (first == 1) {
			itxDecodeInit2((byte) 1, index);
		}
		Channel c = channels.get(index);
		if (decode(c, payload, frameType) <= 0) {
			return null;
		}
		int[] argb = toArgb(c.picture, width, height);
		byte[] out = new byte[argb.length * bpp];
		for (int i = 0; i < argb.length; i++) {
			for (int b = 0; b < bpp; b++) {
				out[i * bpp + b] = (byte) (argb[i] >> (8 * (bpp - 1 - b)));
			}
		}
		return out;
	}

	public static int itxDecode2(Bitmap bitmap, byte[] payload, int width, int height, byte frameType,
			int index, int first, int bpp) {
		if (first == 1) {
			itxDecodeInit2((byte) 1, index);
		}
		return itxDecodeToBitmap(bitmap, payload, width, height, frameType, (byte) 1, index, true);
	}

	/** No decoder: 0. A P-frame before an I-frame, or a frame that fails: -1 until the next I-frame. */
	private static int decode(Channel c, byte[] payload, byte frameType) {
		if (c == null) {
			return 0;
		}
		if (frameType != 1 && c.waitIFrame) {
			return -1;
		}
		c.picture = null;
		try {
			ByteBuffer data = ByteBuffer.wrap(payload);
			List<ByteBuffer> sps = H264Utils.getRawSPS(data.duplicate());
			if (!sps.isEmpty()) {
				// the last SPS is the one in force; the buffer must hold its picture
				SeqParameterSet s = H264Utils.readSPS(sps.get(sps.size() - 1));
				int w = (s.picWidthInMbsMinus1 + 1) * 16, h = SeqParameterSet.getPicHeightInMbs(s) * 16;
				if (c.buffer == null || c.buffer[0].length < w * h) {
					c.buffer = Picture.create(w, h, ColorSpace.YUV420J).getData();
				}
			}
			if (c.buffer != null) {
				c.picture = c.decoder.decodeFrame(data, c.buffer);
			}
		} catch (RuntimeException e) {
			logger.warn("decode failed: {}", e.toString());
		}
		c.waitIFrame = c.picture == null;
		return c.picture == null ? -1 : 1;
	}

	/** The picture as ARGB ints, scaled to width x height. */
	static int[] toArgb(Picture yuv, int width, int height) {
		Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
		byte[] d = rgb.getPlaneData(0);
		int pw = yuv.getCroppedWidth(), ph = yuv.getCroppedHeight(), stride = yuv.getWidth();
		int[] argb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = ((y * ph / height) * stride + x * pw / width) * 3;
				argb[y * width + x] = 0xFF000000 | (d[i] + 128) << 16 | (d[i + 1] + 128) << 8 | (d[i + 2] + 128);
			}
		}
		return argb;
	}
}
