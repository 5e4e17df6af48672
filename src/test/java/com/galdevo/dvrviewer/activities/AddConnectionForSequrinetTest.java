/*
 * Checks adding a cloud-registered DVR on AddConnectionForSequrinet against an account on a local
 * CloudStandIn and a DvrStandIn that reports a MAC. logIn runs before each test: it points
 * IpexApiRequest.HOST at that server, saves the account's ID and password, runs the app's own
 * login until a token is stored, and opens the screen. Each test fills the form through fill and
 * touch and waits for the screen to finish. assertRegistered then looks for the camera on the
 * account, in ITX.serverList and in the database, and stop shuts both servers after each test.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudStandIn;
import standin.dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddConnectionForSequrinetTest {
	private CloudStandIn cloud;
	private DvrStandIn dvr;
	/**
	 * The screen under test; addByQrCodeExtras replaces it with one built from its own intent, and
	 * the helpers always use the current one.
	 */
	private AddConnectionForSequrinet a;

	/** A logged-in cloud user (the app's own login keeps the token) on the add screen. */
	@Before
	public void logIn() throws Exception {
		cloud = CloudStandIn.start(0);
		// HOST is static, so requests sent through IpexApiRequest from here on go to this local
		// server.
		IpexApiRequest.HOST = cloud.url();
		cloud.addAccount("alice", "pass123", "alice@example.com", "C-7");
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.mac = "0200000000A1";
		dvr = new DvrStandIn(s);
		dvr.start();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("SequriID", "alice").putString("SequriPW", "pass123").commit();
		// The callbacks do nothing; the login's end is seen by the token appearing in preferences.
		new SequrinetLoginModule(app, new SequrinetLoginModule.AfterLogin() {
			public void funcAfterLogin() {
			}
			public void failToLogin() {
			}
		}).sequrinetLogin();
		// Waits for a non-empty X-AUTH-TOKEN; waitFor fails the test if none appears in 30 s.
		waitFor(() -> !app.getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("X-AUTH-TOKEN", "").isEmpty());
		// serverList is static and outlives each test, so it is emptied to make assertRegistered's
		// size of 1 hold.
		ITX.serverList.clear();
		ShadowChoreographer.setPaused(true); // the screen's hint animation restarts itself without end
		a = Robolectric.buildActivity(AddConnectionForSequrinet.class).setup().get();
	}

	@After
	public void stop() {
		// addByDdnsOverHttps replaces dvr, so this stops whichever server is current.
		dvr.stop();
		cloud.stop();
	}

	/** DDNS mode: the MAC comes from the DVR, then the camera is registered, stored and listed. */
	@Test
	public void addByDdnsAsksTheDvrForItsMac() throws Exception {
		// An up touch on DDNS selects that mode before the host and ports are filled.
		touch(R.id.DDNS, MotionEvent.ACTION_UP);
		fill("Front", "127.0.0.1", dvr.httpPort(), dvr.rtspPort());
		touch(R.id.save_add_sequrinet_server, MotionEvent.ACTION_UP);
		waitFor(() -> a.isFinishing());
		assertRegistered("0200000000A1", "Front");
	}

	/** DDNS mode, a DVR that speaks only https: the http try fails without a message, the https one gives the MAC. */
	@Test
	public void addByDdnsOverHttps() throws Exception {
		// The server from logIn is stopped and replaced by one that serves https on new ports.
		dvr.stop();
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.mac = "0200000000A1";
		s.https = true;
		dvr = new DvrStandIn(s);
		dvr.start();
		touch(R.id.DDNS, MotionEvent.ACTION_UP);
		fill("Front", "127.0.0.1", dvr.httpPort(), dvr.rtspPort());
		touch(R.id.save_add_sequrinet_server, MotionEvent.ACTION_UP);
		waitFor(() -> a.isFinishing());
		assertRegistered("0200000000A1", "Front");
		// The latest toast still being the login's shows the failed http try raised no message.
		assertEquals(a.getString(R.string.ipex_logged_in), ShadowToast.getTextOfLatestToast()); // the login's, no error since
	}

	/** Opened in add-by-QR-code mode with the code's fields: they fill the form; a port of more digits than an int
	 * holds is refused with its message. */
	@Test
	public void addByQrCodeExtras() throws Exception {
		// The http port has 11 digits, beyond an int's largest value of 2147483647.
		a = Robolectric.buildActivity(AddConnectionForSequrinet.class, new Intent(RuntimeEnvironment.getApplication(), AddConnectionForSequrinet.class)
				.putExtra("funcNum", 108).putExtra("url", "127.0.0.1").putExtra("httpport", "99999999999")
				.putExtra("rtspport", "" + dvr.rtspPort()).putExtra("mac", "0200000000B3")).setup().get();
		// A null host keeps the address and ports the extras put in the form.
		fill("Yard", null, 0, 0);
		touch(R.id.save_add_sequrinet_server, MotionEvent.ACTION_UP);
		// The refusal is the port text followed by the resource string.
		assertEquals("99999999999" + a.getString(R.string.add_dvr_err_httpabalable), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.httpport_add)).setText("" + dvr.httpPort());
		touch(R.id.save_add_sequrinet_server, MotionEvent.ACTION_UP);
		waitFor(() -> a.isFinishing());
		assertRegistered("0200000000B3", "Yard");
	}

	/** QR mode: the scanner app's result fills id (MAC), ddns, p1 (http) and p2 (rtsp). */
	@Test
	public void addByQrCode() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// A down touch opens the scanner, after the camera permission has been granted.
		touch(R.id.conn_add_by_qrcode_for_sequrinet, MotionEvent.ACTION_DOWN);
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.dallaria.zxing.client.android.SCAN", scan.intent.getAction());
		// Hands back an OK result with a SCAN_RESULT extra, as the scanner activity would return
		// it.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "itx://cam?id=0200000000B2&ddns=127.0.0.1&p1=" + dvr.httpPort() + "&p2=" + dvr.rtspPort()));
		assertEquals("0200000000B2", text(R.id.macaddr_add));
		fill("Yard", null, 0, 0);
		touch(R.id.save_add_sequrinet_server, MotionEvent.ACTION_UP);
		waitFor(() -> a.isFinishing());
		assertRegistered("0200000000B2", "Yard");
	}

	/**
	 * The MAC must be the only camera on the account and the only entry in serverList, and the
	 * stored row must carry it with a positive sequri_idx.
	 */
	private void assertRegistered(String mac, String name) {
		assertEquals(Arrays.asList(mac), cloud.cameraMacs("alice"));
		assertEquals(1, ITX.serverList.size());
		assertEquals(mac, ITX.serverList.get(0).mac);
		DBAdapter da = DBAdapter.getInstance(a).open();
		Cursor c = da.fetchConnection(name);
		assertEquals(mac, c.getString(c.getColumnIndexOrThrow("mac")));
		assertEquals("127.0.0.1", c.getString(c.getColumnIndexOrThrow("url")));
		assertEquals(dvr.httpPort(), c.getInt(c.getColumnIndexOrThrow("http_port")));
		assertTrue(c.getInt(c.getColumnIndexOrThrow("sequri_idx")) > 0);
		da.close();
	}

	private void fill(String name, String host, int http, int rtsp) {
		((EditText) a.findViewById(R.id.dvr_server_name_for_sequrinet)).setText(name);
		((EditText) a.findViewById(R.id.user_id_for_sequrinet)).setText("admin");
		((EditText) a.findViewById(R.id.user_pw_for_sequrinet)).setText("1234");
		// A null host leaves the address and ports as the screen already shows them.
		if (host != null) {
			((EditText) a.findViewById(R.id.ipaddr_add)).setText(host);
			((EditText) a.findViewById(R.id.httpport_add)).setText("" + http);
			((EditText) a.findViewById(R.id.rtspport_add)).setText("" + rtsp);
		}
	}

	private String text(int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private void touch(int id, int action) {
		// Each touch is at (0,0) and time 0; some controls act on the down and others on the up,
		// so the caller picks the action.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Runs the main looper until done, at most 30 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 50 ms of real time so other threads progress, then moves the looper's
		// clock 50 ms; 600 rounds give the 30 s.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		// Checking once more makes a timeout fail with an assertion rather than return quietly.
		assertTrue(done.getAsBoolean());
	}
}
