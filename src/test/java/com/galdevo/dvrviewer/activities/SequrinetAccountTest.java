/*
 * Tests the cloud account screens: login, sign-up with its agreement and field rules, settings
 * with logout, password lookup, the privacy page and the splash's silent login. Each runs against
 * a CloudStandIn started on a free port before the test, with IpexApiRequest.HOST pointed at it.
 * The screens share state through the PrefName preferences (SequriID, SequriPW, SequriAutologin,
 * X-AUTH-TOKEN, mobileTokenIDX) and through the DBAdapter tables. Answers arrive on the main
 * looper, so the tests wait with await, which other test classes also import.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SequrinetAccountTest {
	/**
	 * A new server for every test, holding only the account alice, so nothing one test creates
	 * reaches the next.
	 */
	private CloudStandIn cloud;

	@Before
	public void startCloud() throws Exception {
		// Port 0 picks a free port; HOST is static and must be set before any screen sends its
		// first request.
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
		// Each round gives the main looper 50 ms of virtual time and the network threads 50 ms of
		// real time; the loop ends early once done holds, and the final assert makes a timeout
		// fail here.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * setText fires the field's text watchers, which is how the sign-up warnings appear without a
	 * tap.
	 */
	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The screens act on a finger-up touch. */
	private static void tap(Activity a, int id) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the live Volley NetworkDispatcher threads in the JVM; each request queue runs its
	 * own, so a new queue shows up as a higher count.
	 */
	private static long dispatchers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/**
	 * The same preferences file the screens read and write.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE);
	}

	/** Login: a wrong password is refused and shown; the right one saves the account and returns 200. */
	@Test
	public void loginRefusesWrongPasswordThenSavesAccount() throws Exception {
		SequrinetLoginActivity login = Robolectric.buildActivity(SequrinetLoginActivity.class).setup().get();
		fill(login, R.id.edt_sequrinet_login_id, "alice");
		fill(login, R.id.edt_sequrinet_login_pw, "wrong99");
		login.findViewById(R.id.btn_sequrinet_login_ok).performClick();
		// A refused login shows the invalidlogininfo toast and keeps the screen open.
		await(() -> login.getString(R.string.invalidlogininfo).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		fill(login, R.id.edt_sequrinet_login_pw, "pass123");
		login.findViewById(R.id.btn_sequrinet_login_ok).performClick();
		await(login::isFinishing);
		// The screen ends with result code 200, not Activity.RESULT_OK.
		assertEquals(200, shadowOf(login).getResultCode());
		SharedPreferences prefs = login.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		assertEquals("alice", prefs.getString("SequriID", ""));
		assertEquals("pass123", prefs.getString("SequriPW", ""));
		assertTrue(prefs.getBoolean("SequriAutologin", false));
		assertFalse(prefs.getString("X-AUTH-TOKEN", "").isEmpty());
	}

	/** Sign-up: the terms must be agreed; bad fields show their messages; a taken ID is refused; a new one is created. */
	@Test
	public void signUpThroughAgreement() throws Exception {
		SignupAgreementActivity agree = Robolectric.buildActivity(SignupAgreementActivity.class).setup().get();
		// With the box unchecked, tapping agree starts nothing.
		tap(agree, R.id.btn_signup_agree);
		assertEquals(null, shadowOf(agree).getNextStartedActivity());
		((CheckBox) agree.findViewById(R.id.chk_signup_agree)).setChecked(true);
		tap(agree, R.id.btn_signup_agree);
		Intent next = shadowOf(agree).getNextStartedActivity();
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());

		SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
		// Each fill is validated at once: the ID "al" is too short, the password "ab1" is under
		// the minimum, and "alice" has no @ part.
		fill(up, R.id.edt_signup_id, "al");
		fill(up, R.id.edt_signup_pw, "ab1");
		fill(up, R.id.edt_signup_email, "alice");
		assertEquals(up.getString(R.string.signupwarningid), text(up, R.id.validate_id_warning_msg));
		assertEquals(up.getString(R.string.signupwarningpwshort), text(up, R.id.validate_pw_warning_msg));
		assertEquals(up.getString(R.string.signupwarningemail), text(up, R.id.validate_email_warning_msg));
		// With invalid fields, done shows the invalid-ID toast and sends nothing.
		tap(up, R.id.btn_signup_done);
		assertEquals(up.getString(R.string.signupwarninginvalidid), ShadowToast.getTextOfLatestToast());

		// Valid fields, but the ID alice already exists on the server, so it answers with the
		// duplicate-ID toast.
		fill(up, R.id.edt_signup_id, "alice");
		fill(up, R.id.edt_signup_pw, "secret9");
		fill(up, R.id.edt_signup_pw_confirm, "secret9");
		fill(up, R.id.edt_signup_email, "bob@example.com");
		tap(up, R.id.btn_signup_done);
		await(() -> up.getString(R.string.idduplicate).equals(ShadowToast.getTextOfLatestToast()));

		// Only the ID changes; the other fields keep their valid values, and the new account ends
		// with the completion dialog and RESULT_OK.
		fill(up, R.id.edt_signup_id, "bob_1");
		tap(up, R.id.btn_signup_done);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && up.getString(R.string.completesignup)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());

		// the wait cancelled and the screen left before the answer: no dialog on the finished screen
		SignUpActivity up2 = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
		fill(up2, R.id.edt_signup_id, "carol_1");
		fill(up2, R.id.edt_signup_pw, "secret9");
		fill(up2, R.id.edt_signup_pw_confirm, "secret9");
		fill(up2, R.id.edt_signup_email, "carol@example.com");
		tap(up2, R.id.btn_signup_done);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		wait.cancel();
		up2.finish();
		// RESULT_OK shows that the answer was handled; the latest dialog is still the cancelled
		// wait dialog, so no completion dialog was opened.
		await(() -> shadowOf(up2).getResultCode() == Activity.RESULT_OK);
		assertEquals(wait, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Sign-up field rules: each ID, password and e-mail rule shows its own message; a valid entry hides it. */
	@Test
	public void signUpFieldRules() {
		SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		// Each case is {field, warning view, input, expected message, or null for hidden}. For
		// example, "abcdefghij_123456" has 17 characters and gets the ID length message, while the
		// 33-character password gets the too-long message.
		Object[][] cases = {
				{ R.id.edt_signup_id, R.id.validate_id_warning_msg, "1abc", R.string.signupwarningbeginletter },
				{ R.id.edt_signup_id, R.id.validate_id_warning_msg, "ab-c", R.string.signupwarningonlyletter },
				{ R.id.edt_signup_id, R.id.validate_id_warning_msg, "abc", R.string.signupwarningid },
				{ R.id.edt_signup_id, R.id.validate_id_warning_msg, "abcdefghij_123456", R.string.signupwarningidlength },
				{ R.id.edt_signup_id, R.id.validate_id_warning_msg, "Ab_1", null },
				{ R.id.edt_signup_pw, R.id.validate_pw_warning_msg, "abc12", R.string.signupwarningpwshort },
				{ R.id.edt_signup_pw, R.id.validate_pw_warning_msg, "abcdefg", R.string.signupwarningpwweak },
				{ R.id.edt_signup_pw, R.id.validate_pw_warning_msg, "a1234567890123456789012345678901b", R.string.signupwarningpwlong },
				{ R.id.edt_signup_pw, R.id.validate_pw_warning_msg, "abc 123", R.string.signupwarningpwelse },
				{ R.id.edt_signup_pw, R.id.validate_pw_warning_msg, "#abc123", null },
				{ R.id.edt_signup_email, R.id.validate_email_warning_msg, "a.b@c", R.string.signupwarningemail },
				{ R.id.edt_signup_email, R.id.validate_email_warning_msg, "a@b.c", null } };
		// Each field's warning depends only on its own text, so the values left in the other
		// fields by earlier cases do not matter; the input is the assertion message.
		for (Object[] c : cases) {
			fill(up, (Integer) c[0], (String) c[2]);
			View msg = up.findViewById((Integer) c[1]);
			if (c[3] == null) {
				assertEquals((String) c[2], View.GONE, msg.getVisibility());
			} else {
				assertEquals((String) c[2], View.VISIBLE, msg.getVisibility());
				assertEquals((String) c[2], up.getString((Integer) c[3]), ((TextView) msg).getText().toString());
			}
		}
	}

	/** Settings: logged in it shows the ID; logout on an expired token logs in again silently (401), then
	 * deletes the push token, logs out and removes the cloud cameras from the DB. */
	@Test
	public void settingsShowsAccountAndLogsOut() throws Exception {
		// Credentials are saved, then SequrinetLoginModule logs in so a token exists before the
		// settings screen opens; failToLogin is empty, so a failed login shows up as an await
		// timeout.
		prefs().edit().putString("SequriID", "alice").putString("SequriPW", "pass123").commit();
		final boolean[] loggedIn = new boolean[1];
		new SequrinetLoginModule(RuntimeEnvironment.getApplication(), new SequrinetLoginModule.AfterLogin() {
			public void funcAfterLogin() {
				loggedIn[0] = true;
			}

			public void failToLogin() {
			}
		}).sequrinetLogin();
		await(() -> loggedIn[0]);
		DBAdapter da = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		// The main table gets one local and one cloud connection, and the cloud table gets the
		// same cloud camera; after logout only the local one must be left.
		da.addConnection("front door", "127.0.0.1", 8080, 554, "admin", "1234", 1, null, null, -1);
		da.addConnection("cloud cam", "127.0.0.1", 8081, 555, "admin", "1234", 1, "001122AABBCC", "alice", 3);
		da.addConnection_for_sequri("001122AABBCC", "admin", "1234", 1, 3, "cloud cam", "alice");
		da.close();

		SequrinetSettingActivity set = Robolectric.buildActivity(SequrinetSettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, set.findViewById(R.id.securinet_setting_logout_layout).getVisibility());
		assertEquals("alice", text(set, R.id.txt_id_info));
		// Waits until the settings screen has stored the push token's index from the server.
		await(() -> prefs().getInt("mobileTokenIDX", -1) != -1);

		// An invalid token makes the first logout request get 401, which forces the silent login
		// again.
		prefs().edit().putString("X-AUTH-TOKEN", "expired").commit();
		tap(set, R.id.btn_securinet_logout);
		// The removal of SequriID marks the end of logout; the token goes with it.
		await(() -> !prefs().contains("SequriID"));
		assertFalse(prefs().contains("X-AUTH-TOKEN"));
		assertEquals(View.VISIBLE, set.findViewById(R.id.securinet_setting_login_layout).getVisibility());
		da.open();
		assertEquals(1, da.fetchAllConnectionInfo().getCount());
		assertEquals(0, da.fetchAllConnectionInfo_for_sequri().getCount());
		da.close();
	}

	/** Find password: the account's e-mail is shown; coming back to the screen starts no more request threads. */
	@Test
	public void findPasswordShowsEmail() throws Exception {
		ActivityController<SequrinetFindPasswordActivity> ctl = Robolectric.buildActivity(SequrinetFindPasswordActivity.class).setup();
		// Two pause/resume cycles must not add dispatcher threads, so resuming does not build a
		// new request queue.
		long threads = dispatchers();
		ctl.pause().resume().pause().resume();
		assertTrue(dispatchers() <= threads);
		SequrinetFindPasswordActivity find = ctl.get();
		fill(find, R.id.edt_findpasswd_id, "alice");
		tap(find, R.id.btn_findpasswd);
		// The result layout appears once the server's answer for alice arrives, and it must show
		// her e-mail.
		await(() -> find.findViewById(R.id.layout_findpasswd_result).getVisibility() == View.VISIBLE);
		assertTrue(text(find, R.id.txt_findpasswd_email).contains("alice@example.com"));
	}

	/** Privacy page: logged out, the settings open it and it loads its page in the WebView. */
	@Test
	public void privacyPageOpens() throws Exception {
		SequrinetSettingActivity set = Robolectric.buildActivity(SequrinetSettingActivity.class).setup().get();
		// With no account saved, settings shows the login layout, which holds the privacy button.
		assertEquals(View.VISIBLE, set.findViewById(R.id.securinet_setting_login_layout).getVisibility());
		tap(set, R.id.btn_privacy);
		Intent next = shadowOf(set).getNextStartedActivity();
		PrivacyProtectionPolicyActivity page = Robolectric.buildActivity(PrivacyProtectionPolicyActivity.class, next).setup().get();
		WebView web = page.findViewById(R.id.privacy_webview);
		// Any loaded URL passes; the page's address is not checked.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
	}

	/** With a saved account the splash logs in silently (new token) before opening the connection list. */
	@Test
	public void introLogsInSavedAccount() throws Exception {
		prefs().edit().putString("SequriID", "alice").putString("SequriPW", "pass123").commit();
		// With saved credentials the splash logs in before opening the next screen, so the started
		// activity appears only after the login answer.
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		await(() -> shadowOf(intro).peekNextStartedActivity() != null);
		assertEquals(ConnectionListActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getBoolean("SequriAutologin", false));
		assertFalse(prefs().getString("X-AUTH-TOKEN", "").isEmpty());
	}
}
