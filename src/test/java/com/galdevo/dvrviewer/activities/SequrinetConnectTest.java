package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.nomad.pdc.Pdc;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrStandIn;

/** A cloud camera picked from the list is reached by its MAC through the P2P library (the Pdc replacement). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SequrinetConnectTest {
	private DvrStandIn dvr;
	private int dead;
	private ActivityController<LiveViewActivity> live;

	/** A DVR behind a router: neither its stored address nor the DDNS address it reports is reachable. */
	@Before
	public void start() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		dead = s.getLocalPort();
		s.close();
		DvrStandIn.Settings st = new DvrStandIn.Settings();
		st.httpPort = 0;
		st.rtspPort = 0;
		st.mac = "0200000000C3";
		st.ddns = "127.0.0.1:" + dead;
		dvr = new DvrStandIn(st);
		dvr.start();
		System.setProperty("pdc.device.0200000000C3", "127.0.0.1:" + dvr.httpPort() + "," + dvr.rtspPort());
	}

	@After
	public void stop() {
		if (live != null)
			live.pause().stop().destroy();
		Pdc.pdc_finalize();
		dvr.stop();
	}

	private Activity tapCloudCamera(String mac, int autoLogin) {
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		da.addConnection("Front", "127.0.0.1", dead, dead, "admin", "1234", autoLogin, mac, "alice", 1);
		da.close();
		Activity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.connection_list);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return list;
	}

	/** Saved without auto login: the ID/password dialog (auto login on), then relay gives the DVR's ports, DDNS fails,
	 * P2P connects: live pictures come through a Pdc port, with the P2P notice, and the row stays a cloud camera.
	 * A plain DVR tapped next is not taken for P2P. */
	@Test
	public void connectsByMacThroughP2PAndWatchesLive() throws Exception {
		Activity list = tapCloudCamera("0200000000C3", 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		((CheckBox) ask.findViewById(R.id.chk_auto_login_for_sequrinet)).setChecked(true);
		LiveViewActivityTest.tap(ask.findViewById(R.id.btn_logindialog_ok));
		Intent[] next = new Intent[1];
		assertTrue(LiveViewActivityTest.waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null, 30000));
		Connection conn = next[0].getParcelableExtra("conn");
		assertEquals(2, ITX.eNT_Network_Connection);
		assertEquals("127.0.0.1", conn.getHost());
		assertNotEquals(dvr.httpPort(), conn.getHttpPort());
		assertNotEquals(dead, conn.getHttpPort());
		assertTrue(dvr.requests().toString().contains("api=get_setup.system.manage"));
		assertTrue(dvr.requests().toString().contains("api=get_live.live.status"));

		LiveViewActivityTest.Screen screen = new LiveViewActivityTest.Screen();
		live = Robolectric.buildActivity(LiveViewActivity.class, next[0]).setup();
		((VideoPlayView) live.get().findViewById(R.id.itxsurfaceview)).surfaceCreated(screen);
		assertTrue(LiveViewActivityTest.waitFor(() -> live.get().mVideoView.getDrawer().videoPlaying[0] == 1, 30000));
		assertTrue(dvr.requests().toString().contains("RTSP PLAY"));
		assertEquals(live.get().getString(R.string.infomsgp2p), ShadowToast.getTextOfLatestToast());
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		Cursor c = da.fetchAllConnectionInfo();
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("sequri_idx")));
		assertEquals("0200000000C3", c.getString(c.getColumnIndexOrThrow("mac")));
		c.close();

		da.addConnection("DVR", "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", "1234", 1, null, null, -1);
		da.close();
		Activity list2 = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		ListView lv = list2.findViewById(R.id.connection_list);
		lv.performItemClick(null, 1, 0);
		assertTrue(LiveViewActivityTest.waitFor(() -> shadowOf(list2).getNextStartedActivity() != null, 30000));
		assertTrue(LoginModule.connectedDDNSFlag);
	}

	/** No way to the MAC: the code's failure message, no live view; the stored address (here a DVR that answers)
	 * is not asked either. */
	@Test
	public void unreachableMacFails() throws Exception {
		dead = dvr.httpPort();
		Activity list = tapCloudCamera("0200000000FF", 1);
		assertTrue(LiveViewActivityTest.waitFor(() -> ShadowToast.getLatestToast() != null, 30000));
		assertEquals(list.getString(R.string.failtoconnect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(dvr.requests().isEmpty());
	}
}
