/*
 * Drives PlaybackActivity against a DvrStandIn server started by
 * SearchByTimelineActivityTest.startDvr, whose recordings lie on the day DAY. play() builds the
 * activity with the connection, the start time in milliseconds and the channel, then attaches the
 * bitmap-backed Screen as its surface. Each test calls play() once, and @After takes down the
 * activity and then the server. The assertions read three things: the RTSP requests the server
 * logged (asked), the time of the last decoded frame in seconds (shown), and the RTSP task's state
 * read by reflection (settled).
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.LiveViewActivityTest.waitFor;
import static com.galdevo.dvrviewer.activities.SearchByTimelineActivityTest.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallaria.stream.ITXRTSPTask;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrStandIn;

/** Playback from the time the timeline search passes, against the DVR stand-in's recordings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackActivityTest {

	DvrStandIn dvr;
	ActivityController<PlaybackActivity> pb;
	/**
	 * Its frame count rises on each posted canvas. The tests use it to see that drawing has
	 * started.
	 */
	final LiveViewActivityTest.Screen screen = new LiveViewActivityTest.Screen();

	@After
	public void stop() {
		if (pb != null)
			pb.pause().stop().destroy();
		dvr.stop();
	}

	PlaybackActivity play(long selTime, int ch) throws Exception {
		dvr = SearchByTimelineActivityTest.startDvr();
		// Seconds become milliseconds here. shown() divides by 1000 to get back to seconds, so
		// with sel = DAY + 51600 the extra is (DAY + 51600) * 1000.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
				.putExtra("conn", SearchByTimelineActivityTest.conn(dvr)).putExtra("selTime", selTime * 1000L)
				.putExtra("chId", ch).putExtra("back", 1).putExtra("message", 0).putExtra("IsSequrynet", false);
		pb = Robolectric.buildActivity(PlaybackActivity.class, i).setup();
		((VideoPlayView) pb.get().findViewById(R.id.itxsurfaceview)).surfaceCreated(screen);
		return pb.get();
	}

	/**
	 * The tests read 0 as "no frame decoded yet" and any other value as a recording time in
	 * seconds.
	 */
	static long shown(PlaybackActivity a) {
		return a.mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000;
	}

	/** The RTSP task has acted on the last button and plays: it takes the next one. */
	static boolean settled(PlaybackActivity a) {
		return waitFor(() -> {
			try {
				// "state" is read as the state last asked for and "currentState" as the one acted
				// on. When both equal Play, the next button press starts from a playing task.
				Field state = ITXRTSPTask.class.getDeclaredField("state"), current = ITXRTSPTask.class.getDeclaredField("currentState");
				state.setAccessible(true);
				current.setAccessible(true);
				return state.get(a.mRtspTask) == current.get(a.mRtspTask) && current.get(a.mRtspTask) == ITXRTSPTask.PlayState.Play;
			} catch (ReflectiveOperationException e) {
				// A missing field fails the test at once instead of letting the wait run out.
				throw new AssertionError(e);
			}
		}, 20000);
	}

	/**
	 * Searches every request logged so far, so an earlier PLAY can match. Each call therefore
	 * names the parameters that set the new request apart.
	 */
	boolean asked(String... query) {
		return waitFor(() -> dvr.requests().stream().anyMatch(r -> r.startsWith("RTSP PLAY")
				&& java.util.Arrays.stream(query).allMatch(r::contains)), 20000);
	}

	/** Pictures from the chosen time; pause stops them; play goes on; ff doubles the speed, rev turns back; back returns OK. */
	@Test
	public void playPauseSpeedDirection() throws Exception {
		// 14 * 3600 + 1200 = 51600 s, which is 14:20.
		long sel = DAY + 14 * 3600 + 1200;		// in channel 1's recording 13:00-15:30
		PlaybackActivity a = play(sel, 1);
		// The video mask 0x00000001 selects channel 1. The end time is 0, the direction Forward
		// and the speed 1.
		assertTrue(asked("/playback?Pb_video_channel_mask=0x00000001&Pb_audio_channel_mask=0x00000000&Pb_start_time=" + sel
				+ "&Pb_end_time=0&Pb_direction=Forward&Pb_speed=1"));
		assertTrue(waitFor(() -> screen.frames > 5 && shown(a) > 0, 30000));	// pictures, not only redraws of an empty screen
		// The first frame shown lies within 10 s after the chosen time.
		assertTrue(shown(a) >= sel && shown(a) < sel + 10);
		screen.save("playback");

		// Request count before the pause, so that only requests made after it are searched.
		int n = dvr.requests().size();
		a.findViewById(R.id.pb_pause).performClick();
		assertTrue(waitFor(() -> dvr.requests().stream().skip(n).anyMatch(r -> r.startsWith("RTSP PAUSE")), 20000));
		long[] still = { shown(a), System.currentTimeMillis() };	// the picture's time, since when it stands
		// Frames still in flight may arrive after the PAUSE. The picture's time counts as stopped
		// only once it has not changed for 1.5 s, and each change restarts that clock.
		assertTrue(waitFor(() -> {
			if (shown(a) != still[0]) {
				still[0] = shown(a);
				still[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - still[1] > 1500;
		}, 20000));
		long at = still[0];

		a.findViewById(R.id.pb_play).performClick();
		// Play resumes from the time of the frame that stood still after the pause.
		assertTrue(asked("Pb_start_time=" + at + "&Pb_end_time=0&Pb_direction=Forward&Pb_speed=1"));
		// Waits until the task plays again, so the fast-forward acts on a playing stream.
		assertTrue(settled(a));
		a.findViewById(R.id.pb_ff).performClick();
		assertTrue(asked("Pb_direction=Forward&Pb_speed=2"));
		assertTrue(settled(a));
		a.findViewById(R.id.pb_rev).performClick();
		// After fast-forward at speed 2, reverse asks with a start time of 0, the direction
		// Backward and the speed back at 1.
		assertTrue(asked("Pb_start_time=0&", "Pb_direction=Backward&Pb_speed=1"));
		long turned = shown(a);
		// Frame times have to fall by more than a second to show that playback really runs
		// backwards.
		assertTrue(waitFor(() -> shown(a) < turned - 1, 20000));

		a.findViewById(R.id.title_btn_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	/** Seconds before channel 1's last recording ends: its pictures, then the user is told that no more come. */
	@Test
	public void endOfRecordingsIsTold() throws Exception {
		// 15 * 3600 + 1800 = 55800 s, which is 15:30, the end of channel 1's last recording.
		// Playback starts 3 s before it.
		long end = DAY + 15 * 3600 + 1800;
		PlaybackActivity a = play(end - 3, 1);
		assertTrue(waitFor(() -> screen.frames > 3 && shown(a) > 0, 30000));
		assertTrue(shown(a) >= end - 3 && shown(a) < end);
		// Once the recording ends, the rtsp_no_data text is shown as a toast.
		assertTrue(waitFor(() -> a.getString(R.string.rtsp_no_data).equals(ShadowToast.getTextOfLatestToast()), 30000));
	}

	/** A time in a gap: the DVR plays from the next recording on. */
	@Test
	public void gapPlaysNextRecording() throws Exception {
		// 6 * 3600 + 1800 is 06:30, which falls in a gap. The first frame is expected within 10 s
		// after 13:00 (DAY + 46800), the start of the next recording.
		PlaybackActivity a = play(DAY + 6 * 3600 + 1800, 1);
		assertTrue(waitFor(() -> screen.frames > 3 && shown(a) > 0, 30000));
		assertTrue(shown(a) >= DAY + 13 * 3600 && shown(a) < DAY + 13 * 3600 + 10);
	}
}
