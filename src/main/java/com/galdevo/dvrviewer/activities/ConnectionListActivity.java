/*
 * Lists the saved DVRs and cloud cameras and connects to the one the user taps. Each resume
 * reloads ITX.serverList from DBAdapter. The adapter built in onCreate shows that same shared
 * list, so the list is refilled in place rather than replaced. A tap builds a Connection from the
 * row and hands it to LoginModule together with mHandler. mHandler then acts on the outcome:
 * success opens LiveViewActivity, failure offers a retry dialog, and message 109 saves a cloud
 * camera's looked-up address to the DB. A long tap opens the matching edit screen.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.DiskLruImageCache;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.ServerInfo;
import com.galdevo.dvrviewer.activities.util.ServerListAdapter;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

/**
 * The saved DVRs (ITX.serverList, built from the DB on every resume). A tap connects through
 * LoginModule and opens the live view; a long tap edits the row (cloud cameras on the cloud
 * camera screen).
 */
public class ConnectionListActivity extends Activity {
	/**
	 * Sent as "funcNum" when a cloud camera row is long-tapped, so AddConnectionForSequrinet opens
	 * with that camera's saved fields.
	 */
	private static final int EDIT_SERVER_SEQURI = 104;

	private Activity activity;
	private ServerListAdapter adapter;
	/**
	 * Holds the last Connection tried, so the retry dialog's callback can reconnect with it after
	 * a failure.
	 */
	private Connection conn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.connection_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		activity = this;

		((TextView) findViewById(R.id.menu_conn_title)).setText(R.string.conn_list_title);
		getWindow().findViewById(R.id.btnMap).setVisibility(View.GONE);
		findViewById(R.id.btn_galdevo_setup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, GaldeVoSetupActivity.class));
			}
		});
		findViewById(R.id.btn_sequrinet_setting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, SequrinetSettingActivity.class));
			}
		});
		findViewById(R.id.btn_add_sequrinet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, AddConnectionForSequrinet.class));
			}
		});
		findViewById(R.id.btn_push_notification_center).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, SequrinetPushNotificationCenterActivity.class));
			}
		});

		ListView list = findViewById(R.id.connection_list);
		// The adapter keeps a reference to ITX.serverList, and fillData clears and refills that
		// same list, so notifyDataSetChanged is enough to redraw it.
		adapter = new ServerListAdapter(this, ITX.serverList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ServerInfo s = ITX.serverList.get(pos);
				conn = new Connection(s.rowID, s.servername, s.host, s.httpport, s.rtspport, s.userId, s.userPw,
						s.auto_login, s.sequryLogo, s.mac, s.idx, s.inputMode);
				LoginModule.connectedDDNSFlag = true;
				// The activity and handler are set before doConnect so that the connect result is
				// delivered to mHandler on this screen.
				LoginModule.getInstance().setActivity_before_doConnect(activity, mHandler);
				LoginModule.getInstance().doConnect(conn);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				ServerInfo s = ITX.serverList.get(pos);
				Intent intent;
				// Cloud camera rows (fillData sets sequryLogo when sequri_idx is 0 or more) carry
				// all their fields in the extras. Other rows pass only their DB row id.
				if (s.sequryLogo) {
					intent = new Intent(activity, AddConnectionForSequrinet.class);
					intent.putExtra("funcNum", EDIT_SERVER_SEQURI);
					intent.putExtra("idx", s.idx);
					intent.putExtra("url", s.host);
					intent.putExtra("httpport", s.httpport);
					intent.putExtra("rtspport", s.rtspport);
					intent.putExtra("serverName", s.servername);
					intent.putExtra("userId", s.userId);
					intent.putExtra("userPw", s.userPw);
					intent.putExtra("mac", s.mac);
					intent.putExtra("autologin", s.auto_login);
					intent.putExtra("inputmode", s.inputMode);
				} else {
					intent = new Intent(activity, EditConnection.class);
					intent.putExtra("_id", s.rowID);
				}
				startActivity(intent);
				// Returning true consumes the long tap, so the plain tap listener does not also
				// start a connection.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up rows added or edited on the screens started from
		// here.
		fillData();
	}

	/** Rebuilds the list from the DB, with each row's cached preview (key: row id, "s" + index for cloud cameras). */
	private void fillData() {
		DiskLruImageCache cache = DiskLruImageCache.getDiskLruImageCache(this, "", 0, Bitmap.CompressFormat.JPEG, 70);
		ITX.serverList.clear();
		DBAdapter da = DBAdapter.getInstance(this);
		da.open();
		Cursor c = da.fetchAllConnectionInfo();
		while (c.moveToNext()) {
			long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
			int idx = c.getInt(c.getColumnIndexOrThrow("sequri_idx"));
			// A sequri_idx of 0 or more marks a cloud camera and selects the preview cache key.
			// For example, idx 3 reads key "s3", while a DVR row with id 12 and a negative idx
			// reads key "12".
			boolean cloud = idx >= 0;
			ITX.serverList.add(new ServerInfo(rowId,
					c.getString(c.getColumnIndexOrThrow("dvr_server_name")),
					cache.getBitmap(cloud ? "s" + idx : Long.toString(rowId)),
					cloud,
					c.getString(c.getColumnIndexOrThrow("mac")),
					c.getString(c.getColumnIndexOrThrow("user_id")),
					c.getString(c.getColumnIndexOrThrow("user_pw")),
					idx,
					c.getString(c.getColumnIndexOrThrow("url")),
					c.getInt(c.getColumnIndexOrThrow("http_port")),
					c.getInt(c.getColumnIndexOrThrow("rtsp_port")),
					c.getInt(c.getColumnIndexOrThrow("auto_login")),
					"m", "", false));
		}
		// The cursor and the DB are closed before the adapter is told to redraw, since the rows
		// have already been copied into ServerInfo objects.
		c.close();
		da.close();
		adapter.notifyDataSetChanged();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On success the Connection in msg.obj goes to the live view, along with its cloud
			// flag.
			case LoginModule.CONNECT_SUCCESS:
				Intent intent = new Intent(activity, LiveViewActivity.class);
				intent.putExtra("conn", (Connection) msg.obj);
				intent.putExtra("IsSequrynet", ((Connection) msg.obj).getIsSequrinet());
				startActivity(intent);
				break;
			case LoginModule.CONNECT_FAIL:
				// The failed attempt's Connection replaces conn, so the retry below reuses exactly
				// what was tried.
				conn = (Connection) msg.obj;
				new LoginFailConfirmDialog(activity, getString(R.string.failtologintitle), getString(R.string.failtologinmsg),
						conn.getUserId(), conn.getUserPw(), new LoginFailConfirmDialog.RetryLogin() {
					public void retryLogin() {
						// connectState is put back to NOCONNECT and the flag is set as on a fresh
						// tap, then the same connection is tried again.
						LoginModule.getInstance().connectState = LoginModule.NOCONNECT;
						LoginModule.connectedDDNSFlag = true;
						conn.setAutoLogin(0);	// doConnect then asks for the ID and password
						LoginModule.getInstance().doConnect(conn);
					}
					public void failLogin() {
					}
				}).show();
				break;
			case 109:
				// the DVR's own address and ports, looked up for a cloud camera
				conn = (Connection) msg.obj;
				DBAdapter da = DBAdapter.getInstance(activity);
				da.open();
				// The update also stores the cloud account ID that SequrinetLoginActivity saved in
				// "PrefName", or "" when none is saved, next to the camera index.
				da.updateConnection_SequrinetIdx(conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(),
						conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getMacAddress(),
						getSharedPreferences("PrefName", MODE_PRIVATE).getString("SequriID", ""), conn.getSequrinetCamIdx());
				da.close();
				break;
			}
		}
	};
}
