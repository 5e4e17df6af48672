/*
 * Checks that GaldeVoSetupActivity keeps its HD toggle in the "PrefName" shared preferences across
 * a rebuilt activity, exports the DBAdapter connections as a JSON array to galdeVo/serverlist.txt
 * on external storage, and imports that file back. An import replaces the stored list, and a file
 * with any bad entry leaves it untouched. The export's output file is then rewritten by the test
 * for each import case. The DBAdapter singleton is opened only around each read or write and
 * closed again before the screen works on the same database.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GaldeVoSetupActivityTest {

	/**
	 * Sends only an ACTION_DOWN. The confirm dialog is expected straight after it, so the button
	 * must act on the touch-down alone.
	 */
	private static void press(GaldeVoSetupActivity a, int id) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("?"));	// it asks before the file is touched
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the confirm posted to the main thread, such as the result toast,
		// before the caller asserts on it.
		ShadowLooper.idleMainLooper();
	}

	/** The HD toggle is kept; export writes the list file (valid JSON); import replaces the list with
	 * the file's; a file with a bad entry keeps the list, with a message. */
	@Test
	public void hdToggleExportImport() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Storage permissions are granted up front so that export and import reach the file
		// without a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DBAdapter da = DBAdapter.getInstance(app).open();
		da.addConnection("old \"dvr\" \\1", "127.0.0.1", 8080, 554, "admin", "pw-secret", 1, null, null, -1);
		da.close();

		ActivityController<GaldeVoSetupActivity> ctl = Robolectric.buildActivity(GaldeVoSetupActivity.class).setup();
		GaldeVoSetupActivity a = ctl.get();
		ToggleButton hd = a.findViewById(R.id.check_galdevo_setup_hd);
		hd.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		hd.performClick();
		// Turning the toggle on stores the string "HD" under the key "HD".
		assertEquals("HD", app.getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("HD", ""));
		ctl.pause().stop().destroy();
		a = Robolectric.buildActivity(GaldeVoSetupActivity.class).setup().get();
		assertTrue(((ToggleButton) a.findViewById(R.id.check_galdevo_setup_hd)).isChecked());

		press(a, R.id.export_server_list);
		File file = new File(Environment.getExternalStorageDirectory(), "galdeVo/serverlist.txt");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		JSONArray out = new JSONArray(text);
		assertEquals(1, out.length());
		assertEquals("old \"dvr\" \\1", out.getJSONObject(0).getString("servername"));
		// The HTTP port is stored as the int 8080 but exported as the string "8080".
		assertEquals("8080", out.getJSONObject(0).getString("httpport"));
		assertEquals("pw-secret", out.getJSONObject(0).getString("pw"));
		// Importing the file that was just exported ends with the done toast.
		press(a, R.id.import_server_list);
		assertEquals(a.getString(R.string.server_list_update_done), ShadowToast.getTextOfLatestToast());

		Files.write(file.toPath(), ("[{\"servername\":\"dvr 1\",\"url\":\"127.0.0.1\",\"httpport\":\"8081\",\"rtspport\":\"5541\",\"user\":\"admin\",\"pw\":\"a\",\"autoLogin\":\"1\"},"
				+ "{\"servername\":\"dvr 2\",\"url\":\"localhost\",\"httpport\":\"8082\",\"rtspport\":\"5542\",\"user\":\"\",\"pw\":\"\",\"autoLogin\":\"0\"}]")
				.getBytes(StandardCharsets.UTF_8));
		press(a, R.id.import_server_list);
		Cursor c = da.open().fetchAllConnectionInfo();
		assertEquals(2, c.getCount());
		c.moveToNext();
		assertEquals("dvr 1", c.getString(c.getColumnIndexOrThrow("dvr_server_name")));
		assertEquals("a", c.getString(c.getColumnIndexOrThrow("user_pw")));
		c.moveToNext();
		assertEquals(5542, c.getInt(c.getColumnIndexOrThrow("rtsp_port")));
		c.close();
		da.close();

		// Two bad second entries: in one the httpport "80a" is not a number, in the other "url" is
		// missing. The first entry, dvr 3, is valid in both files.
		for (String bad : new String[] { "\"url\":\"x\",\"httpport\":\"80a\"", "\"httpport\":\"80\"" }) {
			Files.write(file.toPath(), ("[{\"servername\":\"dvr 3\",\"url\":\"x\",\"httpport\":\"80\",\"rtspport\":\"1\",\"user\":\"\",\"pw\":\"\",\"autoLogin\":\"0\"},"
					+ "{\"servername\":\"dvr 4\"," + bad + ",\"rtspport\":\"1\",\"user\":\"\",\"pw\":\"\",\"autoLogin\":\"0\"}]").getBytes(StandardCharsets.UTF_8));
			press(a, R.id.import_server_list);
			assertEquals(a.getString(R.string.server_list_import_failed), ShadowToast.getTextOfLatestToast());
			// Still the two rows from the last good import, so dvr 3 was not added. An import is
			// all-or-nothing.
			assertEquals(2, da.open().fetchAllConnectionInfo().getCount());
			da.close();
		}
	}
}
