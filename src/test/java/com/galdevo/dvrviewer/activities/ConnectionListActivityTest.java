/*
 * Covers the connection list: the splash leading to it, rows from the database with cloud entries
 * marked, long-tap editing, refresh on resume, and connecting to an https DvrStandIn with a retry
 * after a bad password. Rows are stored through DBAdapter before the activity is built, and pause
 * then resume makes it read them again. The connect test uses the waitFor and tap helpers of
 * LiveViewActivityTest and catches each requested activity in the next array.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;
import com.galdevo.dvrviewer.view.LoginInputDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListActivityTest {

	/** With no cloud account saved, the splash opens the connection list once its fade-in ends. */
	@Test
	public void splashOpensConnectionList() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		// Moves the looper's clock on two seconds so the delayed start runs without real waiting.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ConnectionListActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The list shows the DB's rows (cloud cameras marked), a long tap edits by row id, a return refreshes. */
	@Test
	public void listShowsRowsAndEdits() {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		// The row id is kept to check that the edit intent carries it.
		long dvr = da.addConnection("front door", "127.0.0.1", 8080, 554, "admin", "1234", 1, null, null, -1);
		// This row has a MAC, an owner and an index of 3, while the first has nulls and -1; only
		// this one should show the logo.
		da.addConnection("cloud cam", "127.0.0.1", 8081, 555, "admin", "1234", 1, "00:11:22:33:44:55", "me", 3);
		da.close();

		ActivityController<ConnectionListActivity> ctl = Robolectric.buildActivity(ConnectionListActivity.class).setup();
		ListView list = ctl.get().findViewById(R.id.connection_list);
		assertEquals(2, list.getAdapter().getCount());
		// getView builds a row view directly, so its children can be read without laying out the
		// list.
		View row0 = list.getAdapter().getView(0, null, list);
		View row1 = list.getAdapter().getView(1, null, list);
		assertEquals("front door", ((TextView) row0.findViewById(R.id.item)).getText().toString());
		assertEquals(View.GONE, row0.findViewById(R.id.imgsecurylogo).getVisibility());
		assertEquals(View.VISIBLE, row1.findViewById(R.id.imgsecurylogo).getVisibility());

		// The id passed is the database id, which the intent's _id extra must equal.
		list.getOnItemLongClickListener().onItemLongClick(list, row0, 0, dvr);
		Intent edit = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(EditConnection.class.getName(), edit.getComponent().getClassName());
		assertEquals(dvr, edit.getLongExtra("_id", -1));

		// The row is changed behind the list, so only the pause and resume below can bring the new
		// name in.
		da.open().updateConnection(dvr, "back door", "127.0.0.1", 8080, 554, "admin", "1234", 1, null, null, -1);
		da.close();
		ctl.pause().resume();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("back door", ((TextView) row.findViewById(R.id.item)).getText().toString());
	}

	/** Connecting from the list: an https DVR connects every time (http fails, https answers); after a wrong password,
	 * Retry asks for the ID and password, and the corrected password connects. */
	@Test
	public void httpsDvrConnectsEachTimeAndRetryAsksForLogin() throws Exception {
		DvrStandIn.Settings st = new DvrStandIn.Settings();
		st.httpPort = 0;
		st.rtspPort = 0;
		st.https = true;
		DvrStandIn dvr = new DvrStandIn(st);
		dvr.start();
		try {
			DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
			da.addConnection("https dvr", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "1234", 1, null, null, -1);
			da.addConnection("wrong", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "4321", 1, null, null, -1);
			da.close();
			Activity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
			ListView lv = list.findViewById(R.id.connection_list);
			// A one-element array, so the lambda can keep the intent it takes off the queue.
			final Intent[] next = new Intent[1];
			// getNextStartedActivity removes what it returns, so each of the five rounds waits for
			// a new start request from its own click.
			for (int i = 1; i <= 5; i++) {
				lv.performItemClick(null, 0, 0);
				assertTrue("connect " + i, LiveViewActivityTest.waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null, 20000));
			}

			// Row 1 is the one stored with the wrong password.
			lv.performItemClick(null, 1, 1);
			assertTrue(LiveViewActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog, 20000));
			// Retry replaces the failure dialog with the login input dialog, which then becomes
			// the latest dialog.
			LiveViewActivityTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_loginfail_retry));
			Dialog ask = ShadowDialog.getLatestDialog();
			assertTrue(ask instanceof LoginInputDialog);
			((EditText) ask.findViewById(R.id.input_password)).setText("1234");
			LiveViewActivityTest.tap(ask.findViewById(R.id.btn_logindialog_ok));
			assertTrue(LiveViewActivityTest.waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null, 20000));
			// The live screen's intent carries the row's own name with the password typed in the
			// dialog.
			assertEquals("wrong", ((Connection) next[0].getParcelableExtra("conn")).getDvrServerName());
			assertEquals("1234", ((Connection) next[0].getParcelableExtra("conn")).getUserPw());
		} finally {
			// The server is stopped in finally, even when an assertion above fails.
			dvr.stop();
		}
	}
}
