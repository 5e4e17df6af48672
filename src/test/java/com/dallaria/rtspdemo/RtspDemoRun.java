/*
 * Runs MainActivity under Robolectric against the server named by the rtspdemo.uri property, or
 * else against a DvrStandIn started here, and writes a PNG capture of each tab. The static run
 * helper drives the main looper for a fixed time so frames decoded off the main thread reach the
 * views. The surface field links the two steps: it is set once the surface tab is laid out and the
 * drawer's holder is replaced, and save later pastes it over the video view, which the view tree
 * does not draw.
 */
package com.dallaria.rtspdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.dallaria.android.ITXVideoViewDrawer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.dvr.DvrStandIn;

/**
 * Runs the RTSP demo as a user does (README "The RTSP demo app"): the server is -Drtspdemo.uri
 * (user, password, mac: -Drtspdemo.user, .password, .mac), else a DVR stand-in started here. Presses
 * "live", picks the mask of channels 1-4 (CH <<), "live" again, and saves the screen of each tab as
 * target/rtspdemo-bitmapviews.png and target/rtspdemo-surface.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class }, qualifiers = "w1280dp-h800dp")
public class RtspDemoRun {

	// Stays null until the surface tab is prepared, so the first save draws only the bitmap views.
	Bitmap surface;

	@Test
	public void run() throws Exception {
		// Stays null when a server URI is given, so the finally block stops only a server this
		// test started.
		DvrStandIn dvr = null;
		String uri = System.getProperty("rtspdemo.uri");
		// Built even for an outside server, because its user, password and mac are the defaults
		// for the rtspdemo.* properties.
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		if (uri == null) {
			// Port 0 lets the system choose free ports, and rtspPort() then reports the one
			// actually bound.
			s.httpPort = 0;
			s.rtspPort = 0;
			dvr = new DvrStandIn(s);
			dvr.start();
			uri = "rtsp://127.0.0.1:" + dvr.rtspPort();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("server_uri", uri)
				.putExtra("server_uid", System.getProperty("rtspdemo.user", s.user))
				.putExtra("server_password", System.getProperty("rtspdemo.password", s.password))
				.putExtra("server_mac", System.getProperty("rtspdemo.mac", s.mac));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity a = c.get();
		try {
			a.findViewById(R.id.button4).performClick();
			run(3000);
			// The second "live" press restarts the stream with the mask just picked, and run(8000)
			// leaves time for every picked channel to show a frame.
			a.findViewById(R.id.button11).performClick();
			a.findViewById(R.id.button4).performClick();
			run(8000);
			save(a, "target/rtspdemo-bitmapviews.png");

			// the surface tab: the host's surface is a bitmap here
			View video = a.findViewById(R.id.videoSurfaceView1);
			((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
			// Lets the tab switch lay out the video view; createBitmap fails on a zero width or
			// height.
			run(500);
			surface = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
			ITXVideoViewDrawer drawer = ReflectionHelpers.getField(a, "mDrawer");
			// lockCanvas hands out a canvas on the surface bitmap, so whatever the drawer paints
			// lands in memory and save can paste it.
			drawer.setDisplay(new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					return new Canvas(surface);
				}
			});
			run(4000);
			save(a, "target/rtspdemo-surface.png");
		} finally {
			// Runs even when a step throws, so the activity's threads and the local server do not
			// outlive the test.
			c.pause().stop().destroy();
			if (dvr != null) {
				dvr.stop();
			}
		}
	}

	// Unlike a wait with a condition, this never returns early and always spends the full time in
	// 50 ms steps.
	static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	void save(MainActivity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		View video = a.findViewById(R.id.videoSurfaceView1);
		// The overlay is drawn only while the video view is on screen, at its position in the
		// window.
		if (surface != null && video.isShown()) {
			int[] at = new int[2];
			video.getLocationInWindow(at);
			canvas.drawBitmap(surface, at[0], at[1], null);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
