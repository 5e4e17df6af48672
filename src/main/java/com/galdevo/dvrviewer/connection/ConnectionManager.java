/*
 * Gives one shared point for loading a saved Connection from the database by row id. Each lookup
 * opens the DBAdapter, reads one cursor row into a Connection and closes it again.
 */
package com.galdevo.dvrviewer.connection;

import android.content.Context;
import android.database.Cursor;

public class ConnectionManager {

	private static ConnectionManager self = null;

	private Context mContext;
	private DBAdapter mDBAdaptor;

	private ConnectionManager(Context context) {
		mContext = context;
		mDBAdaptor = DBAdapter.getInstance(mContext);
	}

	public static ConnectionManager getInstance(Context context) {
		// The context from the first call is kept for the life of the process, and contexts from
		// later calls are ignored.
		if (self == null) {
			self = new ConnectionManager(context);
		}
		return self;
	}



	public Connection getConnection(long rowId) {
		mDBAdaptor.open();

		Connection conn = null;
		Cursor c = mDBAdaptor.fetchConnection(rowId);

		// If the cursor is null or empty, conn stays null and the caller gets null.
		if (c != null && c.getCount() > 0) {
			String dvrServerName = c.getString(c
					.getColumnIndexOrThrow("dvr_server_name"));
			String url = c.getString(c
					.getColumnIndexOrThrow("url"));
			int httpPort = c.getInt(c
					.getColumnIndexOrThrow("http_port"));
			int rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
			String userId = c.getString(c.getColumnIndexOrThrow("user_id"));
			String userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));
			
			int autoLogin = c.getInt(c.getColumnIndexOrThrow("auto_login"));
			
			
			// Stored rows fill only the basic fields here: the Sequrinet flag is false, the mac is
			// empty, the camera index is -1 and the mode is "m"; useSSL stays UNKNOWN.
			conn = new Connection(rowId, dvrServerName, url, httpPort,
						rtspPort, userId, userPw,autoLogin,false,"",-1,"m");
		}

		
		// The adapter is closed on every path, including when no row was found.
		mDBAdaptor.close();
		if (c != null) {
			c.close();
		}
		
		return conn;
	}
}
