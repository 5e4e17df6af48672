/*
 * Drives the viewer app under Robolectric like a user and saves a PNG of each screen it reaches:
 * the launcher activity, the connection list, settings with import and export of a server list
 * file, editing a row, then logging in to a local DvrStandIn and working the live view. run and
 * live walk the screens, while start, follow and back move between activities through the
 * ActivityControllers kept in the controllers map. Every activity handed to follow or back must
 * therefore have come from start. shot, shotDialog and liveShot draw a window into a bitmap and
 * pass it to save, which numbers the files in call order. Outcomes are printed to standard output,
 * not asserted.
 */
package com.galdevo.dvrviewer;

import static com.galdevo.dvrviewer.activities.LiveViewActivityTest.tapInWindow;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.activities.LiveViewActivity;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

import standin.dvr.DvrStandIn;

/**
 * Starts the viewer app in Robolectric from the launcher activity its manifest names and walks
 * its first screens as a user would, following each startActivity; writes a PNG of every screen it reaches
 * to target/screens. Not a test: run it with
 * mvn test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
	/**
	 * Relative to the working directory; run creates it before the first save.
	 */
	private final File out = new File("target/screens");
	/**
	 * Counter that save bumps and puts in front of each file name, so the files sort in the order
	 * the screens were shot.
	 */
	private int shots = 0;
	/**
	 * Each activity built by start, keyed to its controller so follow and back can drive its
	 * lifecycle; an activity that did not come from start has no entry, and follow or back would
	 * get null here.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		out.mkdirs();
		// stand-in for the user allowing storage access when asked
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity that answers a launcher intent for this package is taken; with none,
		// get(0) throws.
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// start loads the activity class from the intent's component, so the intent is made
		// explicit here.
		main.setClassName(app, launchers.get(0).activityInfo.name);
		Activity splash = start(main);
		shot(splash, "splash");
		// Moves the main looper's clock on two seconds so work the splash posted with a delay runs
		// and it asks for its next screen without real waiting.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Activity list = follow(splash);
		shot(list, "list");

		// settings: HD on, import a server list file of two DVRs, export it again
		list.findViewById(id("btn_galdevo_setup")).performClick();
		// follow takes the intent the setup button's click queued on the list.
		Activity setup = follow(list);
		// The file is written before import is pressed; its parent folder is made first, since
		// Files.write does not create folders.
		File file = new File(Environment.getExternalStorageDirectory(), "galdeVo/serverlist.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("[{\"servername\":\"Front door\",\"url\":\"127.0.0.1\",\"httpport\":\"8080\",\"rtspport\":\"554\",\"user\":\"admin\",\"pw\":\"1234\",\"autoLogin\":\"1\"},"
				+ "{\"servername\":\"Garage\",\"url\":\"127.0.0.1\",\"httpport\":\"8081\",\"rtspport\":\"555\",\"user\":\"admin\",\"pw\":\"1234\",\"autoLogin\":\"0\"}]")
				.getBytes(StandardCharsets.UTF_8));
		View hd = setup.findViewById(id("check_galdevo_setup_hd"));
		touch(hd);
		hd.performClick();
		// Reads the HD value back from PrefName, or an empty string if nothing was stored.
		System.out.println("HD setting: " + app.getSharedPreferences("PrefName", Context.MODE_PRIVATE).getString("HD", ""));
		touch(setup.findViewById(id("import_server_list")));
		// confirm presses the positive button of the latest alert dialog, so the touch before it
		// must have opened one; the toast printed next is the outcome.
		confirm();
		System.out.println("import: " + ShadowToast.getTextOfLatestToast());
		touch(setup.findViewById(id("export_server_list")));
		confirm();
		// The file is read again after export to show what export wrote over the imported content.
		System.out.println("export: " + ShadowToast.getTextOfLatestToast() + " -> " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		shot(setup, "settings");
		back(setup, list);
		shot(list, "list-imported");

		// edit the first DVR: empty name refused, then a good name saved and listed
		ListView lv = list.findViewById(id("connection_list"));
		// Calls the long-click listener directly with row 0's view and its adapter id, which is
		// how a long press reaches the app; the list then asks for the edit screen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
		Activity edit = follow(list);
		shot(edit, "edit");
		EditText name = edit.findViewById(id("dvr_server_name"));
		name.setText("");
		edit.findViewById(id("save")).performClick();
		System.out.println("empty name: " + ShadowToast.getTextOfLatestToast());
		shot(edit, "edit-empty-name");
		name.setText("Back door");
		edit.findViewById(id("save")).performClick();
		// isFinishing shows whether the save closed the screen; back then skips its own back press
		// if it did.
		System.out.println("good edit: finished=" + edit.isFinishing());
		back(edit, list);
		shot(list, "list-edited");
		// Reads the public servername field by reflection, because the adapter's item type is not
		// named here.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			System.out.println("row " + i + ": " + lv.getAdapter().getItem(i).getClass().getField("servername").get(lv.getAdapter().getItem(i)));

		// connect, live view and snapshot against the DVR stand-in on this machine: 4 channels, channel 2 without video, Digest only
		DvrStandIn.Settings ds = new DvrStandIn.Settings();
		// Port 0 asks for a free port; the ports actually bound are read back through httpPort and
		// rtspPort after start.
		ds.httpPort = 0;
		ds.rtspPort = 0;
		ds.basicAuth = false;
		ds.videoLoss.add(2);
		DvrStandIn dvr = new DvrStandIn(ds);
		dvr.start();
		// stop runs in finally, so the server is shut even when a wait, cast or lookup in live
		// throws.
		try {
			live(list, lv, dvr);
		} finally {
			dvr.stop();
		}
	}

	/**
	 * Adds three rows for the DvrStandIn with the right password, a wrong one and an empty one,
	 * then connects with each from the list. Positions n-1, n-2 and n-3 are taken as those rows in
	 * reverse order of adding, which needs the list to show rows in the order they were stored.
	 */
	private void live(Activity list, ListView lv, DvrStandIn dvr) throws Exception {
		DBAdapter da = DBAdapter.getInstance(list).open();
		for (String[] row : new String[][] { { "Stand-in DVR", "1234" }, { "Wrong password", "4321" }, { "No password", "" } })
			da.addConnection(row[0], "127.0.0.1", dvr.httpPort(), dvr.rtspPort(), "admin", row[1], 1, null, null, -1);
		da.close();
		// Pausing and resuming the list makes it reread the database, so the three new rows appear
		// in the adapter.
		controllers.get(list).pause().resume();
		int n = lv.getAdapter().getCount();
		shot(list, "list-dvr");
		// The row with no password opens its dialog straight away; it is dismissed before the next
		// tap so the later waits see a fresh dialog.
		lv.performItemClick(null, n - 1, 0);
		System.out.println("no password: " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
		shotDialog("ask-password");
		ShadowDialog.getLatestDialog().dismiss();
		lv.performItemClick(null, n - 2, 0);
		// The wrong password needs a round trip to the DVR off the main thread, so waitFor runs
		// the looper until the login-failure dialog is shown or 10 s pass; it returns either way.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog, 10000);
		System.out.println("wrong password: " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
		shotDialog("login-failed");
		ShadowDialog.getLatestDialog().dismiss();

		lv.performItemClick(null, n - 3, 0);
		// peekNextStartedActivity leaves the intent queued, so follow can still take it.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000);
		System.out.println("connect: " + dvr.requests());
		final LiveViewActivity live = (LiveViewActivity) follow(list);
		// the screen's surface: what the app draws on it lands in this bitmap
		VideoPlayView view = live.findViewById(id("itxsurfaceview"));
		// Sized from the view, but at least 320 by 180, so a view that has not been laid out still
		// gets a bitmap createBitmap accepts.
		final Bitmap surface = Bitmap.createBitmap(Math.max(view.getWidth(), 320), Math.max(view.getHeight(), 180), Bitmap.Config.ARGB_8888);
		// A one-element array, so the anonymous holder can raise the count that the lambdas read.
		final int[] drawn = { 0 };
		// The holder's lockCanvas returns a canvas on the bitmap and each post counts one frame,
		// so waiting on drawn measures how far playback has drawn.
		view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			public Canvas lockCanvas() {
				return new Canvas(surface);
			}
			public void unlockCanvasAndPost(Canvas c) {
				drawn[0]++;
			}
		});
		waitFor(() -> drawn[0] > 5, 20000);
		liveShot(live, view, surface, "live-1ch");
		live.findViewById(id("live_view_4ch")).performClick();
		// before, alone and zoomed copy the count into effectively final locals the lambdas can
		// capture, so each wait asks for frames drawn after the change.
		int before = drawn[0];
		waitFor(() -> drawn[0] > before + 10, 20000);
		liveShot(live, view, surface, "live-4ch");
		// Joins actVloss and prints its first four characters, one for each tile of the 4 split.
		System.out.println("4 split: channels " + ITX.current_view_channel + ".." + (ITX.current_view_channel + 3) + ", video loss " + String.join("", ITX.actVloss).substring(0, 4));

		// a double tap on channel 2's tile shows it alone: it sends nothing
		long t = SystemClock.uptimeMillis();
		// Three quarters across and a quarter down is inside the top-right tile of a 2 by 2 split;
		// for a 320 by 180 view that is (240, 45).
		float x = view.getWidth() * 0.75f, y = view.getHeight() * 0.25f;
		// Down, then up 50 ms later, then a second down 100 ms after the first make up the double
		// tap; no second up is sent.
		live.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		live.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		live.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		int alone = drawn[0];
		waitFor(() -> drawn[0] > alone + 2, 20000);
		liveShot(live, view, surface, "live-ch2-alone");
		System.out.println("double tap: " + ITX.current_view_cnt + " channel, channel " + ITX.current_view_channel);

		live.findViewById(id("live_view_1ch")).performClick();
		touch(live.findViewById(id("btn_zoom_on")));
		// touch gives the zoom button a down and this an up at (1,1); idling next lets whatever
		// the press shows appear before tapInWindow reaches btn_zoom_in.
		live.findViewById(id("btn_zoom_on")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 5; i++)
			tapInWindow(live.findViewById(id("btn_zoom_in")));
		int zoomed = drawn[0];
		waitFor(() -> drawn[0] > zoomed + 5, 20000);
		liveShot(live, view, surface, "live-zoom");
		System.out.println("zoom ratio: " + view.getDrawer().getTotalRatio());

		live.findViewById(id("title_btn_capture")).performClick();
		System.out.println("snapshot: " + ShadowToast.getTextOfLatestToast() + " in " + ITX.getFilePath());
		// Counts logged DvrStandIn requests containing get_live.live.status and waits for more
		// than two, up to 15 s.
		waitFor(() -> dvr.requests().stream().filter(r -> r.contains("get_live.live.status")).count() > 2, 15000);
		System.out.println("live status polled: " + dvr.requests().stream().filter(r -> r.contains("get_live.live.status")).count() + " times");
		back(live, list);
		shot(list, "list-thumbnail");
	}

	/**
	 * Idles the main looper and sleeps 50 ms in turn, so work on other threads can post back and
	 * run, until done holds or ms of wall-clock time pass; it returns without telling which
	 * happened.
	 */
	private static void waitFor(BooleanSupplier done, long ms) {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; )  {
			ShadowLooper.idleMainLooper();
			SystemClock.sleep(50);
		}
	}

	/** The live screen as shown: the surface's picture under the window's controls. */
	private void liveShot(Activity a, View view, Bitmap surface, String name) throws Exception {
		// Idling first lets pending UI changes land before the draw.
		ShadowLooper.idleMainLooper();
		View decor = a.getWindow().getDecorView();
		// The decor's size is used as it is, so a window not yet laid out would make createBitmap
		// throw on a zero size.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		int[] at = new int[2];
		// The view's offset in the window puts the surface picture under where the view sits; each
		// size is held at 1 or more so the Rect is never empty.
		view.getLocationInWindow(at);
		c.drawColor(Color.BLACK);
		c.drawBitmap(surface, null, new Rect(at[0], at[1], at[0] + Math.max(view.getWidth(), 1), at[1] + Math.max(view.getHeight(), 1)), null);
		// the window shows the surface through a hole: its backgrounds behind the surface are left out
		View root = ((ViewGroup) view.getParent());
		Drawable rootBg = root.getBackground(), decorBg = decor.getBackground();
		// Backgrounds are cleared only for this draw and put back after it, so later shots and the
		// running screen keep them.
		root.setBackground(null);
		decor.setBackground(null);
		decor.draw(c);
		root.setBackground(rootBg);
		decor.setBackground(decorBg);
		save(bmp, name);
	}

	private void shotDialog(String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Held at 1 by 1 or more, since createBitmap refuses a zero width or height.
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		save(bmp, name);
	}

	/**
	 * Looks an id up by its resource name at run time; getIdentifier returns 0 when no id has that
	 * name.
	 */
	private int id(String name) {
		Application app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private Activity start(Intent intent) throws ClassNotFoundException {
		// Needs an explicit intent to read the class name; asSubclass throws if the class is not
		// an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and on to visible, so its views
		// can be found and drawn at once.
		ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent).setup();
		Activity a = ctl.get();
		controllers.put(a, ctl);
		System.out.println("screen: " + cls.getSimpleName());
		return a;
	}

	/** Starts the activity the given one last asked for. */
	private Activity follow(Activity from) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent from the queue, so each request is followed
		// once; when nothing was asked for it gives null and start fails on it.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The screen left behind is paused and stopped but not destroyed, so back can restart it
		// later.
		controllers.get(from).pause().stop();
		return start(next);
	}

	/** Leaves a finished screen and brings the one below back to the front. */
	private void back(Activity done, Activity below) {
		// Back is pressed only when the screen has not already finished itself, as after a good
		// save.
		if (!done.isFinishing())
			done.onBackPressed();
		// The finished screen is destroyed and the one below restarted and resumed, as the system
		// does on return; idling runs what its resume posts.
		controllers.get(done).pause().stop().destroy();
		controllers.get(below).restart().resume();
		ShadowLooper.idleMainLooper();
	}

	private static void touch(View v) {
		// A lone down at (1,1) with no up, for controls that act on the press itself.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/**
	 * Assumes the latest dialog is an AlertDialog with a positive button; idling afterwards runs
	 * what the click posts, such as the toast read next.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void shot(Activity a, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		save(bmp, name);
	}

	private void save(Bitmap bmp, String name) throws Exception {
		// Two-digit numbers from 01: the first shot, splash, becomes 01-splash.png and the fourth,
		// list-imported, becomes 04-list-imported.png.
		File f = new File(out, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream fo = new FileOutputStream(f)) {
			// The quality value is ignored for PNG, which is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		System.out.println("wrote " + f);
	}
}
