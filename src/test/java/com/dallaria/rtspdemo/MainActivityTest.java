package com.dallaria.rtspdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dallaria.android.BitmapScreenView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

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
}
