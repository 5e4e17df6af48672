package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.galdevo.dvrviewer.activities.LiveViewActivityTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.AudioStreamManager;
import com.galdevo.dvrviewer.activities.util.JoystickView;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.PTZHelpDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrStandIn;

/** PTZ and audio on the live view of the DVR stand-in (an IPX model, so the focus buttons show). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewPtzAudioTest {

	DvrStandIn dvr;
	ActivityController<LiveViewActivity> live;

	@After
	public void stop() {
		if (live != null)
			live.pause().stop().destroy();
		dvr.stop();
	}

	/** Starts the stand-in and opens its live view as the given account, once the first picture is drawn. */
	LiveViewActivity live(String user, String pw) throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.model = "IPX_0804";
		s.swver = "3901.0.0.57";	// a firmware the live view gives continuous PTZ (the joystick)
		s.accounts.put("guest", new String[] { "guest", "USER" });
		dvr = new DvrStandIn(s);
		dvr.start();
		Connection c = new Connection(1, "dvr", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), user, pw, 1, false, "", -1, "m");
		LiveViewActivityTest.connectStack();
		live = Robolectric.buildActivity(LiveViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class).putExtra("conn", c)).setup();
		LiveViewActivity a = live.get();
		((VideoPlayView) a.findViewById(R.id.itxsurfaceview)).surfaceCreated(new LiveViewActivityTest.Screen());
		// a picture, not only a redraw of the empty screen (that hides the progress bar too): the stream plays
		assertTrue(waitFor(() -> !a.progressbar.isShown() && a.mVideoView.getDrawer().videoPlaying[0] == 1, 20000));
		return a;
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 0, 0);
		touch(v, MotionEvent.ACTION_UP, 0, 0);
	}

	/** Taps a step button and waits for the stand-in's answer; returns the position then. */
	int[] step(LiveViewActivity a, int id, int index, int expected) {
		tap(a.findViewById(id));
		assertTrue(waitFor(() -> dvr.ptz(0)[index] == expected && a.ptzResponseFlag, 10000));
		return dvr.ptz(0);
	}

	/** Holds a continuous control (down, moves, up after a second); the stand-in's values move while held and stay after. */
	void hold(View v, boolean up, int... index) throws InterruptedException {
		int[] before = dvr.ptz(0);
		touch(v, MotionEvent.ACTION_DOWN, 90, 10);
		touch(v, MotionEvent.ACTION_MOVE, 90, 10);
		assertTrue(waitFor(() -> {
			if (!(v instanceof JoystickView))	// a finger held on a button moves on: the command goes again each 0.5 s
				touch(v, MotionEvent.ACTION_MOVE, 90, 10);	// (the joystick repeats by itself)
			return dvr.ptz(0)[5] != 0 && Arrays.stream(index).allMatch(i -> (dvr.ptz(0)[i] - before[i]) * (up ? 1 : -1) > 0);
		}, 10000));
		// the commands share one request object: let those in flight reach the DVR before the release
		for (int i = 0, n = -1; i < 40 && dvr.requests().size() != n; i++) {
			n = dvr.requests().size();
			Thread.sleep(250);	// real time: SystemClock.sleep only moves the test's clock
		}
		touch(v, MotionEvent.ACTION_UP, 90, 10);
		assertTrue(waitFor(() -> dvr.ptz(0)[5] == 0, 10000));
		int[] stopped = dvr.ptz(0);
		SystemClock.sleep(300);
		assertArrayEquals(stopped, dvr.ptz(0));
	}

	/** Each PTZ control moves the stand-in's camera; the help dialog shows; a user without PTZ authority gets the message. */
	@Test
	public void ptzControls() throws Exception {
		LiveViewActivity a = live("admin", "1234");
		a.findViewById(R.id.live_view_ptz).performClick();
		assertEquals(View.VISIBLE, a.liveViewPtzController.getVisibility());
		View fine = a.findViewById(R.id.finecontrol), joystick = a.findViewById(R.id.joystickView);
		assertTrue(fine.isShown());		// the firmware has continuous PTZ: the joystick, the fine-control button for steps
		assertTrue(joystick.isShown());
		tap(fine);
		assertFalse(joystick.isShown());
		assertTrue(a.findViewById(R.id.controller_right).isShown());

		assertEquals(1, step(a, R.id.controller_right, 0, 1)[0]);
		tap(a.findViewById(R.id.position_step_control_up));
		assertEquals(-1, step(a, R.id.controller_left, 0, -1)[0]);	// step 2
		assertEquals(2, step(a, R.id.controller_up, 1, 2)[1]);
		assertEquals(0, step(a, R.id.controller_down, 1, 0)[1]);
		assertEquals(3, step(a, R.id.zoom_in, 2, 3)[2]);
		assertEquals(1, step(a, R.id.zoom_out, 2, 1)[2]);
		assertEquals(2, step(a, R.id.focus_far, 3, 2)[3]);
		assertEquals(0, step(a, R.id.focus_near, 3, 0)[3]);
		assertEquals(View.VISIBLE, a.focusAuto.getVisibility());
		step(a, R.id.zoom_in, 2, 3);
		a.focusAuto.performClick();
		assertTrue(waitFor(() -> dvr.ptz(0)[3] == 30 && a.ptzResponseFlag, 10000));
		a.focusDefault.performClick();
		assertTrue(waitFor(() -> dvr.ptz(0)[3] == 0 && a.ptzResponseFlag, 10000));

		tap(fine);		// back to the joystick
		assertTrue(joystick.isShown());
		joystick.layout(0, 0, 100, 100);
		hold(joystick, true, 0, 1);		// the knob right and up of the centre: pan right, tilt up
		hold(a.findViewById(R.id.zoom_in_con), true, 2);
		hold(a.findViewById(R.id.zoom_out_con), false, 2);
		hold(a.findViewById(R.id.focus_far_con), true, 3);
		hold(a.findViewById(R.id.focus_near_con), false, 3);

		tap(a.findViewById(R.id.title_btn_help_ptz));
		assertTrue(ShadowDialog.getLatestDialog() instanceof PTZHelpDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The DVR gone: a step and a focus fail over http and https, and the buttons work again after. */
	@Test
	public void ptzAfterDvrGone() throws Exception {
		LiveViewActivity a = live("admin", "1234");
		a.findViewById(R.id.live_view_ptz).performClick();
		tap(a.findViewById(R.id.finecontrol));
		dvr.stop();
		tap(a.findViewById(R.id.controller_right));
		assertFalse(a.ptzResponseFlag);
		assertTrue(waitFor(() -> a.ptzResponseFlag, 10000));
		a.focusAuto.performClick();
		assertFalse(a.ptzResponseFlag);
		assertTrue(waitFor(() -> a.ptzResponseFlag, 10000));
	}

	@Test
	public void ptzNeedsAuthority() throws Exception {
		LiveViewActivity a = live("guest", "guest");
		a.findViewById(R.id.live_view_ptz).performClick();
		assertEquals("No permission", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.liveViewPtzController.getVisibility());
	}

	/** Choosing channel 1's audio plays the stand-in's 300 Hz u-law tone as PCM through AudioTrack; OFF stops it. */
	@Test
	public void channelAudio() throws Exception {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
			}
		});
		LiveViewActivity a = live("admin", "1234");
		a.findViewById(R.id.audioch1).performClick();
		assertTrue(waitFor(() -> pcm.size() >= 8000, 10000));	// half a second of 16-bit samples
		AudioStreamManager audio = AudioStreamManager.getAudioStreamManager();
		assertTrue(audio.getAudioPlaying());
		byte[] b;
		synchronized (pcm) {
			b = pcm.toByteArray();
		}
		int max = 0, crossings = 0;
		for (int i = 2; i + 1 < 8000; i += 2) {
			short v = (short) (b[i] & 0xff | b[i + 1] << 8), p = (short) (b[i - 2] & 0xff | b[i - 1] << 8);
			max = Math.max(max, Math.abs(v));
			if ((v < 0) != (p < 0))
				crossings++;
		}
		assertEquals(8000, max, 400);			// the tone's amplitude
		assertEquals(300, crossings, 10);	// 300 Hz: 300 sign changes in 4000 samples (half a second)

		a.findViewById(R.id.audioch0).performClick();
		assertFalse(audio.getAudioPlaying());
		SystemClock.sleep(300);
		int size = pcm.size();
		SystemClock.sleep(500);
		assertEquals(size, pcm.size());
	}
}
