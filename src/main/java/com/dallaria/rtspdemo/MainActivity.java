/*
 * Test screen for an RTSP client: the user picks a server from a spinner, and the buttons start
 * live, playback or camera streaming, pause, fast-forward, reverse, tear down, or change the
 * channel mask on an ITXRTSPTask. The task runs on its own thread and is handed the input queue of
 * an ITXDecoder2. Two drawers are given the decoder's bitmap output queue: one paints a single
 * SurfaceView, the other paints sixteen BitmapScreenViews, and only the drawer of the visible tab
 * draws. Task and player callbacks become Messages on weakly referencing handlers, so the text
 * views are written on the main thread, and a one-second scheduled tick refreshes the receive and
 * draw statistics. onResume builds the decoder, drawers and tick; onPause tears them down together
 * with the task.
 */
package com.dallaria.rtspdemo;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dallaria.android.BitmapScreenView;
import com.dallaria.android.ITXVideoView;
import com.dallaria.android.ITXVideoViewDrawer;
import com.dallaria.android.ITXVideoViewDrawer2;
import com.dallaria.android.PlayerListener;
import com.dallaria.decoder.ITXDecoder2;
import com.dallaria.stream.ITXRTPData;
import com.dallaria.stream.ITXRTSPTask;
import com.dallaria.stream.rtp.RtpPacket;
import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements both listener interfaces so the RTSP task and the decoder and drawers report straight
 * to the activity; each callback used here only repackages its arguments into a Message.
 */
public class MainActivity extends Activity implements
		ITXRTSPTask.RtspTaskListener, PlayerListener {
	public static final int UPDATE_TEXT0 = 0;
	public static final int UPDATE_TEXT1 = UPDATE_TEXT0 + 1;
	public static final int UPDATE_TEXT2 = UPDATE_TEXT1 + 1;
	public static final int UPDATE_TEXT3 = UPDATE_TEXT2 + 1;
	public static final int UPDATE_TEXT4 = UPDATE_TEXT3 + 1;
	public static final int UPDATE_TEXT5 = UPDATE_TEXT4 + 1;
	public static final int UPDATE_TEXT6 = UPDATE_TEXT5 + 1;
	public static final int UPDATE_TEXT7 = UPDATE_TEXT6 + 1;
	public static final int UPDATE_TEXT8 = UPDATE_TEXT7 + 1;
	public static final int UPDATE_TEXT9 = UPDATE_TEXT8 + 1;
	public static final int UPDATE_TEXT10 = UPDATE_TEXT9 + 1;
	public static final int UPDATE_TEXT11 = UPDATE_TEXT10 + 1;
	public static final int UPDATE_TEXT12 = UPDATE_TEXT11 + 1;
	public static final int UPDATE_TEXT13 = UPDATE_TEXT12 + 1;
	public static final int UPDATE_TEXT14 = UPDATE_TEXT13 + 1;
	public static final int UPDATE_TEXT15 = UPDATE_TEXT13;
	public static final int UPDATE_TEXT16 = UPDATE_TEXT14;
	/**
	 * When true, onResume gives the first bitmap view half the screen width at 16:9 instead of the
	 * common tile size.
	 */
	private static final boolean FIRST_CHANNEL_LARGE = true;
	private static final boolean START_FROM_SURFACE = false;
	/**
	 * Number of bitmap tiles; it sizes the view array, the setSize loop and the drawer2 display
	 * slots, and it must match the sixteen videoView ids looked up in onResume.
	 */
	private static final int NR_BITMAP_VIEW = 16;

	private int type = 1;
	private Queue<ITXRTPData> input_queue;
	private Thread mRTSPThread;
	private ITXRTSPTask mRtspTask;
	private ITXDecoder2 mDecoder;

	private Button mButton1 = null;
	private Button mButton2 = null;
	private Button mButton3 = null;
	private Button mButton4 = null;
	private Button mButton5 = null;
	private Button mButton6 = null;

	private Button mButton11 = null;
	private Button mButton12 = null;
	private Button mButton13 = null;
	private Button mButton14 = null;
	private Button mButton15 = null;
	private Button mButton16 = null;

	private TextView mText0 = null;
	private TextView mText1 = null;
	private TextView mText2 = null;
	private TextView mText3 = null;
	private TextView mText4 = null;

	private TextView mText21 = null;
	private TextView mText22 = null;
	private TextView mText23 = null;
	private TextView mText24 = null;

	private TextView mText31 = null;
	private TextView mText32 = null;
	private TextView mText33 = null;
	private TextView mText34 = null;

	private TextView mText41 = null;
	private TextView mText42 = null;
	private TextView mText43 = null;
	private TextView mText44 = null;

	private ITXVideoView mVideo1 = null;
	private ITXVideoView mVideo2 = null;
	private ITXVideoView mVideo3 = null;
	private ITXVideoView mVideo4 = null;

	private BitmapScreenView mBitmapView[];

	private ITXVideoViewDrawer mDrawer;
	private ITXVideoViewDrawer2 mDrawer2;
	private TabHost mTabHost = null;
	private Spinner mSpinner = null;

	/**
	 * Latest per-channel drawn-frame counts, replaced as a whole array by DrawHandler; it is null
	 * until the first DRAW_FRAME_CNT message, and updateDrawDecodeRate skips the counts while it
	 * is null.
	 */
	int frameCntDrawed[] = null;

	double decodedFpsAvg = 0;
	private double fpsDrawed = 0;

	/**
	 * Latest per-channel received-frame counts, replaced by rtspHandleMessage; updateRtspRate
	 * returns without updating while it is null.
	 */
	int rtspFrameCnt[] = null;
	double rtspBps = 0;
	double rtspFps = 0;

	/**
	 * Prints at most two decimals: 29.456 prints as 29.46 and 30.0 as 30.
	 */
	private DecimalFormat bpsFmt = new DecimalFormat("#.##");

	/**
	 * The handlers are constructed along with the activity on the main thread, so their
	 * handleMessage runs there and may touch views.
	 */
	private RtspHandler mRtspHandler = new RtspHandler(this);
	private DrawHandler mDrawHandler = new DrawHandler(this);
	private UpdateInfoHandler mUpdateInfoHandler = new UpdateInfoHandler(this);

	/**
	 * Drives the one-second statistics tick; it is shut down in onPause and replaced in onResume,
	 * because a shut-down executor accepts no new tasks.
	 */
	private ScheduledExecutorService scheduleExecutor = Executors
			.newSingleThreadScheduledExecutor();

	private ServerSpinAdapter adapter;

	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Bit patterns chosen in turn by buttons 11 and 12. The first four entries have a single bit
	 * set, the next three combine bit 0 with bit 1, 2 or 3, and the last four set the low 16, 12,
	 * 8 or 4 bits.
	 */
	private int channelmask[] = new int[] { 1, 2, 4, 8, 3, 5, 9, 0xFFFF, 0xFFF,
			0xFF, 0xF };
	
	/**
	 * Last timestamp per channel, indexed by the codec header's channel id (0 to 15); index 0 also
	 * receives RTP header timestamps.
	 */
	private long[] ts = new long[16];
	
	/**
	 * Index into channelmask; buttons 11 and 12 step it down and up with wrap-around, and
	 * startRTSPTask sends the current entry to the task.
	 */
	private int chMaskIdx = 0;

	private long max = 0L;

	/**
	 * Forwards RTSP task messages to rtspHandleMessage. The weak reference lets a finished
	 * activity be collected while messages are still queued; those messages are then dropped.
	 */
	static class RtspHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		RtspHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				activity.rtspHandleMessage(msg);
			}
		}
	}

	/**
	 * Receives every playerCallback message; keeps the drawers' per-channel drawn-frame counts.
	 */
	static class DrawHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		DrawHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null && msg.what == PlayerListener.DRAW_FRAME_CNT) {
				activity.frameCntDrawed = (int[]) msg.obj;
			}
		}
	}

	/**
	 * Receives each scheduled tick and refreshes both statistics lines through drawHandleMessage;
	 * the message contents are ignored.
	 */
	static class UpdateInfoHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		UpdateInfoHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				activity.drawHandleMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ItxConfigureLogger.configure();
		setContentView(R.layout.activity_main);
		mTabHost = findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec spec1 = mTabHost.newTabSpec("TabSurfaceview").setContent(R.id.tab1)
				.setIndicator(getString(R.string.tab1));
		TabHost.TabSpec spec2 = mTabHost.newTabSpec("TabImageview").setContent(R.id.tab2)
				.setIndicator(getString(R.string.tab2));

		// The image tab is added first, so it has index 0 and is the tab shown at start, which
		// makes onResume start mDrawer2 first.
		mTabHost.addTab(spec2);
		mTabHost.addTab(spec1);

		// Both tab indicators get a fixed height of 80 pixels; indices 0 and 1 are the two tabs
		// just added.
		mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 80;

		ArrayList<Server> listServers = new ArrayList<Server>();
		// A server named by the starting Intent (extras "server_uri", "server_uid", "server_password",
		// "server_mac"), e.g. this machine's DVR stand-in, comes first, so it is selected at start.
		if (getIntent().hasExtra("server_uri")) {
			listServers.add(new Server(getIntent().getStringExtra("server_uri"),
					getIntent().getStringExtra("server_uid"), getIntent().getStringExtra("server_password"),
					getIntent().getStringExtra("server_mac"), false, "local"));
		}

		// Built-in entries follow, each with a URI, user id, password, MAC string, false as the
		// fifth argument and, for some, a description that the selection toast shows.
		listServers.add(new Server("rtsp://192.168.120.103:5554", "ADMIN",
				"<password>", "001160637337", false));
		listServers.add(new Server("rtsp://192.168.101.172:5554", "ADMIN",
				"<password>", "001160637337", false));
		listServers.add(new Server("rtsp://203.0.113.10:8531", "ADMIN",
				"<password>", "00115f500606", false, "옷가게"));
		listServers.add(new Server("rtsp://203.0.113.11:8521", "ADMIN",
				"<password>", "00115f512dac", false, "Site B"));
		listServers.add(new Server("rtsp://203.0.113.12:8521", "ADMIN",
				"<password>", "00115f512dac", false, "Site C"));
		listServers.add(new Server("rtsp://host-a.example:6100", "ADMIN",
				"<password>", "00115f500606", false, "입구OTM"));
		listServers.add(new Server("rtsp://host-b.example:5554",
				"ADMIN", "<password>", "00115f0dfdc9", false, "Site D"));
		listServers.add(new Server("rtsp://203.0.113.13:8521", "ADMIN",
				"<password>", "00115F0C92F1", false));
		listServers.add(new Server("rtsp://192.168.100.71:5554", "ADMIN",
				"<password>", "00115f0c1ffc", false));
		listServers.add(new Server("rtsp://192.168.130.141:8521", "ADMIN",
				"<password>", "00115ff0021a", false));
		listServers.add(new Server("rtsp://192.168.130.33:5554", "ADMIN",
				"<password>", "001160ff0085", false));
		listServers.add(new Server("rtsp://192.168.231.47:5554", "ADMIN",
				"<password>", "001160ff0085", false));
		listServers.add(new Server("rtsp://host-c.example:1281", "ADMIN",
				"<password>", "00115f510f3c", false));
		listServers.add(new Server("rtsp://203.0.113.14:8521", "ADMIN",
				"<password>", "00115f510f3c", false));
		listServers.add(new Server("rtsp://192.168.120.245:5554", "ADMIN",
		"<password>", "00115f0a1c11", false));

		adapter = new ServerSpinAdapter(this,
				android.R.layout.simple_spinner_item, listServers);

		mSpinner = findViewById(R.id.spinner_server);
		mSpinner.setAdapter(adapter);
		// Selecting a server only shows a toast; the choice is read later, when a connect button
		// calls startRTSPTask or startRTSPTaskCam.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int index,
					long id) {
				Server item = adapter.getItem(index);
				Toast.makeText(MainActivity.this,
						"server: " + item.getUri() + "-" + item.getDesc(),
						Toast.LENGTH_SHORT).show();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Writes the given status to text view 22, followed by the task's mask, direction and speed,
	 * e.g. "LIVE connecting...", then "chmask: ff", then "FF,1x" on the following lines.
	 */
	protected void setStatusText(String msg) {
		updateText22(msg + "\n" + getPlayingInfoString());
	}

	@Override
	protected void onResume() {
		super.onResume();

		mButton1 = findViewById(R.id.button1);
		mButton2 = findViewById(R.id.button2);
		mButton3 = findViewById(R.id.button3);
		mButton4 = findViewById(R.id.button4);
		mButton5 = findViewById(R.id.button5);
		mButton6 = findViewById(R.id.button6);
		mButton1.setOnClickListener(mButtonListener1);
		mButton2.setOnClickListener(mButtonListener2);
		mButton3.setOnClickListener(mButtonListener3);
		mButton4.setOnClickListener(mButtonListener4);
		mButton5.setOnClickListener(mButtonListener5);
		mButton6.setOnClickListener(mButtonListener6);

		mButton11 = findViewById(R.id.button11);
		mButton12 = findViewById(R.id.button12);
		mButton13 = findViewById(R.id.button13);
		mButton14 = findViewById(R.id.button14);
		mButton15 = findViewById(R.id.button15);

		mButton11.setOnClickListener(mButtonListener11);
		mButton12.setOnClickListener(mButtonListener12);
		mButton13.setOnClickListener(mButtonListener13);
		mButton14.setOnClickListener(mButtonListener14);
		mButton15.setOnClickListener(mButtonListener15);

		mText0 = findViewById(R.id.textView0);
		mText1 = findViewById(R.id.textView1);
		mText2 = findViewById(R.id.textView2);
		mText3 = findViewById(R.id.textView3);
		mText4 = findViewById(R.id.textView4);

		mText21 = findViewById(R.id.textView21);
		mText22 = findViewById(R.id.textView22);
		mText23 = findViewById(R.id.textView23);
		mText24 = findViewById(R.id.textView24);
		
		mText31 = findViewById(R.id.textView31);
		mText32 = findViewById(R.id.textView32);
		mText33 = findViewById(R.id.textView33);
		mText34 = findViewById(R.id.textView34);
		
		mText41 = findViewById(R.id.textView41);
		mText42 = findViewById(R.id.textView42);
		mText43 = findViewById(R.id.textView43);
		mText44 = findViewById(R.id.textView44);

		// Only this surface view is used; its holder becomes mDrawer's display in setDrawer1.
		mVideo1 = findViewById(R.id.videoSurfaceView1);

		mBitmapView = new BitmapScreenView[NR_BITMAP_VIEW];
		mBitmapView[0] = findViewById(R.id.videoView1);
		mBitmapView[1] = findViewById(R.id.videoView2);
		mBitmapView[2] = findViewById(R.id.videoView3);
		mBitmapView[3] = findViewById(R.id.videoView4);
		mBitmapView[4] = findViewById(R.id.videoView5);
		mBitmapView[5] = findViewById(R.id.videoView6);
		mBitmapView[6] = findViewById(R.id.videoView7);
		mBitmapView[7] = findViewById(R.id.videoView8);
		mBitmapView[8] = findViewById(R.id.videoView9);
		mBitmapView[9] = findViewById(R.id.videoView10);
		mBitmapView[10] = findViewById(R.id.videoView11);
		mBitmapView[11] = findViewById(R.id.videoView12);
		mBitmapView[12] = findViewById(R.id.videoView13);
		mBitmapView[13] = findViewById(R.id.videoView14);
		mBitmapView[14] = findViewById(R.id.videoView15);
		mBitmapView[15] = findViewById(R.id.videoView16);

		DisplayMetrics cMetrics = getResources().getDisplayMetrics();
		int width = cMetrics.widthPixels;
		int height = cMetrics.heightPixels;

		Log.i("rtsp", "display width: {}" + width);
		int vw = 160;
		int vh = 90;
		// Tile size follows the screen width in 16:9 steps: 2560 px or more gives 512x288, 1025 to
		// 2559 gives 320x180, and anything narrower gives 160x90.
		if (width >= 2560) {
			vw = 512;
			vh = 288;
		} else if (width > 1024) {
			vw = 320;
			vh = 180;
		} else {
			vw = 160;
			vh = 90;
		}

		for (int i = 0; i < NR_BITMAP_VIEW; i++) {
			mBitmapView[i].setSize(vw, vh);
		}
		if(FIRST_CHANNEL_LARGE)
			mBitmapView[0].setSize(width / 2, (width * 9 / 16) / 2);

		updateText1("Num of Frames");
		updateText2("Live/Playback");
		updateText3("Timestamp");
		updateText4("Num of Drawed");
		updateText31("VA Event");
		updateText32("VA Event");

		// Paired with stopDecoder in onPause, so each resume runs on a fresh decoder.
		startDecoder();

		setDrawer1();
		setDrawer2();

		// The drawer of the tab shown starts (after a pause too, the tab that was shown).
		if (mTabHost.getCurrentTabTag().equals("TabSurfaceview"))
			mDrawer.startDraw();
		else
			mDrawer2.startDraw();

		// Switching tabs stops the hidden drawer before starting the shown one, so at most one of
		// the two drawers is drawing.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("TabSurfaceview")) {
					mDrawer2.stopDraw();
					mDrawer.startDraw();
				} else {
					mDrawer.stopDraw();
					mDrawer2.startDraw();
				}
					
			}
		});

		// the executor is shut down in onPause, so a resumed activity needs a new one
		if (scheduleExecutor.isShutdown())
			scheduleExecutor = Executors.newSingleThreadScheduledExecutor();

		// With an initial delay of 0 the statistics refresh at once and then every second; the
		// runnable only posts to mUpdateInfoHandler because it runs on the executor thread, not
		// the main thread.
		scheduleExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				mUpdateInfoHandler.sendEmptyMessage(0);

			}
		}, 0, 1, TimeUnit.SECONDS);

	}

	/**
	 * Formats the received counts eight per line, with a colon after the fifth value and dashes
	 * elsewhere: counts 0 to 7 give "0-1-2-3-4:5-6-7" and a newline. It then appends rates
	 * computed from the task's byte and millisecond totals. Exceptions are logged, so the tick
	 * keeps running.
	 */
	protected void updateRtspRate() {
		try {
			if (rtspFrameCnt == null || mRtspTask == null)
				return;

			final StringBuilder sb = new StringBuilder();

			int sum = 0;
			for (int i = 0; i < rtspFrameCnt.length; i++) {
				sb.append(rtspFrameCnt[i]);

				switch (i % 8) {
				case 7:
					sb.append("\n");
					break;
				case 4:
					sb.append(":");
					break;
				default:
					sb.append("-");
					break;
				}

				sum += rtspFrameCnt[i];
			}

			// Bits divided by milliseconds, so the figure is in kilobits per second: 250000 bytes
			// over 2000 ms gives 1000.
			rtspBps = mRtspTask.getReceivedBytes() * 8.0
					/ mRtspTask.getElapsedMillis();

			// Frames per second from the summed counts: 300 frames over 10000 ms gives 30.
			rtspFps = ((double) sum / mRtspTask
					.getElapsedMillis()) * 1000.0;

			sb.append(" bps:" + bpsFmt.format(rtspBps));
			sb.append("\n");
			sb.append(" / fps:" + bpsFmt.format(rtspFps));

			updateText21(sb.toString());

		} catch (Exception e) {
			Log.e("update", e.getMessage());
		}

	}

	/**
	 * Builds text view 24 from the drawn counts per channel in the same eight-per-line layout.
	 * Then it adds the decoder's input queue size, its output queue size, and + or - for
	 * isDoProcess, followed by drawn and decoded fps. It leaves the text unchanged while no
	 * decoder exists, as between onPause and onResume.
	 */
	protected void updateDrawDecodeRate() {

		try {
			final StringBuilder sb = new StringBuilder();

			if (mDecoder == null)
				return;

			int sum = 0;
			if (frameCntDrawed != null)
				for (int i = 0; i < frameCntDrawed.length; i++) {
					sb.append(frameCntDrawed[i]);
					sum += frameCntDrawed[i];

					switch (i % 8) {
					case 7:
						sb.append("\n");
						break;
					case 4:
						sb.append(":");
						break;
					default:
						sb.append("-");
						break;
					}
				}
			
			sb.append(mDecoder.getInput_queue().size());
			sb.append(":");
			sb.append(mDecoder.getOutput_queue_bmdata().size());
			sb.append(":");
			sb.append(mDecoder.isDoProcess() ? "+":"-");

			// Drawn frames over the task's elapsed time, as rtspFps counts received ones.
			if (mRtspTask != null && mRtspTask.getElapsedMillis() > 0)
				fpsDrawed = (double) sum / mRtspTask.getElapsedMillis() * 1000.0;

			sb.append("\n");
			sb.append("fps:" + bpsFmt.format(fpsDrawed));
			sb.append(", decFPS:"
					+ bpsFmt.format(mDecoder.getDecodeFpsMovingAverage()));

			updateText24(sb.toString());
		} catch (Exception e) {
			Log.e("update", e.getMessage());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		scheduleExecutor.shutdown();
		stopDecoder();

		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}

		if (mRtspTask != null) {
			try {
				mRtspTask.stop();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
			// Cleared even when stop threw, without waiting for the thread; the next connect
			// button then creates a new task on the new decoder's input queue and starts a new
			// thread.
			mRtspTask = null;
			mRTSPThread = null;
		}
		mDrawer.stopDraw();
		mDrawer2.stopDraw();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Runs after onCreate has filled the spinner, so the saved position can be selected again. The
	 * position follows list order, which starts with the Intent server when that extra is present.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		int index = savedInstanceState.getInt("ServersIndex");
		mSpinner.setSelection(index);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The spinner position is the only state kept across recreation.
		int index = mSpinner.getSelectedItemPosition();
		outState.putInt("ServersIndex", index);
	}
	
	/**
	 * Runs on the main thread through RtspHandler, so it may write the text views directly.
	 */
	public void rtspHandleMessage(Message msg) {
		final StringBuilder sb = new StringBuilder();
		
		// arg1 comes from onRtspTaskFrameReceived: 0 carries the per-channel frame counts, 1 an RTP
		// header, 2 a codec header. The instanceof checks drop any payload of another type.
		switch(msg.arg1) {
		case ITXRTSPTask.RtspTaskListener.RTSP_FRAME_CNT:
			rtspFrameCnt = (int[]) msg.obj;
			break;
		case ITXRTSPTask.RtspTaskListener.RTSP_RTPHEADER:
			if(msg.obj instanceof RtpPacket.RtpHeader) {
				final RtpPacket.RtpHeader header = (RtpPacket.RtpHeader) msg.obj;
				ts[0] = header.getTS();
				updateText23(Long.toString(ts[0]));
			}
			break;
		case ITXRTSPTask.RtspTaskListener.RTSP_ICODEC:
			
			if(msg.obj instanceof ITXCodecHeader) {
				final ITXCodecHeader header = (ITXCodecHeader) msg.obj;
				
				// The channel id indexes ts directly, so an id outside 0 to 15 throws here on the
				// main thread.
				ts[header.getChannelId()] = header.getTimeStamp();
				
				long us1 = header.getSubSec() * 5l;
				long us2 = header.getTimeStamp() * 1000l;
				
				long tss = us1 + us2;
				
				sb.append("\n");
				// Shows only the last decimal digit of each channel's timestamp, e.g. 1234 shows
				// as 4, in the eight-per-line layout used for the frame counts.
				for (int i = 0; i < ts.length; i++) {
					sb.append(ts[i] % 10);

					switch (i % 8) {
					case 7:
						sb.append("\n");
						break;
					case 4:
						sb.append(":");
						break;
					default:
						sb.append("-");
						break;
					}
				}
				updateText23(sb.toString());
			}
			break;
		}	
	}
	
	/**
	 * Called once per tick; each refresh returns early when its own state is missing.
	 */
	public void drawHandleMessage(Message msg) {
		updateRtspRate();
		updateDrawDecodeRate();
	}

	/**
	 * Playback: starts or reuses the task for the selected server, selects stream 1 with all
	 * frames, and sets fixed playback parameters before requesting playback; a refused state
	 * change is only printed.
	 */
	private View.OnClickListener mButtonListener1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setStatusText("PLAYBACK connecting...");
			startRTSPTask();
			mRtspTask.setStreamIndex(1);
			mRtspTask.setIFrameOnly(false);
			mRtspTask.setPbParameter(1407756772, true, 1);
			try {
				mRtspTask.playback();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}

		}
	};

	private View.OnClickListener mButtonListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mRTSPThread is set only after mRtspTask and is cleared together with it, so a
			// non-null thread means a task exists; the later buttons use the same guard.
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),
						"LIVE/PLAYBACK thread must be started",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					mRtspTask.pause();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Camera live: sets up the camera variant of the task, stops it if it is already running, then
	 * requests live; any exception from live is only printed.
	 */
	private View.OnClickListener mButtonListener3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startRTSPTaskCam();

			if (mRtspTask.isRunning()) {
				try {
					mRtspTask.stop();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
			try {
				mRtspTask.live();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * DVR live on stream 1 with all frames, through the same setup as playback.
	 */
	private View.OnClickListener mButtonListener4 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setStatusText("LIVE connecting...");

			startRTSPTask();
			mRtspTask.setStreamIndex(1);
			mRtspTask.setIFrameOnly(false);

			try {
				mRtspTask.live();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Teardown keeps mRtspTask and its thread, so later buttons reuse the same task.
	 */
	private View.OnClickListener mButtonListener5 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRtspTask != null) {
				setStatusText("TEARDOWN ing...");
				try {
					mRtspTask.stop();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private View.OnClickListener mButtonListener6 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "no operation",
					Toast.LENGTH_SHORT).show();
		}

	};

	private View.OnClickListener mButtonListener14 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),
						"LIVE/PLAYBACK thread must be started",
						Toast.LENGTH_SHORT).show();
			} else
				try {
					mRtspTask.ff();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
		}

	};

	private View.OnClickListener mButtonListener13 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),
						"LIVE/PLAYBACK thread must be started",
						Toast.LENGTH_SHORT).show();
			} else
				try {
					mRtspTask.rev();
					setStatusText("REV....");
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
		}

	};

	private View.OnClickListener mButtonListener11 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),
						"LIVE/PLAYBACK thread must be started",
						Toast.LENGTH_SHORT).show();
			} else
				try {
					// Steps down one entry and wraps from 0 to the last index (0xF). The modulo
					// leaves an in-range index unchanged, so 3 becomes 2.
					chMaskIdx = chMaskIdx > 0 ? (--chMaskIdx % channelmask.length) : channelmask.length-1;
					mRtspTask.setChMask(channelmask[chMaskIdx]);
					
					setStatusText("CH MASK shifting <<...");
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

	};

	private View.OnClickListener mButtonListener12 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),
						"LIVE/PLAYBACK thread must be started",
						Toast.LENGTH_SHORT).show();
			} else
				try {
					// Steps up one entry and wraps from the last index back to 0, so 10 becomes 0.
					chMaskIdx = ++chMaskIdx % channelmask.length;
					mRtspTask.setChMask(channelmask[chMaskIdx]);

					setStatusText("CH MASK shifting >>...");
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

	};

	private View.OnClickListener mButtonListener15 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "no operation",
					Toast.LENGTH_SHORT).show();
		}

	};

	private View.OnClickListener mButtonListener16 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(), "no operation",
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * Queue use and listener are set before startDecode; the decoder is created before the
	 * drawers, which take its output queue.
	 */
	private void startDecoder() {
		mDecoder = new ITXDecoder2(16);
		mDecoder.setPlayerListener(this);
		mDecoder.useDefaultQueue(true);
		mDecoder.startDecode();
	}

	/**
	 * Nulling the field is what the statistics refresh checks to stop reading the released
	 * decoder.
	 */
	private void stopDecoder() {
		mDecoder.destroyDecoderObject();
		mDecoder.stopDecode();
		mDecoder = null;
	}

	/**
	 * The surface drawer paints decoded bitmaps from the shared output queue onto mVideo1's
	 * surface.
	 */
	private void setDrawer1() {
		mDrawer = new ITXVideoViewDrawer();
		mDrawer.setDrawerListener(this);
		mDrawer.setBmQueue(mDecoder.getOutput_queue_bmdata());
		mDrawer.setItxDecoder(mDecoder);

		mDrawer.setDisplay(mVideo1.getHolder());

	}

	private void setDrawer2() {
		mDrawer2 = new ITXVideoViewDrawer2();
		mDrawer2.setDrawerListener(this);
		mDrawer2.setBmQueue(mDecoder.getOutput_queue_bmdata());
		mDrawer2.setItxDecoder(mDecoder);

		// Each of the sixteen bitmap views is registered at its own slot index, 0 to 15.
		for (int i = 0; i < NR_BITMAP_VIEW; i++)
			mDrawer2.setDisplay(mBitmapView[i], i);

	}

	/**
	 * Creates the DVR task only once per resume cycle. Later calls reuse it but apply the
	 * currently selected server and channel mask through setConnInfo and setChMask, so a changed
	 * spinner selection takes effect on the existing task. The thread is started only the first
	 * time.
	 */
	private void startRTSPTask() {
		Server item = (Server)mSpinner.getSelectedItem();
		String uri = item.getUri();
		String uid = item.getUid();
		String pass = item.getPassword();
		String mac = item.getMacAddr();

		if (mRtspTask == null) {
			mRtspTask = new ITXRTSPTask(uri, uid, pass, ITXRTSPTask.RTSP_SVR_TYPE.RTSP_DVR,
					mac, mDecoder.getInput_queue(), null);
			mRtspTask.setTaskListener(this);
		}

		// Both drawers get the task's first sync manager on every call.
		mDrawer.setSyncManager(mRtspTask.getSyncManager().get(0));
		mDrawer2.setSyncManager(mRtspTask.getSyncManager().get(0));

		try {
			mRtspTask.setConnInfo(uri, uid, pass, mac, ITXRTSPTask.RTSP_SVR_TYPE.RTSP_DVR);
			mRtspTask.setChMask(channelmask[chMaskIdx]);

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (mRTSPThread == null) {
			mRTSPThread = new Thread(mRtspTask, "RTSPTASK");
			mRTSPThread.start();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Same as startRTSPTask except for the camera server types and no channel mask. It also uses a
	 * daemon thread, which does not keep the JVM from exiting.
	 */
	private void startRTSPTaskCam() {
		Server item = (Server)mSpinner.getSelectedItem();
		String uri = item.getUri();
		String uid = item.getUid();
		String pass = item.getPassword();
		String mac = item.getMacAddr();

		if (mRtspTask == null) {

			mRtspTask = new ITXRTSPTask(uri, uid, pass,
					ITXRTSPTask.RTSP_SVR_TYPE.RTSP_CAM, mac, mDecoder.getInput_queue(),
					null);
			mRtspTask.setTaskListener(this);
		}

		mDrawer.setSyncManager(mRtspTask.getSyncManager().get(0));
		mDrawer2.setSyncManager(mRtspTask.getSyncManager().get(0));

		try {
			mRtspTask.setConnInfo(uri, uid, pass, mac,
					ITXRTSPTask.RTSP_SVR_TYPE.RTSP_CAM_HD);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (mRTSPThread == null) {
			mRTSPThread = new Thread(mRtspTask, "RTSPTASK");
			mRTSPThread.setDaemon(true);
			mRTSPThread.start();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Drops the references to decoder, task, drawers, tiles and four listeners after the framework
	 * teardown; System.gc only requests a collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDecoder = null;
		mRtspTask = null;
		mRTSPThread = null;
		mDrawer = null;
		mDrawer2 = null;

		for (int i = 0; i < NR_BITMAP_VIEW; i++)
			mBitmapView[i] = null;

		mButtonListener1 = null;
		mButtonListener2 = null;
		mButtonListener3 = null;
		mButtonListener5 = null;

		System.gc();
	}

	public void updateText0(final String t) {
		mText0.setText(t);
	}

	public void updateText1(final String t) {
		mText1.setText(t);
	}

	public void updateText2(final String t) {
		mText2.setText(t);
	}

	public void updateText3(final String t) {
		mText3.setText(t);
	}

	public void updateText4(final String t) {
		mText4.setText(t);
	}
	
	private void updateText21(String t) {
		mText21.setText(t);
	}

	private void updateText22(String t) {
		mText22.setText(t);
	}

	private void updateText23(String t) {
		mText23.setText(t);
	}

	private void updateText24(String t) {
		mText24.setText(t);
	}

	private void updateText31(String t) {
		mText31.setText(t);
	}

	private void updateText32(String t) {
		mText32.setText(t);
	}

	private void updateText33(String t) {
		mText33.setText(t);
	}

	private void updateText34(String t) {
		mText34.setText(t);
	}
	
	private void updateText41(String t) {
		mText41.setText(t);
	}

	private void updateText42(String t) {
		mText42.setText(t);
	}

	private void updateText43(String t) {
		mText43.setText(t);
	}

	private void updateText44(String t) {
		mText44.setText(t);
	}

	@Override
	public void onRtspTaskCallback(Object obj) {
	}

	@Override
	public void onRtspTaskFrameReceived(int arg1, Object packet) {
		Message msg = new Message();
		msg.arg1 = arg1;
		msg.obj = packet;
		mRtspHandler.sendMessage(msg);
	}

	@Override
	public void playerCallback(int what, int arg1, int arg2, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		mDrawHandler.sendMessage(msg);
	}

	@Override
	public void clearQueueAfterStream() {
	}

	/**
	 * Returns an empty string while no task exists. Otherwise it gives the current mask in hex
	 * (index 7 gives "chmask: ffff"), then FF or REV and the speed, e.g. "2x".
	 */
	private String getPlayingInfoString() {
		StringBuilder sb = new StringBuilder();
		if (mRtspTask != null) {
			int mask = channelmask[chMaskIdx];
			boolean forward = mRtspTask.isForward();
			int speed = mRtspTask.getSpeed();
			sb.append("chmask: "+ Integer.toHexString(mask) +"\n");
			sb.append(forward ? "FF" : "REV");
			sb.append(",");
			sb.append( speed+"x");
		}
		return sb.toString();

	}

	@Override
	public void onRtspTaskResponse(int resp, Object cseq) {
		

	}

	@Override
	public void onRtspTaskFirstFrameReceived(int id, Object obj) {
		
		

	}

	@Override
	public void onRtspTaskException(Exception e, Object exception) {
	

	}

	@Override
	public void onRtspTaskEOFreceived(String msg) {
	

	}
}
