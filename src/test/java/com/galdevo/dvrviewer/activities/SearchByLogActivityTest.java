/*
 * Runs the DVR event-log search two ways against a DvrStandIn started on free ports: through
 * SearchByLogActivity's list, and directly through SearchController.searchEventLog. The screen
 * test seeds one event and sets the static ITX time-zone manager and model that the screen reads.
 * It then waits for rows by pumping the main looper, and narrows the date range with the date
 * dialogs. The controller test checks the filter, a refused login, the next request after a closed
 * port, and an answer that holds a blank line. stop clears the time-zone manager, so it does not
 * carry over to later tests.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.SearchController;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchByLogActivityTest {

	/**
	 * Built inside each test, so it is still null in stop if a test failed before creating it.
	 */
	private DvrStandIn dvr;

	@After
	public void stop() {
		if (dvr != null) dvr.stop();
		// ITX.mytzman is static; clearing it makes later tests start without the UTC manager set
		// in listsTheDvrLog.
		ITX.mytzman = null;
	}

	/** The DVR's log for today lists each entry's number, channel, DVR time and text; an empty range lists none. */
	@Test
	public void listsTheDvrLog() throws Exception {
		// Seconds since the epoch; placing the event one minute back keeps it inside today's
		// range, which the screen asks for first.
		long now = System.currentTimeMillis() / 1000;
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		// Each event is an {epoch seconds, event code} pair; the screen shows its own text for the
		// code, which is checked below.
		s.events.add(new Object[] { now - 60, "15.1.1.SYSTEM" });
		dvr = new DvrStandIn(s);
		dvr.start();
		// Time-zone table for MyTimeZoneManager with index 0 named UTC, so the screen shows DVR
		// times in UTC, matching the formatter used for the expected row.
		Map<String, String> tz = new HashMap<>();
		tz.put("tz_idx", "0");
		tz.put("tz_name", "UTC");
		tz.put("count", "0");
		ITX.mytzman = new MyTimeZoneManager(tz);
		// The model comes from the DvrStandIn settings, so the screen and the DVR agree on it.
		ITX.infoModel = s.model;

		Connection conn = new Connection(1, "dvr", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), s.user, s.password, 1, false, null, -1, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchByLogActivity.class).putExtra("conn", conn);
		SearchByLogActivity a = Robolectric.buildActivity(SearchByLogActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.search_by_log_list);
		// The first answer must list at least one row; the check below also needs a row from the
		// DVR's log beyond the seeded event.
		waitForRows(list, 1);
		// Flattens every row to no|ch|time|text| lines, so one contains check can match two
		// neighbouring rows in order.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.log_view_log_no, R.id.log_view_log_ch, R.id.log_view_log_datetime, R.id.log_view_log_data })
				rows.append(((TextView) row.findViewById(id)).getText()).append('|');
			rows.append('\n');
		}
		SimpleDateFormat dvrTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		dvrTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Needs a SYSTEM STARTED row followed at once by row 2 on channel 2 at the UTC time of now
		// minus 60 s (for example 2023/11/14 22:12:20 for a now of 22:13:20); the whole dump is
		// the failure message.
		assertTrue(rows.toString(), rows.toString().contains("|SYSTEM STARTED|\n2|2|" + dvrTime.format((now - 60) * 1000) + "|MOTION DETECTION ON : 2|"));
		// DatePickerDialog months are 0-based, so this is 1 to 2 January 2020, a range before any
		// event.
		pickDay(a, R.id.search_by_log_from, 2020, 0, 1);
		pickDay(a, R.id.search_by_log_to, 2020, 0, 2);
		a.findViewById(R.id.search_by_log_search).performClick();
		// With 0, waitForRows waits for the list to be empty rather than for a minimum count.
		waitForRows(list, 0);
		// An empty result is shown as an empty list, with no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The event log request as the controller sends it: the alarm filter reaches the DVR; a refused login gives status 401;
	 * after a DVR that is off the next is asked over http again, and the https try leaves the app's default
	 * certificate check as it was; a blank line in an answer is passed over. */
	@Test
	public void controllerSearchesTheLog() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		s.events.add(new Object[] { now - 60, "14.1.0.SYSTEM" });
		dvr = new DvrStandIn(s);
		dvr.start();
		SearchController search = new SearchController();
		// The numeric flags after the password choose what is searched; with the first flag 0, the
		// seeded system entry must be missing from the map while other entries (log0) remain.
		Map<String, String> map = search.searchEventLog("127.0.0.1", dvr.httpPort(), s.user, s.password, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1);
		assertTrue(map.toString(), map.containsKey("log0") && !map.containsValue("14.1.0.SYSTEM"));
		// Wrong password; the map reports the HTTP status under response_status_code.
		assertEquals("401", search.searchEventLog("127.0.0.1", dvr.httpPort(), s.user, "nope", 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1)
				.get("response_status_code"));

		// Kept so the test can later check that the https attempt did not replace the process-wide
		// default factory.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		int off;
		// Binds a free port and closes it again at once, which leaves a port with no listener, so
		// the request to it fails.
		try (ServerSocket ss = new ServerSocket(0)) {
			off = ss.getLocalPort();
		}
		// Result ignored: only its effect on the next request is checked.
		search.searchEventLog("127.0.0.1", off, s.user, s.password, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1);
		// The working DVR serves plain http and must answer 200, so the earlier failure did not
		// leave the controller on https.
		assertEquals("200", search.searchEventLog("127.0.0.1", dvr.httpPort(), s.user, s.password, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1)
				.get("response_status_code"));
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());

		// Loopback server whose body has an empty CRLF line between two key=value lines; the
		// parser must skip it and still read result_count as 0.
		HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		blank.createContext("/", ex -> {
			byte[] b = "return_code=0x00000000\r\n\r\nresult_count=0\r\n".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		blank.start();
		try {
			assertEquals("0", search.searchEventLog("127.0.0.1", blank.getAddress().getPort(), s.user, s.password, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1)
					.get("result_count"));
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			blank.stop(0);
		}
	}

	/**
	 * Opens the date dialog from the given button, sets the date (month 0-based) and confirms,
	 * then idles the main looper so the screen's date listener runs before the next step.
	 */
	private static void pickDay(SearchByLogActivity a, int button, int year, int month, int day) {
		a.findViewById(button).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, idling the main looper each time so answers
	 * delivered there reach the adapter; on timeout it fails with the last row count.
	 */
	private static void waitForRows(ListView list, int atLeast) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int n = list.getAdapter().getCount();
			if (atLeast == 0 ? n == 0 : n >= atLeast) return;
			Thread.sleep(50);
		}
		throw new AssertionError("rows: " + list.getAdapter().getCount());
	}
}
