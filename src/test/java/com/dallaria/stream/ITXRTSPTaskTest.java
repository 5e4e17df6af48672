package com.dallaria.stream;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import standin.dvr.DvrStandIn;

/** The RTSP task under the demo and the app's live view and playback, against the DVR stand-in. */
public class ITXRTSPTaskTest {

	static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				return false;
		}
		return true;
	}

	/** Stopped while a DVR that never answers held it, then given another DVR: live goes to that one and plays, with no task listener set. */
	@Test
	public void liveAfterStopGoesToTheNewServerAndPlays() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		DvrStandIn dvr = new DvrStandIn(s);
		dvr.start();
		ITXRTSPTask task = null;
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			task = new ITXRTSPTask("rtsp://127.0.0.1:" + silent.getLocalPort(), s.user, s.password, 0, s.mac,
					new LinkedBlockingQueue<>(), null);
			new Thread(task).start();
			task.live();
			ITXRTSPTask t = task;
			assertTrue(waitFor(() -> t.getCurrentState() == ITXRTSPTask.PlayState.Preparing, 20000));
			task.stop();
			assertTrue(waitFor(() -> t.getCurrentState() == ITXRTSPTask.PlayState.Stopping, 20000));
			task.setConnInfo("rtsp://127.0.0.1:" + dvr.rtspPort(), s.user, s.password, s.mac, 0);
			task.live();
			assertTrue(waitFor(() -> dvr.requests().stream().anyMatch(r -> r.startsWith("RTSP PLAY")), 20000));
		} finally {
			if (task != null)
				task.setRunning(false);
			dvr.stop();
		}
	}
}
