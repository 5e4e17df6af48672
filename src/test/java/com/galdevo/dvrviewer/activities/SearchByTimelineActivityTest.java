/*
 * Checks SearchByTimelineActivity against a DvrStandIn with recordings on channels 1 and 2 for one
 * day. It covers the bars drawn per 10-minute slot, the time and channel chosen by touch or
 * dialogs and sent to PlaybackActivity, the new timeline request after playback returns, and the
 * error shown once the DVR is gone. Native graphics and a fixed 640x400 dp screen let the test
 * read bitmap pixels and work out touch positions. startDvr and conn are static so other tests can
 * reuse them.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.LiveViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallaria.httpapi.proc.RequestManager;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.ChannelSelectDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.dvr.DvrStandIn;

/** Timeline search against the DVR stand-in (KST, two channels recorded with gaps on 2026-12-16). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class SearchByTimelineActivityTest {

	/** 2026-12-16 00:00 KST. */
	static final long DAY = 1797346800L;
	/**
	 * Recorded spans as {start, end} epoch seconds: CH1 02:00–05:00 and 13:00–15:30, CH2
	 * 08:00–11:00 and 18:00–20:00, with nothing on channels 3 and 4.
	 */
	static final long[][] CH1 = { { DAY + 2 * 3600, DAY + 5 * 3600 }, { DAY + 13 * 3600, DAY + 15 * 3600 + 1800 } };
	static final long[][] CH2 = { { DAY + 8 * 3600, DAY + 11 * 3600 }, { DAY + 18 * 3600, DAY + 20 * 3600 } };

	DvrStandIn dvr;
	ActivityController<SearchByTimelineActivity> tl;

	/**
	 * Gives both channels their spans as mutable lists, starts the DVR on free ports, then calls
	 * LiveViewActivityTest.connectStack before returning it.
	 */
	static DvrStandIn startDvr() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.recordings.put(1, new ArrayList<>(Arrays.asList(CH1)));
		s.recordings.put(2, new ArrayList<>(Arrays.asList(CH2)));
		DvrStandIn dvr = new DvrStandIn(s);
		dvr.start();
		LiveViewActivityTest.connectStack();
		return dvr;
	}

	/**
	 * Connection to the local DVR's http and rtsp ports, with the credentials admin/1234.
	 */
	static Connection conn(DvrStandIn dvr) {
		return new Connection(1, "dvr", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "1234", 1, false, "", -1, "m");
	}

	@After
	public void stop() {
		if (tl != null)
			tl.pause().stop().destroy();
		if (dvr != null)
			dvr.stop();
	}

	/**
	 * True when any span overlaps the half-open range [from, to); touching a boundary does not
	 * count. For example, CH1's 02:00–05:00 against the 05:00–05:10 slot gives r[1] > from as
	 * DAY+18000 > DAY+18000, which is false, so that slot is unrecorded.
	 */
	static boolean recorded(long[][] rec, long from, long to) {
		for (long[] r : rec)
			if (r[0] < to && r[1] > from)
				return true;
		return false;
	}

	/** Bars per 10-minute slot as recorded (RTRes, the day from the DVR's midnight, not this host's); a time dragged into a gap, a channel and a time from the dialogs go to playback as chosen; back from it asks again. */
	@Test
	public void barsAndChosenTime() throws Exception {
		dvr = startDvr();
		ITX.infoDVRChannel = 4;		// as the live view leaves it
		ITX.mytzman = null;			// the time zone comes from this screen's own request
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchByTimelineActivity.class)
				.putExtra("conn", conn(dvr)).putExtra("selTime", (DAY + 12 * 3600) * 1000L);
		tl = Robolectric.buildActivity(SearchByTimelineActivity.class, i).setup();
		SearchByTimelineActivity a = tl.get();
		// Waits up to 20 s for channel 1's bar to carry a bitmap wider than 4 px, which the test
		// takes as the sign that the timeline answer has been drawn.
		assertTrue(waitFor(() -> ((BitmapDrawable) TimelineLayout.mStatus[0].getBackground()).getBitmap().getWidth() > 4, 20000));
		assertEquals("2026.12.16", ((TextView) a.findViewById(R.id.search_timeline_input_date)).getText().toString());

		// Renders the whole window to target/timeline.png for inspection; nothing is asserted on
		// the file.
		View root = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/timeline.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Four bars are expected because ITX.infoDVRChannel is 4; channels 3 and 4 have no spans,
		// so every slot on them must be unrecorded.
		long[][][] rec = { CH1, CH2, {}, {} };
		for (int ch = 0; ch < 4; ch++) {
			Bitmap bar = ((BitmapDrawable) TimelineLayout.mStatus[ch].getBackground()).getBitmap();
			for (int slot = 0; slot < 144; slot++) {
				// Samples the middle of each of the 144 slots; for a 1440 px bar, slot s is read
				// at x = 10·s + 5.
				int x = (int) ((slot + 0.5) * bar.getWidth() / 144);
				boolean r = recorded(rec[ch], DAY + slot * 600, DAY + slot * 600 + 600);
				// Recorded slots must have one exact pixel value at mid-height and unrecorded
				// slots another.
				assertEquals("ch" + (ch + 1) + " slot " + slot, r ? -12529461 : -7697005, bar.getPixel(x, bar.getHeight() / 2));
			}
		}

		// drag the cursor to 06:30, in the gaps of both channels
		View status = TimelineLayout.mStatus[0];
		int[] at = new int[2];
		status.getLocationInWindow(at);
		// Aims at the middle of minute 390 (06:30), measured from the bar's left edge in window
		// coordinates, so the truncation of the time does not land on 06:29.
		float x = at[0] + status.getWidth() * (6 * 60 + 30 + 0.5f) / 1440;
		// A single finger-down at the bar's top edge is enough to move the cursor and the time
		// field.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1], 0));
		assertEquals("06:30:00", ((TextView) a.findViewById(R.id.search_timeline_input_time)).getText().toString());
		a.findViewById(R.id.title_btn_play).performClick();
		Intent pb = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), pb.getComponent().getClassName());
		// 6·3600 + 1800 s past DAY is 06:30; the channel stays at 1, the first channel.
		assertEquals((DAY + 6 * 3600 + 1800) * 1000L, pb.getLongExtra("selTime", 0));
		assertEquals(1, pb.getIntExtra("chId", 0));

		// channel 2 from the channel dialog, 09:40 from the time dialog: in channel 2's first recording
		a.findViewById(R.id.search_by_timeline_ch).performClick();
		// The channel dialog is its own activity: it is built from the intent the screen started,
		// index 1 (channel 2) is picked, confirm is pressed with a finger-down, and its result is
		// handed back to the timeline screen by hand.
		Intent ask = shadowOf(a).getNextStartedActivity();
		ChannelSelectDialogActivity sel = Robolectric.buildActivity(ChannelSelectDialogActivity.class, ask).setup().get();
		((Spinner) sel.findViewById(R.id.camera_select_spinner)).setSelection(1);
		sel.findViewById(R.id.btn_channel_select_confirm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(a).receiveResult(ask, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals("2", ((TextView) a.findViewById(R.id.search_timeline_input_ch)).getText().toString());
		a.findViewById(R.id.search_by_timeline_time).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(9, 40);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		a.findViewById(R.id.title_btn_play).performClick();
		pb = shadowOf(a).getNextStartedActivity();
		// 9·3600 + 2400 s is 09:40, inside CH2's 08:00–11:00 span.
		assertEquals((DAY + 9 * 3600 + 2400) * 1000L, pb.getLongExtra("selTime", 0));
		assertEquals(2, pb.getIntExtra("chId", 0));

		// back from playback with OK: the day is asked again
		int asked = dvr.requests().size();
		// Only requests after the saved count are searched, so the first timeline request cannot
		// satisfy the wait.
		shadowOf(a).receiveResult(pb, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> dvr.requests().stream().skip(asked).anyMatch(r -> r.contains("search.timeline")), 20000));

		// the DVR gone: asking again fails over http and https, and the screen says so
		dvr.stop();
		// The same OK result again, now with the DVR stopped; the wait is for an alert dialog
		// titled Connection lost.
		shadowOf(a).receiveResult(pb, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Connection lost".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000));
	}

	/** A DVR gone from http and https: the screen's first requests end after one https try. */
	@Test
	public void unreachableDvrStopsRetrying() throws Exception {
		dvr = startDvr();
		// Stopped before the screen is built, so both its ports refuse from the first request on.
		dvr.stop();
		tl = Robolectric.buildActivity(SearchByTimelineActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				SearchByTimelineActivity.class).putExtra("conn", conn(dvr)).putExtra("selTime", DAY * 1000L)).setup();
		// LiveViewActivityTest.settles is given the shared Volley request queue and the DVR's http
		// port.
		assertTrue(LiveViewActivityTest.settles(RequestManager.getInstance().getRequestQueue(), dvr.httpPort()));
	}

	/** The channel count not known yet (0): both channel dialogs list nothing, and confirm leaves them open. */
	@Test
	public void channelDialogsWithoutChannels() {
		// Static, and read by both dialog classes when they are built.
		ITX.infoDVRChannel = 0;
		// The app has two ChannelSelectDialogActivity classes in different packages; both are
		// checked the same way.
		for (Class<? extends Activity> c : Arrays.asList(ChannelSelectDialogActivity.class,
				com.galdevo.dvrviewer.activities.util.ChannelSelectDialogActivity.class)) {
			Activity sel = Robolectric.buildActivity(c).setup().get();
			// Confirm is pressed with a finger-down; the dialog not finishing means it returned no
			// choice.
			sel.findViewById(R.id.btn_channel_select_confirm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertFalse(sel.isFinishing());
		}
	}
}
