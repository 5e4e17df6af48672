package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dallaria.stream.ITXRTPData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the audio frames the RTSP task puts in its queue (8 kHz G.711 u-law, the channel the
 * audio channel mask selects) through an AudioTrack while playing.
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
	private AudioTrack track;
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
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1600), AudioTrack.MODE_STREAM);
		track.play();
		player = new Thread(new Runnable() {
			public void run() {
				while (playing) {
					try {
						byte[] ulaw = audioQueue.take().getPayload();
						short[] pcm = new short[ulaw.length];
						for (int i = 0; i < ulaw.length; i++)
							pcm[i] = ulawToPcm(ulaw[i]);
						track.write(pcm, 0, pcm.length);
					} catch (InterruptedException e) {
						// paused or stopped
					}
				}
			}
		}, "AudioStreamManager");
		player.start();
	}

	public void pauseAudio() {
		if (!playing)
			return;
		playing = false;
		player.interrupt();
		track.stop();
		track.release();
	}

	public void stopAudio() {
		pauseAudio();
		clearAudioQueue();
	}

	public void clearAudioQueue() {
		audioQueue.clear();
	}

	static short ulawToPcm(byte b) {
		int u = ~b & 0xff;
		int t = ((u & 0x0f) << 3) + 0x84 << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}
}
