package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.CheckPermissionDialog;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;
import com.galdevo.dvrviewer.view.LoginInputDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrStandIn;

/** Connect, live view and snapshot against the DVR stand-in (4 channels, channel 2 in video loss, Digest only). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewActivityTest {

	DvrStandIn dvr;
	ActivityController<LiveViewActivity> live;

	@Before
	public void startDvr() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.basicAuth = false;
		s.videoLoss.add(2);
		dvr = new DvrStandIn(s);
		dvr.start();
	}

	@After
	public void stopDvr() {
		if (live != null)
			live.pause().stop().destroy();
		dvr.stop();
	}

	static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			ShadowLooper.idleMainLooper();
			SystemClock.sleep(50);
		}
		return true;
	}

	/** Whether the queue comes to hold no request to the port, looked at as each request ends; a retry loop never does
	 * (and, growing, would keep the looper busy: past 100 ended requests to the port it fails here). */
	/** The screens behind a connect take the request queue the connect made with the app's HTTP stack: a test that
	 * opens one directly sets that stack first, as the connect does (the queue is shared by every test after). */
	static void connectStack() {
		RequestManager.init(RuntimeEnvironment.getApplication());
		RequestManager.getInstance().setHttpStack(new NfOkHttpStack());
	}

	static boolean settles(RequestQueue q, int port) {
		AtomicBoolean idle = new AtomicBoolean();
		AtomicInteger ended = new AtomicInteger();
		RequestQueue.RequestFinishedListener<Object> look = done -> {
			if (done != null && done.getUrl().contains(":" + port + "/") && ended.incrementAndGet() > 100)
				throw new AssertionError("requests to port " + port + " go on");
			AtomicBoolean busy = new AtomicBoolean();
			q.cancelAll((RequestQueue.RequestFilter) r -> {		// only looks: cancels nothing
				if (r.getUrl().contains(":" + port + "/"))
					busy.set(true);
				return false;
			});
			idle.set(!busy.get());
		};
		q.addRequestFinishedListener(look);
		try {
			look.onRequestFinished(null);
			return waitFor(idle::get, 20000);
		} finally {
			q.removeRequestFinishedListener(look);
		}
	}

	Connection conn(String pw) {
		return new Connection(1, "dvr", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", pw, 1, false, "", -1, "m");
	}

	/** A tap connects (the stand-in takes Digest only) and opens the live view; a wrong password shows the failure dialog; an empty one asks for it. */
	@Test
	public void connectFromList() {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		da.addConnection("good", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "1234", 1, null, null, -1);
		da.addConnection("wrong", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "4321", 1, null, null, -1);
		da.addConnection("empty", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "", 1, null, null, -1);
		da.close();
		final Activity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.connection_list);

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		final Intent[] next = new Intent[1];
		assertTrue(waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null, 10000));
		assertEquals(LiveViewActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("1234", ((Connection) next[0].getParcelableExtra("conn")).getUserPw());
		assertTrue(dvr.requests().toString().contains("get_live.live.status user=admin auth=Digest"));

		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog, 10000));

		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginInputDialog);

		// LoginActivity, the same connect as a screen: gives back the connection, or asks for a missing password
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("conn", conn("1234"))).setup().get();
		assertTrue(waitFor(login::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("conn", conn(""))).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		dvr.stop();		// gone from http and https: the screen gives up
		final LoginActivity gone = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("conn", conn("1234"))).setup().get();
		assertTrue(waitFor(gone::isFinishing, 10000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
	}

	static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
	}

	/** A DVR gone from http and https: the live view's requests end after one https try; a pause stops its request queue. */
	@Test
	public void unreachableDvrAndPauseResume() {
		dvr.stop();
		LiveViewActivity a = live(new Screen());
		assertTrue(settles(a.mRequestQueue, dvr.httpPort()));
		assertTrue(settles(((VideoPlayBaseActivity) a).mRequestQueue, dvr.httpPort()));
		long before = dispatchers();
		live.pause().resume().pause().resume();
		assertTrue(waitFor(() -> dispatchers() <= before, 20000));
	}

	/** A surface the drawer paints into a bitmap, as the screen would show it. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		final Bitmap bm = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		volatile int frames;

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bm);
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			frames++;
		}

		synchronized void save(String name) throws Exception {
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	LiveViewActivity live(Screen screen) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class).putExtra("conn", conn("1234"));
		connectStack();
		live = Robolectric.buildActivity(LiveViewActivity.class, i).setup();
		LiveViewActivity a = live.get();
		((VideoPlayView) a.findViewById(R.id.itxsurfaceview)).surfaceCreated(screen);
		return a;
	}

	static boolean lit(Bitmap bm, int x, int y) {
		int c = bm.getPixel(x, y);
		return Color.red(c) + Color.green(c) + Color.blue(c) > 60;
	}

	/** Decoded pictures in 1 and 4 splits, the video-loss channel shown so, zoom changes the ratio. */
	@Test
	public void liveSplitsZoomAndVideoLoss() throws Exception {
		Screen screen = new Screen();
		LiveViewActivity a = live(screen);
		assertTrue(waitFor(() -> lit(screen.bm, 320, 180), 20000));	// a picture, not only redraws of an empty screen
		screen.save("live-1ch");

		a.findViewById(R.id.live_view_4ch).performClick();
		int before = screen.frames;
		assertTrue(waitFor(() -> screen.frames > before + 5, 20000));
		screen.save("live-4ch");
		assertEquals(4, ITX.current_view_cnt);
		assertTrue(lit(screen.bm, 160, 90));		// channel 1
		assertEquals("1", ITX.actVloss[1]);			// channel 2: the no-signal picture
		assertEquals(Integer.valueOf(0), a.mVideoView.getDrawer().videoPlaying[1]);

		// a double tap on the upper right quarter shows channel 2 alone: it sends nothing, the screen says NO SIGNAL
		float x = a.mVideoView.getWidth() * 0.75f, y = a.mVideoView.getHeight() * 0.25f;
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		a.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(1, ITX.current_view_cnt);
		assertEquals(2, ITX.current_view_channel);
		assertTrue(waitFor(() -> !lit(screen.bm, 160, 90) && !lit(screen.bm, 480, 270)
				&& java.util.stream.IntStream.range(100, 540).anyMatch(px -> lit(screen.bm, px, 180)), 20000));
		screen.save("live-no-signal");
		a.findViewById(R.id.live_view_4ch).performClick();
		assertTrue(waitFor(() -> lit(screen.bm, 160, 90), 20000));

		// zoom: each tap on + or -, as the window hands it on, moves the slider by 2 and the ratio by 0.2
		a.findViewById(R.id.live_view_1ch).performClick();
		tap(a.findViewById(R.id.btn_zoom_on));
		SeekBar slider = a.findViewById(R.id.zoom_seekbar);
		assertTrue(waitFor(() -> slider.isShown() && slider.getWidth() > 0, 20000));
		tapInWindow(a.findViewById(R.id.btn_zoom_in));
		tapInWindow(a.findViewById(R.id.btn_zoom_in));
		assertEquals(4, slider.getProgress());
		assertEquals(1.4, a.mVideoView.getDrawer().getTotalRatio(), 0.001);
		tapInWindow(a.findViewById(R.id.btn_zoom_out));
		assertEquals(2, slider.getProgress());
		assertEquals(1.2, a.mVideoView.getDrawer().getTotalRatio(), 0.001);
	}

	/** A tap as the window delivers it: to the view under the point that takes the gesture. */
	public static void tapInWindow(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The snapshot asks for storage first, then writes the channel's picture. */
	@Test
	public void snapshotAfterPermission() {
		Screen screen = new Screen();
		LiveViewActivity a = live(screen);
		assertTrue(waitFor(() -> a.mVideoView.getDrawer().videoPlaying[0] == 1, 20000));
		a.findViewById(R.id.title_btn_capture).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof CheckPermissionDialog);
		tap(ask.findViewById(R.id.btn_permission_ok));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(1002, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		String[] saved = new File(ITX.getFilePath()).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].endsWith("_0.jpg"));
		assertEquals("Snapshot Save Success as " + saved[0], ShadowToast.getTextOfLatestToast());
	}
}
