package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dallaria.httpapi.proc.RequestManager;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

	private DvrStandIn dvr;

	@After
	public void stop() {
		if (dvr != null) dvr.stop();
		// Only this flag is reset here; the other ITX values set below are overwritten by every
		// startDvr call.
		ITX.infoSupportWebra2 = false;
	}

	private Connection startDvr(boolean webra2, String user, String pw) throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.webra2 = webra2;
		// Extra account whose name and password are the ones userWithoutSetupAuthorityIsRefused
		// passes to startDvr.
		s.accounts.put("viewer", new String[] { "view1", "USER" });
		dvr = new DvrStandIn(s);
		dvr.start();
		ITX.infoSupportWebra2 = webra2;
		ITX.modelName = s.model;
		ITX.SSL = "http";
		ITX.userName = user;
		ITX.userPass = pw;
		return new Connection(1, "dvr", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), user, pw, 1, false, null, -1, null);
	}

	private static <T extends Activity> T open(Class<T> screen, Connection conn) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("conn", conn);
		LiveViewActivityTest.connectStack();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1200 rounds of 50 ms, about a minute; each round runs the callbacks posted to
		// the main looper so answers reach the screen.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more after the loop so a timeout fails the test instead of passing
		// silently.
		assertTrue(done.getAsBoolean());
	}

	/** An admin opens the webra2 setup page with the DVR's session cookie; Live returns to the live view. */
	@Test
	public void adminOpensWebra2SetupPage() throws Exception {
		Connection conn = startDvr(true, "admin", "1234");
		DVRSetupActivity a = open(DVRSetupActivity.class, conn);
		String page = "http://127.0.0.1:" + dvr.httpPort() + "/#/setup/camera/title?no_frame";
		assertEquals(page, shadowOf((WebView) a.findViewById(R.id.setup_webview)).getLastLoadedUrl());
		// String.valueOf turns a missing cookie (null) into "null", so the check stays false until
		// the session cookie appears.
		await(() -> String.valueOf(CookieManager.getInstance().getCookie(page)).contains("ISESSIONID="));
		assertEquals(1, shadowOf((WebView) a.findViewById(R.id.setup_webview)).getReloadInvocations());	// the page again, with the session
		assertTrue(dvr.requests().toString().contains("/cgi-bin/webra.fcgi?login"));

		a.findViewById(R.id.title_btn_liveview).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(conn.getHttpPort(), ((Connection) next.getParcelableExtra("conn")).getHttpPort());
	}

	/** A user with search but no setup authority is told so on both setup screens; the older one loads its page by model. */
	@Test
	public void userWithoutSetupAuthorityIsRefused() throws Exception {
		Connection conn = startDvr(false, "viewer", "view1");
		for (Class<? extends Activity> screen : java.util.Arrays.asList(DVRSetupActivity.class, SetupActivity.class)) {
			// Cleared per screen so the alert left by the first screen cannot satisfy the second
			// screen's wait.
			ShadowDialog.reset();
			Activity a = open(screen, conn);
			assertEquals("http://127.0.0.1:" + dvr.httpPort() + "/html/setup_cam_cam.htm?no_frame",
					shadowOf((WebView) a.findViewById(R.id.setup_webview)).getLastLoadedUrl());
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("No permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}

	/** A DVR gone from http and https: each setup screen's authority request ends after one https try. */
	@Test
	public void unreachableDvrStopsRetrying() throws Exception {
		Connection conn = startDvr(false, "admin", "1234");
		// Stopped before any screen opens, so no request made by the screens gets an answer.
		dvr.stop();
		for (Class<? extends Activity> screen : java.util.Arrays.asList(DVRSetupActivity.class, SetupActivity.class)) {
			open(screen, conn);
			assertTrue(LiveViewActivityTest.settles(RequestManager.getInstance().getRequestQueue(), conn.getHttpPort()));
		}
	}
}
