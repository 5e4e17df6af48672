package com.galdevo.dvrviewer.activities.util;

import static com.galdevo.dvrviewer.activities.AddConnectionForSequrinetTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.nomad.pdc.Pdc;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.DvrStandIn;

/** J15: a cloud camera is reached by its MAC through the P2P library (here the Pdc replacement). */
@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {
	private DvrStandIn dvr;
	private int dead;
	private final List<Integer> got = new ArrayList<Integer>();
	private Connection connected;
	private LoginModule lm = new LoginModule();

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
		lm.setActivity_before_doConnect(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(msg.what);
				if (msg.what == LoginModule.CONNECT_SUCCESS)
					connected = (Connection) msg.obj;
			}
		});
	}

	@After
	public void stop() {
		Pdc.pdc_finalize();
		dvr.stop();
	}

	/** Relay gives the DVR's ports, DDNS fails, P2P connects: the live status reaches the DVR through a Pdc port. */
	@Test
	public void connectsByMacThroughP2P() throws Exception {
		lm.doConnect(new Connection(1, "Front", "127.0.0.1", dead, dead, "admin", "1234", 1, true, "0200000000C3", 1, "m"));
		waitFor(() -> connected != null);
		assertEquals(2, ITX.eNT_Network_Connection);
		assertEquals("127.0.0.1", connected.getHost());
		assertNotEquals(dvr.httpPort(), connected.getHttpPort());
		assertNotEquals(dead, connected.getHttpPort());
		assertTrue(dvr.requests().toString().contains("api=get_setup.system.manage"));
		assertTrue(dvr.requests().toString().contains("api=get_live.live.status"));
	}

	/** No way to the MAC and none to the stored address: the code's failure message, no connection. */
	@Test
	public void unreachableMacFails() throws Exception {
		lm.doConnect(new Connection(2, "Back", "127.0.0.1", dead, dead, "admin", "1234", 1, true, "0200000000FF", 2, "m"));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failtoconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(!got.contains(LoginModule.CONNECT_SUCCESS));
		assertTrue(dvr.requests().isEmpty());
	}
}
