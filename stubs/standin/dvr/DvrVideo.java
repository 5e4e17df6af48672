/*
 * Part of the DVR stand-in (see DvrStandIn): the frames it sends. A 352x240 picture drawn per
 * channel (channel colour, channel number, the frame's time and date in the DVR's zone, a
 * live/playback bar and the PTZ position), encoded to Annex-B H.264 with jcodec, behind the
 * 24-byte little-endian ITX codec header; audio frames are G.711 u-law tones.
 */
package standin.dvr;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

class DvrVideo {
	static final int W = 352, H = 240;
	static final int RES_NTSC_CIF = 0x01;		// 352x240 in the ITX header's resolution table
	static final int CODEC_H264 = 0x01, CODEC_ULAW = 0x00;
	static final int FRAME_P = 0x00, FRAME_I = 0x01, FRAME_END = 0x04, FRAME_AUDIO = 0x0a;

	/** 3x5 digits 0-9, then ':', '-' and 'x', three bits a row, top row first. */
	private static final int[] FONT = { 0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf, 0x0410, 0x01c0, 0x0aa8 };
	/** Y, U, V of each channel's background. */
	private static final int[][] COLOURS = { { 81, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 }, { 170, 166, 16 },
			{ 106, 202, 222 }, { 210, 16, 146 }, { 60, 160, 160 }, { 120, 100, 200 } };

	/** One channel's encoder: a P-frame chain from the I-frame it starts with. */
	static class Channel {
		final int ch;
		final H264Encoder encoder = H264Encoder.createH264Encoder();
		final Picture pic = Picture.create(W, H, ColorSpace.YUV420J);
		final ByteBuffer out = ByteBuffer.allocate(W * H * 3);
		int sequence;

		Channel(int ch, int keyInterval) {
			this.ch = ch;
			encoder.setKeyInterval(keyInterval);
			encoder.setMotionSearchRange(0);
		}

		/** ITX header + H.264 of this channel at time ms, as the DVR sends it. */
		byte[] frame(long ms, int zoneMinutes, boolean playback, int speed, int[] ptz, int fps) {
			draw(pic, ch, ms, zoneMinutes, playback, speed, ptz);
			out.clear();
			VideoEncoder.EncodedFrame f = encoder.encodeFrame(pic, out);
			ByteBuffer data = f.getData();
			sequence = f.isKeyFrame() ? 0 : sequence + 1;
			byte[] b = header(ch, CODEC_H264, f.isKeyFrame() ? FRAME_I : FRAME_P, data.remaining(), ms, RES_NTSC_CIF, fps, sequence);
			data.get(b, 24, data.remaining());
			return b;
		}
	}

	/**
	 * The 24-byte ITX codec header, little-endian, followed by room for size bytes: channel,
	 * codec, flags, version, frame size, frame type, sub-second (5 ms steps), resolution, frame
	 * rate, timestamp (epoch s), gt buffer, reserved (low byte: sequence, 0 at each I-frame).
	 */
	static byte[] header(int ch, int codec, int frameType, int size, long ms, int resolution, int fps, int sequence) {
		ByteBuffer b = ByteBuffer.allocate(24 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put((byte) ch).put((byte) codec).put((byte) 0).put((byte) 1).putInt(size);
		b.put((byte) frameType).put((byte) (ms % 1000 / 5)).put((byte) resolution).put((byte) fps);
		b.putInt((int) (ms / 1000)).putInt(0).putInt(sequence & 0xff);
		return b.array();
	}

	/** An audio frame of a channel: 8 kHz u-law, a tone whose pitch tells the channel, ms long. */
	static byte[] audio(int ch, long startMs, int ms) {
		int n = ms * 8;
		byte[] b = header(ch, CODEC_ULAW, FRAME_AUDIO, n, startMs, 0, 0, 0);
		double f = 300 + 100 * ch;
		for (int i = 0; i < n; i++)
			b[24 + i] = ulaw((int) (8000 * Math.sin(2 * Math.PI * f * (startMs * 8 + i) / 8000)));
		return b;
	}

	/** G.711 u-law of a 16-bit sample. */
	static byte ulaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		int m = Math.min(Math.abs(pcm), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (m & mask) == 0 && exp > 0; mask >>= 1) exp--;
		return (byte) ~(sign | exp << 4 | (m >> (exp + 3)) & 0x0f);
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss"), DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	static void draw(Picture pic, int ch, long ms, int zoneMinutes, boolean playback, int speed, int[] ptz) {
		int[] c = COLOURS[ch % COLOURS.length];
		fill(pic, 0, 0, W, H, c[0] / 2 + 20, c[1], c[2]);
		if (ptz != null) {	// a square where the camera points, larger when zoomed
			int size = 6 + 2 * Math.min(ptz[2], 16);
			int x = W / 2 + ptz[0] * (W / 2 - size) / 180 - size / 2, y = H / 2 - 16 - ptz[1] * (H / 2 - 16 - size) / 90 - size / 2;
			fill(pic, x, y, size, size, 210, 16, 146);
		}
		text(pic, Integer.toString(ch + 1), 12, 12, 8, 235);
		java.time.LocalDateTime t = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.ofTotalSeconds(zoneMinutes * 60)).toLocalDateTime();
		text(pic, t.format(TIME), 60, 80, 5, 235);
		text(pic, t.format(DATE), 60, 130, 3, 200);
		// live: a green bar; playback: an orange bar with the speed
		fill(pic, 0, H - 32, W, 32, playback ? 150 : 120, playback ? 40 : 60, playback ? 180 : 60);
		if (playback) text(pic, "x" + speed, 16, H - 26, 4, 16);
	}

	private static void text(Picture pic, String s, int x, int y, int scale, int luma) {
		for (char ch : s.toCharArray()) {
			int i = ch >= '0' && ch <= '9' ? ch - '0' : ch == ':' ? 10 : ch == '-' ? 11 : 12;
			for (int r = 0; r < 5; r++)
				for (int col = 0; col < 3; col++)
					if ((FONT[i] >> (14 - r * 3 - col) & 1) != 0)
						fill(pic, x + col * scale, y + r * scale, scale, scale, luma, 128, 128);
			x += 4 * scale;
		}
	}

	/** Fills a rectangle, clipped to the picture; jcodec keeps samples as value - 128. */
	static void fill(Picture pic, int x, int y, int w, int h, int luma, int u, int v) {
		int x0 = Math.max(0, x), y0 = Math.max(0, y), x1 = Math.min(W, x + w), y1 = Math.min(H, y + h);
		byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
		for (int j = y0; j < y1; j++)
			for (int i = x0; i < x1; i++) {
				py[j * W + i] = (byte) (luma - 128);
				pu[(j / 2) * (W / 2) + i / 2] = (byte) (u - 128);
				pv[(j / 2) * (W / 2) + i / 2] = (byte) (v - 128);
			}
	}
}
