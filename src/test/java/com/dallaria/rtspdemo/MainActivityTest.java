package com.dallaria.rtspdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dallaria.android.BitmapScreenView;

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
	public void liveDrawsDecodedChannelAndMaskButtonSwitchesChannel() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.channels = 2;
		DvrStandIn dvr = new DvrStandIn(s);
		dvr.start();
		ActivityController<MainActivity> c = start(s, dvr);
		MainActivity a = c.get();
		try {
			a.findViewById(R.id.button4).performClick(); // live, first mask: channel 1
			assertTrue(waitPicture(a.findViewById(R.id.videoView1), 20000));
			a.findViewById(R.id.button12).performClick(); // next mask: channel 2
			a.findViewById(R.id.button4).performClick();
			assertTrue(waitPicture(a.findViewById(R.id.videoView2), 20000));
		} finally {
			c.pause().stop().destroy();
			dvr.stop();
		}
	}
}
