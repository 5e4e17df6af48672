package com.dallaria.rtspdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dallaria.android.BitmapScreenView;
import com.dallaria.android.ITXVideoViewDrawer;
import com.dallaria.decoder.BitmapData;
import com.dallaria.decoder.ITXDecoder2;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import standin.dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class MainActivityTest {

	/** Starts the demo with the server named in the Intent: the DVR stand-in on this machine. */
	static ActivityController<MainActivity> start(DvrStandIn.Settings s, DvrStandIn dvr) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("server_uri", "rtsp://127.0.0.1:" + dvr.rtspPort())
				.putExtra("server_uid", s.user).putExtra("server_password", s.password)
				.putExtra("server_mac", s.mac);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper until the view shows a picture or the time is up. */
	static boolean waitPicture(View v, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (((BitmapScreenView) v).getDrawable() != null) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Runs the main looper until cond holds or the time is up. */
	static boolean waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !cond.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	/** Gives the activity's surface drawer a holder whose canvas draws into surface. */
	static ITXVideoViewDrawer drawOnto(MainActivity a, Bitmap surface) {
		ITXVideoViewDrawer drawer = ReflectionHelpers.getField(a, "mDrawer");
		drawer.setDisplay(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(surface);
			}
		});
		return drawer;
	}

	@Test
	public void liveDrawsDecodedChannelMaskButtonSwitchesChannelPlaybackFollowsLive() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.channels = 2;
		s.recordings.put(2, List.of(new long[] { 1407700000L, 1407800000L }));	// 2014-08-11, where the demo's playback starts
		DvrStandIn dvr = new DvrStandIn(s);
		dvr.start();
		ActivityController<MainActivity> c = start(s, dvr);
		MainActivity a = c.get();
		try {
			a.findViewById(R.id.button4).performClick(); // live, first mask: channel 1
			assertTrue(waitPicture(a.findViewById(R.id.videoView1), 20000));
			// the statistics: frames received with their rate, frames drawn with theirs
			TextView received = a.findViewById(R.id.textView21), drawn = a.findViewById(R.id.textView24);
			assertTrue(waitFor(() -> received.getText().toString().contains("bps:")
					&& Pattern.compile("\nfps:[0-9.]*[1-9]").matcher(drawn.getText()).find(), 10000));
			a.findViewById(R.id.button12).performClick(); // next mask: channel 2
			a.findViewById(R.id.button4).performClick();
			ImageView v = a.findViewById(R.id.videoView2);
			assertTrue(waitPicture(v, 20000));
			// playback after live: the PAUSE and PLAY go out on a new connection with the live session
			a.findViewById(R.id.button1).performClick();
			boolean playback = false;	// the stand-in draws a green bar at the bottom live, an orange one in playback
			for (long end = System.currentTimeMillis() + 40000; !playback && System.currentTimeMillis() < end;) {
				v.setImageDrawable(null);
				if (waitPicture(v, 5000)) {
					Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
					int p = b.getPixel(b.getWidth() / 2, b.getHeight() * 15 / 16);
					playback = Color.red(p) > Color.green(p);
				}
			}
			assertTrue(playback);
			assertTrue(dvr.requests().stream().anyMatch(r -> r.startsWith("RTSP PLAY ") && r.contains("Pb_video_channel_mask=0x00000002&")
					&& r.contains("&Pb_start_time=1407756772&Pb_end_time=0&Pb_direction=Forward&Pb_speed=1")));
		} finally {
			c.pause().stop().destroy();
			dvr.stop();
		}
	}

	/** The surface tab draws the frame fitted to the surface, also after the tabs are switched back and after a pause. */
	@Test
	public void surfaceTabDrawsFittedFrameAfterTabSwitchAndPause() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.channels = 1;
		DvrStandIn dvr = new DvrStandIn(s);
		dvr.start();
		ActivityController<MainActivity> c = start(s, dvr);
		MainActivity a = c.get();
		TabHost tabs = a.findViewById(android.R.id.tabhost);
		Bitmap surface = Bitmap.createBitmap(704, 480, Bitmap.Config.ARGB_8888); // twice the frame
		BooleanSupplier cornerDrawn = () -> Color.alpha(surface.getPixel(700, 476)) != 0;
		try {
			tabs.setCurrentTab(1);
			ITXVideoViewDrawer drawer = drawOnto(a, surface);
			a.findViewById(R.id.button4).performClick();
			assertTrue(waitFor(cornerDrawn, 20000));
			tabs.setCurrentTab(0);
			Thread t = ReflectionHelpers.getField(drawer, "thread");
			assertTrue(waitFor(() -> !t.isAlive(), 10000));
			surface.eraseColor(0);
			tabs.setCurrentTab(1);
			assertTrue(waitFor(cornerDrawn, 20000));
			c.pause().resume();
			drawOnto(a, surface);
			surface.eraseColor(0);
			a.findViewById(R.id.button4).performClick();
			assertTrue(waitFor(cornerDrawn, 20000));
		} finally {
			c.pause().stop().destroy();
			dvr.stop();
		}
	}

	/** A bitmap view takes a frame of any shape, also before it has a size; the surface drawer waits for the decoder's queue. */
	@Test
	public void bitmapViewTakesAnyFrameDrawerWaitsForQueue() throws Exception {
		BitmapScreenView v = new BitmapScreenView(RuntimeEnvironment.getApplication());
		v.drawImage(new byte[512 * 256 * 2]);
		assertEquals(256, ((BitmapDrawable) v.getDrawable()).getBitmap().getHeight());
		v.setSize(160, 180); // twice as tall as the frame below, as wide
		v.drawImage(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		assertEquals(320, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());

		Semaphore asked = new Semaphore(0), drawn = new Semaphore(0);
		ITXDecoder2 decoder = new ITXDecoder2(1) {
			@Override
			public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
				asked.release();
				return super.getOutput_queue_bmdata();
			}
		};
		ITXVideoViewDrawer drawer = new ITXVideoViewDrawer();
		drawer.setItxDecoder(decoder);
		drawer.setDrawerListener((type, a1, a2, data) -> drawn.release());
		drawer.startDraw();
		assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS)); // no queue yet
		decoder.useDefaultQueue(false);
		BitmapData frame = new BitmapData(352, 240, 32);
		frame.setItxHeader(ITXCodecHeader.getITXHeader(new byte[ITXCodecHeader.LENGTH]));
		decoder.getOutput_queue_bmdata().put(frame);
		assertTrue(drawn.tryAcquire(10, TimeUnit.SECONDS));
		drawer.stopDraw();
	}
}
