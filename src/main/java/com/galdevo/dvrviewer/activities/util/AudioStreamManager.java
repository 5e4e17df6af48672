package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dallaria.stream.ITXRTPData;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the audio frames the RTSP task puts in its queue (8 kHz G.711, u-law or a-law as the ITX
 * header names it, the channel the audio channel mask selects) as 16-bit PCM through an AudioTrack while playing.
 */
public class AudioStreamManager {

	private static AudioStreamManager instance = null;
	public static AudioStreamManager getAudioStreamManager() {
		if (instance == null) {
			instance = new AudioStreamManager();
		}
		return instance;
	}

	private final BlockingQueue<ITXRTPData> audioQueue = new LinkedBlockingQueue<ITXRTPData>(50);
	private Thread player;
	private volatile boolean playing = false;

	public void init(Context context) {
		clearAudioQueue();
	}

	public BlockingQueue<ITXRTPData> getAudioQueue() {
		return audioQueue;
	}

	public boolean getAudioPlaying() {
		return playing;
	}

	public void playAudio() {
		if (playing)
			return;
		playing = true;
		int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1600), AudioTrack.MODE_STREAM);
		track.play();
		player = new Thread(new Runnable() {
			public void run() {
				while (playing) {
					try {
						ITXRTPData data = audioQueue.take();
						byte[] pcm = decode(data.getHeader().getCodecType(), data.getPayload());
						if (pcm != null && playing)
							track.write(pcm, 0, pcm.length);
					} catch (InterruptedException e) {
						// paused or stopped
					}
				}
				track.stop();
				track.release();
			}
		}, "AudioStreamManager");
		player.start();
	}

	public void pauseAudio() {
		if (!playing)
			return;
		playing = false;
		player.interrupt();
	}

	public void stopAudio() {
		pauseAudio();
		clearAudioQueue();
	}

	public void clearAudioQueue() {
		audioQueue.clear();
	}

	/** 16-bit little-endian PCM of a G.711 u-law (codec 0x00) or a-law (0x01) payload; null for other codecs (G.723). */
	static byte[] decode(int codec, byte[] g711) {
		if (codec != ITXCodecHeader.NF_CODEC_TYPE_URAW && codec != ITXCodecHeader.NF_CODEC_TYPE_ARAW)
			return null;
		byte[] pcm = new byte[g711.length * 2];
		for (int i = 0; i < g711.length; i++) {
			int v = codec == ITXCodecHeader.NF_CODEC_TYPE_URAW ? ulawToPcm(g711[i]) : alawToPcm(g711[i]);
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	static short ulawToPcm(byte b) {
		int u = ~b & 0xff;
		int t = ((u & 0x0f) << 3) + 0x84 << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	static short alawToPcm(byte b) {
		int a = (b ^ 0x55) & 0xff, seg = (a & 0x70) >> 4;
		int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
		if (seg > 1)
			t <<= seg - 1;
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}
