/*
 * Shows one day of a DVR's per-channel recording timeline and lets the user pick a channel, date
 * and time before opening playback or returning to live view. onCreate queues three HTTP setup
 * requests (info, authority and time zone). Each success listener sets its entry in httpInitJobs
 * to 1 and calls init(), which does its work only once all three are done: it checks search
 * authority, then requests the timeline for the selected day starting at midnight. The response is
 * checked, adjusted for a daylight-saving change inside that day, stored in strTimelineData, and
 * drawn through a TIMELINE_REPAINT message to mHandler. Touching the timeline, or changing the
 * date or time, updates the selected time and fetches the timeline again; failed plain-http
 * requests are sent again over https.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.Timeline;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiSearchByTimeLineRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MySimpleTimeZone;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.ChannelSelectDialogActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchByTimelineActivity extends Activity {
	final Logger logger = LoggerFactory.getLogger(getClass());

	private final int PREV_STEP_TIMELINE_ACTIVITY = 1;
	/**
	 * Request code for PlaybackActivity; a RESULT_OK return makes onActivityResult fetch the
	 * timeline again.
	 */
	private final int PLAY_PLAYBACK_FOR_RESULT = 3009;
	public static final int DATE_DIALOG_ID = 0;
	public static final int TIME_DIALOG_ID = 1;
	/**
	 * These codes are passed both to mHandler as Message.what values and to
	 * showDialog/onCreateDialog as dialog ids, so the codes used in both places must not match
	 * each other.
	 */
	protected static final int INITIALIZE_OK = 0;
	private static final int DISCONNECT = -5;
	private static final int PERMISSION_DENIED = -4;
	private static final int FAIL_GET_TIMELINE  = -6;
	private static final int IN_PROGRESS = 2;
	protected static final int PROGRESS_GONE = -7;
	protected static final int PROGRESS_SHOW = -8;
	protected NfApiAuthRequest authRequest;
	protected NfApiInfoJsRequest infoJsRequest;
	protected NfApiTimezoneRequest tzRequest;
	
	private static final int TIMELINE_REPAINT = -9;
	/**
	 * The timeline request asks for nCount slots of nResolution each: 144 × 600 = 86,400 seconds,
	 * one full day. applyDST works from the same split (86,400,000 ms / 144 = 600,000 ms per
	 * slot), and each channel gets nCount characters in the response string.
	 */
	private static int nResolution = 600;
	private static int nCount = 144;

	/**
	 * Keyed by request class simple name; 0 means pending and 1 means succeeded. isPrepared()
	 * needs every entry to be 1, so a request that never succeeds keeps init() from running.
	 */
	protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();

	protected RequestManager mRequestManager;
	protected RequestQueue mRequestQueue;
	
	/**
	 * Starts at 1 and is replaced by the ChannelSelectDialogActivity result; it is sent to
	 * PlaybackActivity as "chId".
	 */
	private int playbackCh = 1;

    /**
     * Geometry read from the first status view in drawTimelineBar. onTouchEvent uses the scope
     * values to clamp touches and to turn an X position into minutes, so they stay zero until the
     * first repaint.
     */
    private int nTLLayoutLeft;
	private int nTLLayoutWidth;
    private int nTLLayoutHeight;
    private int nTLLayoutTop;
    private int nTLLayoutRight;
    private int nTLLayoutBottom;
	private int nTLStatusLeft;
	private int nTLStatusWidth;
	private int nTLStatusHeight;
	private int nTLStatusTop;
	private int nTLStatusRight;
	private int nTLStatusBottom;
	private int nTLScopeMinX;
	private int nTLScopeMaxX;
	private int nTLScopeMinY;
	private int nTLScopeMaxY;

	private LinearLayout chSelectLayout;
	private LinearLayout timeSelectLayout;
	private LinearLayout dateSelectLayout;
	private Button btnLiveview;
	private Button btnPlay;

	/**
	 * Selected date and time in the DVR's zone; the month is zero-based like Calendar.MONTH, and
	 * updateDisplay adds 1 when showing it.
	 */
	private int nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute, nSecond;
	private Calendar mCalendar;
	private MySimpleTimeZone mTimeZone;
	private MyTimeZoneManager mytzman;
	private TextView mDateDisplay;
	private TextView mTimeDisplay;
	private ImageView mTimeMargin;

	private View mTimelineBar;
	private View mTimelineLayout;
	/**
	 * nCount characters per channel, with channel c at [nCount*c, nCount*(c+1)). It is null until
	 * a response passes getTimelineData's checks, and becomes null again after a response that
	 * fails them.
	 */
	private String strTimelineData;
	private Bundle instanceState;
	private NfApiSearchByTimeLineRequest request;
	ActivityManager am;
	Context context;

	URL url;

	private Connection conn;

	private boolean isAmongDST;
	
	/**
	 * Set to 1 just before starting LiveViewActivity or PlaybackActivity, so onPause does not call
	 * restartPackage when the screen is left through those buttons.
	 */
	int chkPause;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;
		setContentView(R.layout.search_by_timeline);
			
		// The extras must carry the "conn" Parcelable. A missing or zero "selTime" falls back to
		// ITX.curr_gmttime, which is in seconds and is multiplied by 1000 here.
		Bundle bundle = this.getIntent().getExtras();
		this.instanceState = bundle.getBundle("instanceState");
		this.conn = bundle.getParcelable("conn");
		conn.setIsSequrinet(getIntent().getBooleanExtra("IsSequrynet",false));
		this.timeMill = bundle.getLong("selTime");
		// RequestManager must be initialised before getInstance() and getRequestQueue() are
		// called.
		RequestManager.init(getBaseContext());
		new NfOkHttpStack();
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
		this.chSelectLayout = findViewById(R.id.search_by_timeline_ch);
		chSelectLayout.setOnClickListener(this.clickListener);

		this.timeSelectLayout = findViewById(R.id.search_by_timeline_time);
		timeSelectLayout.setOnClickListener(this.clickListener);

		this.dateSelectLayout = findViewById(R.id.search_by_timeline_date);
		dateSelectLayout.setOnClickListener(this.clickListener);

		this.btnLiveview = findViewById(R.id.title_btn_liveview);
		this.btnPlay = findViewById(R.id.title_btn_play);

		btnLiveview.setOnClickListener(this.clickListener);
		btnPlay.setOnClickListener(this.clickListener);

		this.mDateDisplay = findViewById(R.id.search_timeline_input_date);
		this.mTimeDisplay = findViewById(R.id.search_timeline_input_time);
		chkPause = 0;
		
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		mytzman = ITX.mytzman;

		if (timeMill == 0) {
			timeMill = ITX.curr_gmttime * 1000L;
		}

		logger.info("time stamp for unit time : " + timeMill);

		// mytzman can still be null on first entry, before tzListener has stored it. mCalendar
		// then stays null, initDateTime changes nothing, and init() repeats this step once the
		// time zone is known.
		if (mytzman != null) {
			mCalendar = mytzman.getCalendar(timeMill);
			isAmongDST = mytzman.isDateAmongDST(timeMill);
		}

		// set the current date in the dialog
		initDateTime(timeMill);

		this.mTimeMargin = findViewById(R.id.timeline_margin);
		this.mTimelineBar = findViewById(R.id.timeline_bar);
		this.mTimelineLayout = findViewById(R.id.timeline_layout);
		// All three setup requests start on plain http; any error goes to httpLiveErrorListener,
		// which rebuilds them on https.
		try {
			url = new URL("http", conn.getHost(), conn.getHttpPort(), "");
			this.infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET,"http", conn.getHost(),
					conn.getHttpPort(), this.infoJsListener, this.httpLiveErrorListener,this.mHandler);
			this.infoJsRequest.setUserNamePassword(this.conn.getUserId(), this.conn.getUserPw());
			this.infoJsRequest.setTag(this);
			this.authRequest = new NfApiAuthRequest(Request.Method.GET, "http", conn.getHost(),
					conn.getHttpPort(), this.authListener, this.httpLiveErrorListener);
			this.authRequest.setUserNamePassword(this.conn.getUserId(), this.conn.getUserPw());
			this.authRequest.setTag(this);
			this.tzRequest = new NfApiTimezoneRequest(Request.Method.GET,"http", conn.getHost(),
					conn.getHttpPort(), this.tzListener, this.httpLiveErrorListener);
			this.tzRequest.setUserNamePassword(this.conn.getUserId(), this.conn.getUserPw());
			this.tzRequest.setTag(this);

			// Each job is registered as 0 before its request is queued, so isPrepared() cannot
			// report ready until every listener has set its own entry to 1.
			this.httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), 0);
			this.httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
			this.httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), 0);

			this.mRequestQueue.add(this.infoJsRequest);
			this.mRequestQueue.add(this.authRequest);
			this.mRequestQueue.add(this.tzRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the job map and returns false at the first entry whose value is not 1. It returns true
	 * only when every registered job has completed.
	 */
	private boolean isPrepared() {

		for (Map.Entry<String, Integer> job : this.httpInitJobs.entrySet()) {
			if (job.getValue() != 1) {
				logger.info("Job {} is not ready", job.getKey());
				return false;
			}
			
			if (job.getValue() != 1) {
				logger.info("Job {} error {}", job.getKey(), job.getValue());
				return false;
			} 
			logger.info("Job {} complete", job.getKey());
			
		}
		logger.info("Job all Completed");
		return true;
	}

	/**
	 * Reads nfAuthChecker, which holds data only after authListener has passed it the authority
	 * response.
	 */
	private boolean checkUserAuthority() {
		return nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY);
	}

	/**
	 * isInit makes the body of init() run at most once. Each of the three success listeners calls
	 * init(), and only the call that arrives after all jobs are 1 gets past the guard.
	 */
	private boolean isInit = false;
	private void init() {

		if (this.isInit == true || isPrepared() == false) {
			logger.info("not ready to init");
			return;
		}

		// When permission is denied, isInit is still set so that later listener calls do not post
		// the PERMISSION_DENIED dialog again.
		if(!checkUserAuthority()) {
			this.mHandler.sendMessage(Message.obtain(this.mHandler, PERMISSION_DENIED));
			this.isInit = true;
			return;
		}
		if (timeMill == 0) {
			timeMill = ITX.curr_gmttime * 1000L;
		}

		logger.info("time stamp for unit time : " + timeMill);

		TimeZone tz;
		if (ITX.infoTimeZone != Integer.MIN_VALUE) {
			tz = TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]);
		} else {
			tz = TimeZone.getDefault();
		}
		Log.e("", "" + timeMill);
		// Repeats the calendar setup from onCreate because mytzman has only now been filled in by
		// tzListener.
		if (mytzman != null) {
			mCalendar = mytzman.getCalendar(timeMill);
			isAmongDST = mytzman.isDateAmongDST(timeMill);
		}

		// set the current date in the dialog
		initDateTime(timeMill);

		// The request always covers the whole selected day: the start is midnight (0:00:00) of
		// nYear/nMonthOfYear/nDayOfMonth, whatever hour and minute are selected.
		try {
			long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
			this.request = new NfApiSearchByTimeLineRequest(Request.Method.POST, "http", conn.getHost(),
					conn.getHttpPort(), NfApiSearchByTimeLineRequest.makeParam(nStartTime,
					SearchByTimelineActivity.nResolution, SearchByTimelineActivity.nCount, 1), this.timeLineListener, this.timeLineErrorListener);
			this.request.setUserNamePassword(this.conn.getUserId(), this.conn.getUserPw());
			this.request.setTag(this);
			this.mRequestQueue.add(this.request);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		this.isInit = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initialize() {
	}

	@Override
	protected void onPause() {
		if(chkPause == 0) {
			am.restartPackage(getPackageName());
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Builds one channel's background strip. Each pixel column i reads slot nCount*i/width, so
	 * with a width of 288, columns 10 and 11 both read slot 5. Rows 2–8 are painted one colour for
	 * '0' and another for any other character, and the result is scaled to the status height. With
	 * no data, only the scaled base image is returned.
	 */
	private Bitmap fillTimeLine(int channel) {

		Bitmap statusResource = BitmapFactory.decodeResource(getResources(),	R.drawable.search_timeline_status_0);
		Bitmap tmpRes = Bitmap.createScaledBitmap(statusResource, this.nTLStatusWidth, 11, false);

		
		if (this.strTimelineData != null) {
			String strRes = this.strTimelineData.substring(SearchByTimelineActivity.nCount * channel,
					SearchByTimelineActivity.nCount * (channel + 1));
	
			for (int i = 0; i < this.nTLStatusWidth; i++) {
				int sourceIndex = SearchByTimelineActivity.nCount * i / this.nTLStatusWidth;
				if (strRes.charAt(sourceIndex) == '0') {
					tmpRes.setPixel(i, 2,  -7697005);
					tmpRes.setPixel(i, 3,  -7697005);
					tmpRes.setPixel(i, 4,  -7697005);
					tmpRes.setPixel(i, 5,  -7697005);
					tmpRes.setPixel(i, 6,  -7697005);
					tmpRes.setPixel(i, 7,  -7697005);
					tmpRes.setPixel(i, 8,  -7697005);
				} else {
					tmpRes.setPixel(i, 2,  -12529461);
					tmpRes.setPixel(i, 3,  -12529461);
					tmpRes.setPixel(i, 4,  -12529461);
					tmpRes.setPixel(i, 5,  -12529461);
					tmpRes.setPixel(i, 6,  -12529461);
					tmpRes.setPixel(i, 7,  -12529461);
					tmpRes.setPixel(i, 8,  -12529461);
				}
			}
		}
		
		return Bitmap.createScaledBitmap(tmpRes, this.nTLStatusWidth, this.nTLStatusHeight, false);
	}

	/**
	 * The date dialog stores the new date and fetches that day's timeline again.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			nYear = year;
			nMonthOfYear = monthOfYear;
			nDayOfMonth = dayOfMonth;
			retrieveTimeLine();
		}
	};

	/**
	 * The seconds are reset to 0. The refetch still starts at midnight of the same day, so its
	 * main effect is to refresh the text and the drawing.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			nHourOfDay = hourOfDay;
			nMinute = minute;
			nSecond = 0;

			retrieveTimeLine();
		}
	};

	/**
	 * Uses the managed-dialog API: each id is built here once, and onPrepareDialog loads the
	 * current values into the pickers before each showing. The style depends on the platform
	 * version.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Android M 이상에서는 Material 스타일 대화상자를 사용한다
		Dialog dialog = null;
		int sdkCurVersion = android.os.Build.VERSION.SDK_INT;
		switch (id) {
		case DATE_DIALOG_ID: {
			if(sdkCurVersion>=Build.VERSION_CODES.M) {
				dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert,
						mDateSetListener, this.nYear, this.nMonthOfYear, this.nDayOfMonth);
			} else {
				dialog = new DatePickerDialog(this, mDateSetListener, this.nYear,
						this.nMonthOfYear, this.nDayOfMonth);
			}
			break;
		}
		case TIME_DIALOG_ID: {
			if(sdkCurVersion>=Build.VERSION_CODES.M) {
				dialog = new TimePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert,
						mTimeSetListener, this.nHourOfDay, this.nMinute, false);
			} else {
				dialog = new TimePickerDialog(this, mTimeSetListener, this.nHourOfDay,
					this.nMinute, false);
			}
			break;
		}
		case IN_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage("Please wait while loading...");
			progress.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setCancelable(true);
			progress.setIndeterminate(true);

			dialog = progress;
			break;
		}
		case FAIL_GET_TIMELINE: {
			dialog = displayAlertDialog(this, "Fail get time line", "Failed to retrieve data..\n" +
					"Please try again in a little while.");
			break;
		}
		case DISCONNECT: {
			dialog = displayAlertDialog(this,"Connection lost",
					"Unable to connect to the server at this time.\n" +
					"Please try again in a little while.");
			break;
		}
		case PERMISSION_DENIED: {

			dialog = displayAlertDialog(this,"No permission",
					"User authority setting has been changed by administrator.");
			break;
		}
		}
		return dialog;
	}
	
	/**
	 * The alert cannot be cancelled, so pressing OK, which finishes the activity, is the only way
	 * to close it.
	 */
	public Dialog displayAlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * A cached picker would otherwise show the values from its first showing; this loads the
	 * current date and time each time it opens.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(this.nYear, this.nMonthOfYear, this.nDayOfMonth);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(this.nHourOfDay, this.nMinute);
			break;
		case FAIL_GET_TIMELINE:{
			break;
		}
		case DISCONNECT:{
			break;
		}
		}
	}
	/**
	 * Selected moment in epoch milliseconds, taken from the "selTime" extra or from
	 * ITX.curr_gmttime.
	 */
	long timeMill = 0;

	/*** 여기서부터 Date & Time 관련 라인 ***/
	
	private void initDateTime(long timeMills) {
		if (mCalendar != null) {
			nYear = mCalendar.get(Calendar.YEAR);
			// The cast needs the calendar from mytzman to carry a MySimpleTimeZone.
			mTimeZone = (MySimpleTimeZone) mCalendar.getTimeZone();
			if (ITX.infoDst != 1
					&& mTimeZone.getDSTSavings() != 0) {
				mCalendar = mytzman.getCalendar(timeMills
						- mTimeZone.getDSTSavings());
				nMonthOfYear = mCalendar.get(Calendar.MONTH);
				nDayOfMonth = mCalendar.get(Calendar.DATE);
				nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
				nMinute = mCalendar.get(Calendar.MINUTE);
				nSecond = mCalendar.get(Calendar.SECOND);
				mCalendar = mytzman.getCalendar(timeMills);
			} else {
				nMonthOfYear = mCalendar.get(Calendar.MONTH);
				nDayOfMonth = mCalendar.get(Calendar.DATE);
				nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
				nMinute = mCalendar.get(Calendar.MINUTE);
				nSecond = mCalendar.get(Calendar.SECOND);
			}
		}
	}

	/**
	 * Returns epoch seconds. The division by 1000 drops the leftover milliseconds from
	 * Calendar.getInstance, because set() does not clear MILLISECOND. When ITX.infoDst is 0, the
	 * savings of the mTimeZone field (not the parameter) are added: 3,600,000 ms becomes +3600 s.
	 */
	private long getUnixTimestamp(int year, int month, int day, int hour, int minute, int second, MySimpleTimeZone timeZone) {

		Calendar cal = Calendar.getInstance(timeZone);
		cal.set(year, month, day, hour, minute, second);
		long nUnixTimestamp = cal.getTimeInMillis() / 1000;
		if (ITX.infoDst == 0
				&& mTimeZone.getDSTSavings() != 0) {
			nUnixTimestamp += mTimeZone.getDSTSavings() / 1000;
		}

		logger.info("unix time : " + nUnixTimestamp);
		return nUnixTimestamp;
	}

	/**
	 * Adjusts the day's "RTRes" string only when the day's first and last millisecond differ in
	 * daylight time. dstLen is the savings in 10-minute slots (3,600,000 ms → 6). For each channel
	 * it rewrites dstLen slots starting at the transition time divided by the 600,000 ms slot
	 * length, comparing each slot with the slot dstLen later. It stops when that later slot would
	 * cross into the next channel.
	 */
	private void applyDST(long starttimeInMills, Map<String, String> map) {
		String rtRes = map.get("RTRes");
		
		if (rtRes != null) {
			StringBuffer sBuf = new StringBuffer(rtRes);
			int resolution = 24 * 60 * 60 * 1000 / nCount;

			Calendar cal1 = mytzman.getCalendar(starttimeInMills);
			Calendar cal2 = mytzman.getCalendar(starttimeInMills + 24 * 60 * 60
					* 1000 - 1);

			boolean inDST1 = mTimeZone.inDaylightTime(cal1.getTime());
			boolean inDST2 = mTimeZone.inDaylightTime(cal2.getTime());

			if (inDST1 != inDST2) {

				// Savings divided by 1000 (to seconds), by 60 (to minutes) and by 10 (to slots);
				// any part of a 10-minute slot that is left over is dropped.
				int dstLen = (mTimeZone.getDSTSavings() / 1000) / 60 / 10;

				if (inDST1) {
					long endTime = mTimeZone.getDstEndTime();

					for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
						int start = (int) (nCount * ch + endTime / resolution);
						int end = start + dstLen;

						for (int pos = start; pos < end; pos++) {
							int posDST = pos + dstLen;
							int posMax = nCount * (ch + 1);
							if (posDST >= nCount * ITX.infoDVRChannel) {
								break;
							} else if (posDST >= posMax) {
								break;
							} else if (pos >= posMax) {
								break;
							} else if (rtRes.charAt(pos) != '0'
									&& rtRes.charAt(posDST) != '0') {
								sBuf.setCharAt(pos, 'A');
							} else if (rtRes.charAt(pos) == '0'
									&& rtRes.charAt(posDST) != '0') {
								sBuf.setCharAt(pos, 'B');
							} else if (rtRes.charAt(pos) == '0'
									&& rtRes.charAt(posDST) != '0') {
								sBuf.setCharAt(pos, 'C');
							}
						}
					}
				} else {
					long dstStartTime = mTimeZone.getDstStartTime();
					// This fill string is built but not used by the loop below, which edits sBuf
					// in place.
					char[] fillChars = new char[dstLen];
					Arrays.fill(fillChars, '0');
					String fill = new String(fillChars);

					for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
						int start = (int) (nCount * ch + dstStartTime
								/ resolution);
						int end = start + dstLen;

						for (int pos = start; pos < end; pos++) {
							int posDST = pos + dstLen;
							int posMax = nCount * (ch + 1);
							if (posDST >= nCount * ITX.infoDVRChannel) {
								break;
							} else if (posDST >= posMax) {
								break;
							} else if (pos >= posMax) {
								break;
							} else if (rtRes.charAt(pos) != '0'
									&& rtRes.charAt(posDST) != '0') {
								sBuf.setCharAt(pos, 'A');
							} else if (rtRes.charAt(pos) == '0'
									&& rtRes.charAt(posDST) != '0') {
								sBuf.setCharAt(pos, 'B');
							} else if (rtRes.charAt(pos) == '0'
									&& rtRes.charAt(posDST) != '0') {
								sBuf.setCharAt(pos, 'C');
							}
						}
					}
				}
				// The map is updated only when a transition fell inside the day; otherwise "RTRes"
				// is left exactly as received.
				map.put("RTRes", sBuf.toString());
			}
		}
	}

	/**
	 * DST adjustment happens before the checks. The data is kept only when return_code is
	 * "0x00000000" and the length is channels × nCount (4 channels → 576 characters); otherwise it
	 * returns null, and fillTimeLine then draws the empty base strip.
	 */
	private String getTimelineData(String response) {
		long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
		Map<String, String> map = NfApiStringRequest.parseString(response);
		applyDST(nStartTime * 1000, map);

		if (map.get("return_code") != null
				&& map.get("RTRes") != null
				&& map.get("return_code").equals(
						"0x00000000")
				&& map.get("RTRes").length() == ITX.infoDVRChannel
						* nCount) {
			return map.get("RTRes");
		}
		
		return null;
	}

	/**
	 * Created in a field initializer, so it handles messages on the main thread. Volley listeners
	 * post here to redraw, toggle the progress dialog or show failure dialogs. INITIALIZE_OK calls
	 * initialize(), which has an empty body.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TIMELINE_REPAINT:
					drawTimelineBar();
					break;

				case PROGRESS_GONE:
					dismissDialog(IN_PROGRESS);
					break;

				case PROGRESS_SHOW:
					showDialog(IN_PROGRESS);
					break;

				case INITIALIZE_OK:
					initialize();
					break;
				case DISCONNECT: {
					showDialog(DISCONNECT);
					break;
				}
				case PERMISSION_DENIED: {
					showDialog(PERMISSION_DENIED);
					break;
				}
			}
		}
	};

	/**
	 * Updates the date and time TextViews
	 */
	private void updateDisplay() {
		mDateDisplay.setText(new StringBuilder().append(this.nYear).append(".")
				.append(pad(this.nMonthOfYear + 1)).append(".")
				.append(pad(this.nDayOfMonth)));

		mTimeDisplay.setText(new StringBuilder().append(pad(this.nHourOfDay))
				.append(":").append(pad(this.nMinute)).append(":")
				.append(pad(this.nSecond)));

	}

	/** Button clicks are handled via this OnClickListener */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.title_btn_liveview) {				
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} else if (v.getId() == R.id.search_by_timeline_ch) {

				Intent intent = new Intent(SearchByTimelineActivity.this.context, ChannelSelectDialogActivity.class);
				startActivityForResult(intent, 1001);

			} else if (v.getId() == R.id.title_btn_play) {

				// 현재 channel , 시간
				chkPause = 1;
				// The selected date and time are turned into epoch milliseconds for the "selTime"
				// extra, and the same moment in seconds is stored in ITX.start_time.
				long selTimeMillisec = getUnixTimestamp(nYear,
						nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute,
						nSecond, mTimeZone) * 1000;
				ITX.start_time = selTimeMillisec/1000;

				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				intent.putExtra("selTime", selTimeMillisec);
				intent.putExtra("chId", playbackCh);
				intent.putExtra("back", 1);
				intent.putExtra("message", 0);
				intent.putExtra("IsSequrynet", conn.getIsSequrinet());
				startActivityForResult(intent, PLAY_PLAYBACK_FOR_RESULT);

			} else if (v.getId() == R.id.search_by_timeline_date) {

				showDialog(DATE_DIALOG_ID);

			} else if (v.getId() == R.id.search_by_timeline_time) {

				showDialog(TIME_DIALOG_ID);

			}
		}
	};

	/**
	 * Builds a fresh midnight-start request for the selected day, replacing the request field used
	 * by the error listener's https retry. The text display is updated at once, without waiting
	 * for the response.
	 */
	private void retrieveTimeLine() {

		try {
			long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth,
					0, 0, 0, mTimeZone);
			this.request = new NfApiSearchByTimeLineRequest(Request.Method.POST, "http", this.conn.getHost(),
					this.conn.getHttpPort(), NfApiSearchByTimeLineRequest.makeParam(
					nStartTime, SearchByTimelineActivity.nResolution,
					SearchByTimelineActivity.nCount, 1),
					this.timeLineListener, this.timeLineErrorListener);
			this.request.setUserNamePassword(this.conn.getUserId(), this.conn.getUserPw());
			this.request.setTag(this);
			this.mRequestQueue.add(this.request);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.updateDisplay();
	}

	/**
	 * Takes geometry from the first status view and its grandparent layout, gives every channel
	 * the same Timeline foreground plus its own data background, and then places the indicator.
	 * For example, with a width of 720 and 13:30 selected: 810 minutes × 720 / 1440 = 405, so the
	 * bar goes at nTLScopeMinX + 405, shifted 8 px left.
	 */
	private void drawTimelineBar() {
		// Expects TimelineLayout.mStatus to hold at least ITX.infoDVRChannel views, already laid
		// out so that their widths are not zero.
		final View timelineStatus = TimelineLayout.mStatus[0];
		final View timelineLayout = (View)timelineStatus.getParent().getParent();

        this.nTLLayoutLeft = timelineLayout.getLeft();
        this.nTLLayoutHeight = timelineLayout.getHeight();

        this.nTLStatusLeft = timelineStatus.getLeft();
        this.nTLStatusWidth = timelineStatus.getWidth();
		this.nTLStatusHeight = timelineStatus.getHeight();

        this.nTLScopeMinX = this.nTLLayoutLeft + this.nTLStatusLeft;
        this.nTLScopeMaxX = this.nTLScopeMinX + this.nTLStatusWidth;
		
		this.nTLScopeMinY = this.nTLStatusTop;
		this.nTLScopeMaxY = this.nTLLayoutHeight;

		mTimeMargin.setMinimumWidth(this.nTLScopeMinX);
		
        Drawable timelineDrawable = new Timeline(this.nTLStatusWidth, this.nTLStatusHeight);
		for(int i = 0; i < ITX.infoDVRChannel; i++) {
			TimelineLayout.mStatus[i].setImageDrawable(timelineDrawable);

			TimelineLayout.mStatus[i].setMinimumHeight(this.nTLStatusHeight);

			Drawable background = new BitmapDrawable(fillTimeLine(i));
			TimelineLayout.mStatus[i].setBackgroundDrawable(background);
		}

		final int nNow = this.nTLScopeMinX + (this.nTLStatusWidth * (this.nHourOfDay * 60 + this.nMinute)) / 1440;
		mTimelineBar.setPadding(nNow - 8, 0, -8, 0);
	}


	/**
	 * Only adds a leading zero for values under 10; for example, 5 becomes "05" and 12 stays "12".
	 */
	private String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/*
	 * 터치하면 Indicator 이동
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float curX = e.getX();
		float curY = e.getY();
		int nTotalMinute;

		switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				if (curX < nTLScopeMinX) {
					curX = this.nTLScopeMinX;
				} else if (curX > nTLScopeMaxX) {
					curX = this.nTLScopeMaxX;
				}
				
				mTimelineBar.setPadding((int) curX - 8, 0, - 8, 0);
				mTimelineBar.invalidate();
				
				nTotalMinute = (int) ((curX - nTLScopeMinX) * 1440.0f / this.nTLStatusWidth);

				this.nHourOfDay = nTotalMinute / 60;
				this.nMinute = nTotalMinute % 60;
				this.nSecond = 0;

				this.updateDisplay();
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				if (curX < nTLScopeMinX) {
					curX = this.nTLScopeMinX;
				} else if (curX > nTLScopeMaxX) {
					curX = this.nTLScopeMaxX;
				}
				
				mTimelineBar.setPadding((int) curX - 8, 0, - 8, 0);
				mTimelineBar.invalidate();
				
				nTotalMinute = (int) ((curX - nTLScopeMinX) * 1440.0f / this.nTLStatusWidth);

				this.nHourOfDay = nTotalMinute / 60;
				this.nMinute = nTotalMinute % 60;
				this.nSecond = 0;
				
				this.updateDisplay();
				break;
			}
		}
		
		return true;
	}

	/*
	 * Receive selected channel info from ChannelSelectDialogActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001
				&& resultCode == RESULT_OK) {

			this.playbackCh = Integer.parseInt(data.getStringExtra("ch"));
			TextView inputChannel = findViewById(R.id.search_timeline_input_ch);
			inputChannel.setText(Integer.toString(this.playbackCh));

		} else if (requestCode == PLAY_PLAYBACK_FOR_RESULT && resultCode == RESULT_OK) {

			try {
				long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
				this.request = new NfApiSearchByTimeLineRequest(Request.Method.POST, "http", this.conn.getHost(),
						this.conn.getHttpPort(), NfApiSearchByTimeLineRequest.makeParam(
						nStartTime, SearchByTimelineActivity.nResolution,
						SearchByTimelineActivity.nCount, 1),
						this.timeLineListener, this.timeLineErrorListener);
				this.request.setUserNamePassword(this.conn.getUserId(), this.conn.getUserPw());
				this.request.setTag(this);
				this.mRequestQueue.add(this.request);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On an error from any setup request, all three are rebuilt on https only while infoJsRequest
	 * still points at http. After the first retry its URL starts with "https", so later errors are
	 * only logged.
	 */
	protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError volleyError) {

			if (infoJsRequest.getUrl().startsWith("http:")) retryOnSSL();
			logger.warn("Http Error : {}", volleyError.toString());
		}



		private void retryOnSSL() {
			try {
				infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET,"https", conn.getHost(),
						conn.getHttpPort(), infoJsListener,
						httpLiveErrorListener, mHandler);
				infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				infoJsRequest.setTag(this);
				authRequest = new NfApiAuthRequest(Request.Method.GET, "https", conn.getHost(),
						conn.getHttpPort(), authListener,
						httpLiveErrorListener);
				authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				authRequest.setTag(this);
				tzRequest = new NfApiTimezoneRequest(Request.Method.GET,"https", conn.getHost(),
						conn.getHttpPort(), tzListener,
						httpLiveErrorListener);
				tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				tzRequest.setTag(this);

				mRequestQueue.add(infoJsRequest);
				mRequestQueue.add(authRequest);
				mRequestQueue.add(tzRequest);
			} catch (MalformedURLException e) {
			}
		}
	};

	/**
	 * The job is marked done whatever return_code says; the parsed map is handed to
	 * NfApiInfoJsRequest.SetDVRInfoUsingInfoJs.
	 */
	private Response.Listener<String> infoJsListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Map<String, String> map = NfApiInfoJsRequest.parseInfoJs(response);
			logger.info("{} SUCCESS {}", "InfoJs", map.get("return_code"));
			NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(map);
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(),1);

			init();
		}
	};

	/**
	 * Passes the authority map to nfAuthChecker before marking the job, so checkUserAuthority
	 * inside init() sees the new data.
	 */
	private Response.Listener<String> authListener = new Response.Listener<String>() {

		@Override

		public void onResponse(String s) {
			Map<String, String> map = NfApiStringRequest.parseString(s);
			logger.info("{} SUCCESS {}", "Auth", map.get("return_code"));
			nfAuthChecker.update(map);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(),1);
			init();
		}
	};

	/**
	 * Stores the parsed time zone manager both in this activity and in the static ITX.mytzman.
	 * init() depends on this step, since it rebuilds mCalendar from it.
	 */
	private Response.Listener<String> tzListener = new Response.Listener<String>() {

		@Override

		public void onResponse(String s) {
			Map<String, String> map = NfApiStringRequest.parseString(s);
			logger.info("{} SUCCESS {}", "TZ", map.get("return_code"));
			mytzman = ITX.mytzman= NfApiTimezoneRequest.procTimeZone(map);
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(),1);
			init();
		}
	};

	/**
	 * A no-connection or server error on an http URL is retried once over https; after that the
	 * URL starts with "https" and any error takes the else branch. That branch always posts
	 * DISCONNECT, then PERMISSION_DENIED for a 401 and FAIL_GET_TIMELINE for anything else.
	 */
	private Response.ErrorListener timeLineErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				logger.warn("Http Error : {}", volleyError.toString());
				if ((volleyError instanceof NoConnectionError || volleyError instanceof ServerError) && request.getUrl().startsWith("http:")) {
					retryOnSSL();
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));

					if (volleyError.networkResponse != null
							&& volleyError.networkResponse.statusCode == 401) {
						mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_TIMELINE));
					}

				}
			}
			// Rebuilds the request for midnight of the currently selected day, so a retry after a
			// date change asks for the new day.
			private void retryOnSSL() {
			try {
				long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
				request = new NfApiSearchByTimeLineRequest(Request.Method.POST, "https", conn.getHost(),
						conn.getHttpPort(), NfApiSearchByTimeLineRequest.makeParam(
						nStartTime, SearchByTimelineActivity.nResolution,
						SearchByTimelineActivity.nCount, 1), timeLineListener, timeLineErrorListener);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			request.setTag(this);
			mRequestQueue.add(request);
		}
	};

	/**
	 * Parsing happens here, but drawing is posted to mHandler as TIMELINE_REPAINT so that
	 * drawTimelineBar runs in a later handler pass.
	 */
	private Response.Listener<String> timeLineListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			updateDisplay();
			strTimelineData = getTimelineData(response);
			mHandler.sendMessage(Message.obtain(mHandler, TIMELINE_REPAINT));
		}
	};

	/** Forwards touches on the timeline layout to the activity's touch handling */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Sends the event to onTouchEvent only for mTimelineLayout. It returns false so the
			// view itself does not claim the touch.
			if (v == mTimelineLayout) {
				onTouchEvent(event);
			}
			return false;
		}
	};
}
