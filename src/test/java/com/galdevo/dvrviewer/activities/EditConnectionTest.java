/*
 * Opens EditConnection on a stored row through its _id and presses save with refused and then
 * accepted input, reading each refusal from the latest toast. The saved values are then read back
 * from the database. The second row is there only to supply a name that clashes.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditConnectionTest {

	/** An empty name is refused with its message, another row's name too, a port of more digits than an int holds;
	 * a good edit is saved. */
	@Test
	public void editValidatesThenSaves() {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		long row = da.addConnection("front door", "127.0.0.1", 8080, 554, "admin", "1234", 1, null, null, -1);
		da.addConnection("garage", "127.0.0.1", 8081, 555, "admin", "1234", 1, null, null, -1);
		da.close();

		// _id picks the row whose values the form loads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditConnection.class).putExtra("_id", row);
		EditConnection a = Robolectric.buildActivity(EditConnection.class, intent).setup().get();
		EditText name = a.findViewById(R.id.dvr_server_name);
		assertEquals("front door", name.getText().toString());

		name.setText("");
		a.findViewById(R.id.save).performClick();
		assertEquals(a.getString(R.string.add_dvr_err_servername), ShadowToast.getTextOfLatestToast());
		name.setText("garage");
		a.findViewById(R.id.save).performClick();
		// endsWith, since the toast puts other text in front of the resource string.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(a.getString(R.string.add_dvr_err_serverexist)));
		assertFalse(a.isFinishing());
		name.setText("back door");
		((EditText) a.findViewById(R.id.http_port)).setText("99999999999");
		// The 11-digit port is beyond an int's 2147483647, so it is refused even though the name
		// is now free.
		a.findViewById(R.id.save).performClick();
		assertEquals(a.getString(R.string.add_dvr_err_httpport), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		name.setText("back door");
		((EditText) a.findViewById(R.id.http_port)).setText("9090");
		a.findViewById(R.id.save).performClick();
		assertTrue(a.isFinishing());
		// RESULT_OK is what the screen that opened the editor gets back.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The adapter was closed above, so it is opened again to read the saved row.
		Cursor c = da.open().fetchConnection(row);
		assertEquals("back door", c.getString(c.getColumnIndexOrThrow("dvr_server_name")));
		assertEquals(9090, c.getInt(c.getColumnIndexOrThrow("http_port")));
		c.close();
		da.close();
	}
}
