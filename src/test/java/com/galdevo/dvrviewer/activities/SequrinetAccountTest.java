package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.dallaria.httpapi.proc.IpexApiRequest;
import com.galdevo.dvrviewer.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SequrinetAccountTest {
	private CloudStandIn cloud;

	@Before
	public void startCloud() throws Exception {
		cloud = CloudStandIn.start(0);
		IpexApiRequest.HOST = cloud.url();
		cloud.addAccount("alice", "pass123", "alice@example.com");
	}

	@After
	public void stopCloud() {
		cloud.stop();
	}

	/** Runs the main looper (where Volley delivers) until the condition holds, at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** J14 login: a wrong password is refused and shown; the right one saves the account and returns 200. */
	@Test
	public void loginRefusesWrongPasswordThenSavesAccount() throws Exception {
		SequrinetLoginActivity login = Robolectric.buildActivity(SequrinetLoginActivity.class).setup().get();
		fill(login, R.id.edt_sequrinet_login_id, "alice");
		fill(login, R.id.edt_sequrinet_login_pw, "wrong99");
		login.findViewById(R.id.btn_sequrinet_login_ok).performClick();
		await(() -> login.getString(R.string.invalidlogininfo).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		fill(login, R.id.edt_sequrinet_login_pw, "pass123");
		login.findViewById(R.id.btn_sequrinet_login_ok).performClick();
		await(login::isFinishing);
		assertEquals(200, shadowOf(login).getResultCode());
		SharedPreferences prefs = login.getSharedPreferences("PrefName", 0);
		assertEquals("alice", prefs.getString("SequriID", ""));
		assertEquals("pass123", prefs.getString("SequriPW", ""));
		assertTrue(prefs.getBoolean("SequriAutologin", false));
		assertFalse(prefs.getString("X-AUTH-TOKEN", "").isEmpty());
	}
}
