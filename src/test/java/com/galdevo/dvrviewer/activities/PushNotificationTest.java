package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.SequrinetAccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaria.httpapi.proc.IpexApiRequest;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.NotificationCenterAdapter;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.nomad.pdc.Pdc;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.CloudStandIn;
import standin.dvr.DvrStandIn;

/** The notification centre and the push deep link, against the cloud stand-in and the DVR stand-in (the camera, reached through Pdc). */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	static final long T = 1700000000L;
	CloudStandIn cloud;
	DvrStandIn dvr;
	ActivityController<? extends Activity> screen;
	String mac;

	@Before
	public void start() throws Exception {
		DvrStandIn.Settings s = new DvrStandIn.Settings();
		s.httpPort = 0;
		s.rtspPort = 0;
		dvr = new DvrStandIn(s);
		dvr.start();
		mac = s.mac;
		System.setProperty("pdc.device." + mac, "127.0.0.1:" + dvr.httpPort() + "," + dvr.rtspPort());
		cloud = CloudStandIn.start(0);
		IpexApiRequest.HOST = cloud.url();
		cloud.addAccount("alice", "pass123", "alice@example.com");
		int camIdx = cloud.addCamera("alice", mac, "shop", "127.0.0.1", dvr.httpPort(), dvr.rtspPort());
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit()
				.putString("SequriID", "alice").putString("SequriPW", "pass123").commit();
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		da.addConnection_for_sequri(mac, "admin", "1234", 1, camIdx, "shop", "alice");
		da.close();
	}

	@After
	public void stop() {
		if (screen != null)
			screen.pause().stop().destroy();
		Pdc.pdc_finalize();
		cloud.stop();
		dvr.stop();
	}

	/** The playback start the screen asked for (as the system hands it on, through a Parcel): this cloud camera,
	 * the event time minus 3 s, the event's channel. */
	private void assertPlayback(Activity a, long eventTime, int chId) throws Exception {
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Parcel p = Parcel.obtain();
		shadowOf(a).getNextStartedActivity().writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent play = Intent.CREATOR.createFromParcel(p);
		play.setExtrasClassLoader(Connection.class.getClassLoader());
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		assertEquals((eventTime - 3) * 1000, play.getLongExtra("selTime", 0));
		assertEquals(chId, play.getIntExtra("chId", 0));
		Connection conn = play.getParcelableExtra("conn");
		assertEquals(mac, conn.getMacAddress());
		assertEquals(dvr.httpPort(), conn.getHttpPort());
		assertTrue(conn.getIsSequrinet());
	}

	/** Runs the main looper for 2 s, for answers that should change nothing. */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Centre, opened from the connection list: icon, channel and text by type, newest first,
	 * 100 a page; scrolling to the end loads page 1 once (after a silent login again when the token has run out),
	 * an empty page ends the paging; a tap opens playback 3 s before the event. */
	@Test
	public void centreListsPagesAndOpensPlayback() throws Exception {
		String[] types = { "log1401", "log1501", "log1600", "log1305" };
		cloud.addPush(mac, "log2301", 1, T - 2, null);
		cloud.addPush(mac, "log0000", 0, T - 1, null);
		for (int i = 0; i < 103; i++)
			cloud.addPush(mac, types[i % 4], i % 4, T + i, null);
		// opened from the connection list's button
		Activity connList = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		connList.findViewById(R.id.btn_push_notification_center).performClick();
		Intent centre = shadowOf(connList).getNextStartedActivity();
		assertEquals(SequrinetPushNotificationCenterActivity.class.getName(), centre.getComponent().getClassName());
		screen = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class, centre).setup();
		Activity a = screen.get();
		ListView list = a.findViewById(R.id.noticenter_listview);
		// no token saved: the 401 logs in silently, then page 0 comes
		await(() -> list.getAdapter() != null && list.getCount() == 100);

		int[] icons = { R.drawable.push_noti_alarm, R.drawable.push_noti_motion, R.drawable.push_noti_video_loss, R.drawable.push_noti_system };
		String[] texts = { "Sensor on on CH1", "Motion detected on CH2", "Video loss on CH3", "System setup changed" };
		for (int pos = 0; pos < 4; pos++) {
			int t = (102 - pos) % 4; // type and 0-based channel of the message
			View row = list.getAdapter().getView(pos, null, list);
			assertEquals("shop", text(row, R.id.noticenter_servername));
			assertEquals("CH" + (t + 1), text(row, R.id.eventch));
			assertEquals(texts[t], text(row, R.id.eventmsg));
			assertEquals(icons[t], shadowOf(((ImageView) row.findViewById(R.id.eventicon)).getDrawable()).getCreatedFromResId());
		}

		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("X-AUTH-TOKEN", "expired").commit();
		list.setSelection(99);
		await(() -> list.getCount() == 105);
		for (int k = 0; k < 2; k++) {
			list.setSelection(104);
			idle();
		}
		assertEquals(105, list.getCount());
		assertEquals("Video loss on CH3", text(list.getAdapter().getView(100, null, list), R.id.eventmsg)); // the oldest but four: page 1
		assertEquals("System started", text(list.getAdapter().getView(103, null, list), R.id.eventmsg));
		assertEquals("Alarm recording on on CH2", text(list.getAdapter().getView(104, null, list), R.id.eventmsg));

		View row = list.getAdapter().getView(1, null, list);
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		assertPlayback(a, T + 101, 2);
	}

	/** A row whose first param is text and whose type this app has no text for: shown as sent, the body as the message. */
	@Test
	public void centreShowsTextParamAndUnknownType() throws Exception {
		JSONObject row = new JSONObject().put("camName", "shop")
				.put("message", new JSONObject().put("type", "log9901").put("params", new JSONArray().put("admin")).put("datestr", "2023-11-14 22:13:20").toString())
				.put("alert", new JSONObject().put("loc-key", "log9901").put("body", "New event").toString());
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View v = new NotificationCenterAdapter(RuntimeEnvironment.getApplication(), new JSONArray().put(row)).getView(0, null, list);
		assertEquals("CHadmin", text(v, R.id.eventch));
		assertEquals("New event", text(v, R.id.eventmsg));
	}

	/** Deep link: the VIEW Intent with the app's scheme reaches PushActivity, logs in and opens playback of the
	 * pushed event; a msgidx the server does not know opens nothing. */
	@Test
	public void deepLinkOpensPlaybackOfThePushedEvent() throws Exception {
		int idx = cloud.addPush(mac, "log1501", 2, T, null);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme) + "://push?msgidx=" + idx));
		link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(PushActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		screen = Robolectric.buildActivity(PushActivity.class, link).setup();
		assertPlayback(screen.get(), T, 3);

		screen.pause().stop().destroy();
		link.setData(Uri.parse(link.getData().toString().replace("=" + idx, "=" + (idx + 50))));
		screen = Robolectric.buildActivity(PushActivity.class, link).setup();
		Activity a = screen.get();
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
