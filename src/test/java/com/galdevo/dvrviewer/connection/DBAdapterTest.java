/*
 * Exercises the DBAdapter singleton on the test application's database: rows are added, then read
 * back through cursors by id, by name, in insertion order and, for cloud cameras, by index. The
 * counts assume each test starts with an empty table.
 */
package com.galdevo.dvrviewer.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	/** The edit screen reads the row by id and the duplicate-name count after close; an update keeps the row. */
	@Test
	public void fetchByIdAndNameAndUpdate() {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		da.open();
		// The returned row id is what later updates and fetches by id use.
		long a = da.addConnection("dvr-a", "127.0.0.1", 8080, 554, "admin", "pw", 1, null, null, -1);
		da.addConnection("dvr-b", "127.0.0.1", 8081, 555, "", "", 0, null, null, -1);
		assertEquals(2, da.CountRecord());
		da.updateConnection(a, "dvr-c", "localhost", 80, 5554, "u", "p", 0, null, null, -1);
		Cursor byName = da.fetchConnection("dvr-b");
		Cursor gone = da.fetchConnection("dvr-a");
		Cursor c = da.fetchConnection(a);
		// The cursors are only read after close, so they must stay usable past it.
		da.close();
		assertEquals(1, byName.getCount());
		assertEquals(0, gone.getCount());
		// Read without moveToFirst, so the cursor from fetchConnection by id is expected to sit on
		// its row already.
		assertEquals("dvr-c", c.getString(c.getColumnIndexOrThrow("dvr_server_name")));
		assertEquals(5554, c.getInt(c.getColumnIndexOrThrow("rtsp_port")));
		// open() returns the adapter, so it can be chained; an id nobody inserted, a + 99, gives
		// an empty cursor.
		assertEquals(0, da.open().fetchConnection(a + 99).getCount());
		da.close();
	}

	/** The export loop walks every row with moveToNext; deleteAll empties the list before an import. */
	@Test
	public void listInOrderThenDeleteAll() {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		da.addConnection("one", "h1", 1, 2, "", "", 0, null, null, -1);
		da.addConnection("two", "h2", 3, 4, "", "", 0, null, null, -1);
		Cursor c = da.fetchAllConnectionInfo();
		// A new cursor starts before the first row, so the first moveToNext lands on the first
		// inserted row.
		c.moveToNext();
		assertEquals("one", c.getString(c.getColumnIndexOrThrow("dvr_server_name")));
		c.moveToNext();
		assertEquals("two", c.getString(c.getColumnIndexOrThrow("dvr_server_name")));
		assertFalse(c.moveToNext());
		da.deleteAllConnection();
		assertEquals(0, da.CountRecord());
		da.close();
	}

	/** Cloud cameras: login read by position (2 id, 3 pw, 4 auto, 5 index, 6 account), updated and removed by index. */
	@Test
	public void cloudCameraByIndex() {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		da.addConnection_for_sequri("00:11", "u", "p", 1, 7, "cam7", "me@x");
		// This connection row and the cloud camera row above share MAC "00:11" and index 7, which
		// is what links them.
		da.addConnection("cam7", "10.0.0.1", 80, 554, "u", "p", 1, "00:11", "me@x", 7);
		da.addConnection("dvr", "h", 80, 554, "", "", 0, null, null, -1);
		da.updateConnection_for_sequri("00:11", "u2", "p2", 0, 7);
		da.updateConnection_SequrinetIdx("cam7b", "127.0.0.1", 81, 555, "u2", "p2", 0, "00:11", "me@x", 7);
		Cursor c = da.fetchConnection_for_Sequri(1L, 7);
		assertEquals("u2", c.getString(2));
		assertEquals("p2", c.getString(3));
		assertEquals(0, c.getInt(4));
		assertEquals(7, c.getInt(5));
		assertEquals("me@x", c.getString(6));
		Cursor row = da.fetchConnection("cam7b");
		assertEquals(81, row.getInt(row.getColumnIndexOrThrow("http_port")));
		// Deleting index 7 removes both the cloud camera entry and its connection row, so only
		// "dvr" remains and the count is 1.
		da.deleteConnection_SequrinetIdx(7);
		assertEquals(0, da.fetchAllConnectionInfo_for_sequri().getCount());
		assertEquals(1, da.CountRecord());
		da.close();
	}
}
