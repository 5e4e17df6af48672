/*
 * Runs the live-view screen for one recorder connection. It picks a full or lite layout, wires its
 * controls, and turns touches into stream changes, view changes and HTTP camera commands. On each
 * resume it queues system-info and camera-name requests and prepares one reusable PTZ request and
 * one focus request; their error listeners retry once over https after a connection or server
 * error on an http URL. PTZ has two modes that share state: step controls send one command per
 * release and wait for a reply through ptzResponseFlag, while the joystick and hold buttons stream
 * a mode, resend it every 500 ms and send STOP when the mode changes or the finger lifts. The
 * split buttons set the static ITX view count, channel, frame limit and HD or I-frame-only flags,
 * then call play on the RTSP task; because these are static fields, they outlive this activity
 * instance.
 */
package com.galdevo.dvrviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.LiveController;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiCameraNameRequest;
import com.dallaria.httpapi.proc.NfApiFocusRequest;
import com.dallaria.httpapi.proc.NfApiPtzRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.ITXRTSPTask;
import com.dallaria.stream.SendRequestMsg;
import com.dallaria.utils.CovertConfigure;
import com.dallaria.videoview.OnImageSaveListener;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.CheckPermissionDialog;
import com.galdevo.dvrviewer.activities.util.DiskLruImageCache;
import com.galdevo.dvrviewer.activities.util.JoystickView;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.view.PTZHelpDialog;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class LiveViewActivity extends VideoPlayBaseActivity implements
		GestureDetector.OnGestureListener {

	View liveViewController, liveViewPtzController;
	View btnPtz, btn1ch, btn4ch, btn9ch, btn16ch;
	ImageView hdOnOff;
    Button audiobtn;

    /**
     * btn_zoom_on enters digital zoom mode and btn_zoom_off leaves it; the split handlers and
     * showHideControls show btn_zoom_on only in single view.
     */
    ImageView btn_zoom_off, btn_zoom_on;
	/**
	 * Set in onCreate and read by getStatusBarHeight, doPlay and the PTZ help dialog, so none of
	 * those can run before onCreate.
	 */
	Activity activity;
	int statusBarHeight;
	/**
	 * Screen size in pixels, read from the default display on each resume; it is the right and
	 * bottom limit when the P2P warning label is dragged.
	 */
	int screenWidth;
	int screenHeight;
    /**
     * Built from R.array.ptz_position_step_item in the full layout only; its drop-down rows use
     * the platform spinner item layout.
     */
    ArrayAdapter<CharSequence> adapterSpnPositionStepItem;
    
    /**
     * Reused focus command request. focus_auto and focus_default set its channel and command
     * before each queueing, and focusErrorListener may replace it with an https copy.
     */
    NfApiFocusRequest focusRequest;
   
    /**
     * One PTZ request object serves every PTZ command. Each sender calls setPtz to overwrite its
     * channel, command and speed, then adds it to the queue again. ptzErrorListener can replace it
     * with an https copy, and after that all later commands go over https.
     */
    NfApiPtzRequest ptzRequest;

    /**
     * Set in onResume from the RequestManager singleton after init with the base context; every
     * request in this class goes through this queue.
     */
    protected RequestManager mRequestManager;
    protected RequestQueue mRequestQueue;
    /**
     * Kept in a field so getMacAddrErrorListener can check its URL scheme and replace it with the
     * https retry.
     */
    private NfApiSystemInfoRequest request;

	View btnBack, btnCapture, title;
	View ctrlUp, ctrlLeft, ctrlCenter, ctrlRight, ctrlDown;
	View zoomIn, zoomOut, zoomIn_con, zoomOut_con ;
	View focusFar, focusNear, focusFar_con, focusNear_con;  
	View focusAuto, focusDefault; 
	View mDisconnect, mLogview, mSearch, mSetup;
	View title_btn_help_ptz;

	LiveController liveCtrl = new LiveController();
    /**
     * Step size sent with each step PTZ command. The down and up arrows keep it within 1..10, and
     * itemSelectedListener sets it to the chosen position plus one.
     */
    int positionStep = 1;
    /**
     * Gate for step PTZ and focus commands. A sender queues only while it is true and then clears
     * it. The PTZ and focus success listeners set it back, and so do their error listeners when no
     * https retry is made, so only one gated command is in flight at a time.
     */
    boolean ptzResponseFlag = true;
    /**
     * Copied into the static ITX.play_mode on each resume.
     */
    protected final int playMode = 1;

	/**
	 * Touch position inside the P2P warning label at ACTION_DOWN. It is kept so the label stays
	 * under the same point of the finger while dragged.
	 */
	float pointX = 0.0f;
	float pointY = 0.0f;

	/**
	 * Command codes for continuous movement. The joystick and the hold-to-zoom and hold-to-focus
	 * buttons pass them to setPtz; step controls use LiveController constants instead.
	 */
	private final int CONT_PTZ_STOP = 14;
	private final int CONT_PTZ_UP = 26;
	private final int CONT_PTZ_DOWN = 27;
	private final int CONT_PTZ_LEFT = 24;
	private final int CONT_PTZ_RIGHT = 25;
	private final int CONT_PTZ_LEFTUP = 30;
	private final int CONT_PTZ_LEFTDOWN = 31;
	private final int CONT_PTZ_ZOOMIN = 29;
	private final int CONT_PTZ_ZOOMOUT = 28;
	private final int CONT_PTZ_RIGHTUP = 32;
	private final int CONT_PTZ_RIGHTDOWN = 33;
	private final int CONT_PTZ_FOCUS_FAR = 37;
	private final int CONT_PTZ_FOCUS_NEAR = 36;
    /**
     * The continuous mode now requested and the one before it. The joystick and hold buttons
     * compare the two and send a STOP whenever the mode changes, before any command of the new
     * mode.
     */
    private int contPtzMode = CONT_PTZ_STOP;
    private int contPrevMode = contPtzMode;
    /**
     * Time in ms of the last repeated continuous command. A value of 0 makes the next same-mode
     * event send at once, since the current time minus 0 is at least 500.
     */
    private long systemtimeForPTZ = 0;
    /**
     * True while the step controls are shown and false while the joystick and hold focus buttons
     * are shown; only the fine-control button flips it.
     */
    private boolean fine_control = false;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on it.
     */
    private final int WRITE_EXTERNAL_STORAGE = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else, since getStatusBarHeight and doPlay read this field.
		activity = this;
	}

	/**
	 * Rebuilds per-visit state: it sets the global play mode and buffering flag, measures the
	 * screen, registers the touch handlers, and creates the HTTP requests. Each request step has
	 * its own try block, so a failure while building one does not stop the rest; changeIconOn then
	 * marks the current split layout.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ITX.play_mode = playMode;
		ITX.doBuffering = false;
		statusBarHeight = getStatusBarHeight();
		// getWidth and getHeight are read again on every resume, so the drag limits match the
		// display size at that time.
		Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = dis.getWidth();
		screenHeight = dis.getHeight();

		getSharedPreferences("PrefName", MODE_PRIVATE);
		ArrayList<String> ch = new ArrayList<String>();
		ch.add("OFF");
        for (int i = 1; i <= 16; i++)
            ch.add(Integer.toString(i));

		new ArrayAdapter<String>(this, R.layout.spinnerlayout, ch);
		initTouchEvent();
		
		// Queues the system-info request at once. Its reply fills ITX.macaddr through
		// getMacAddrListener, and a connection or server error switches it to https once.
		try {
			RequestManager.init(getBaseContext());
            mRequestManager = RequestManager.getInstance();
            mRequestQueue = mRequestManager.getRequestQueue();
			request = new NfApiSystemInfoRequest(Request.Method.POST, "http",
					conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(),
					getMacAddrListener, getMacAddrErrorListener);
			// Every request built here takes its credentials from the connection record.
			request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			request.setTag(this);			
			mRequestQueue.add(request);	
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// The PTZ and focus requests are only prepared here, not queued; each control sets their
		// parameters and queues them when it is used.
		try {
			ptzRequest = new NfApiPtzRequest(Request.Method.POST, "http",
					conn.getHost(), conn.getHttpPort(), ptzListener, ptzErrorListener);
			ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			ptzRequest.setTag(this);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		try{
			focusRequest = new NfApiFocusRequest(Request.Method.POST, "http",
					conn.getHost(), conn.getHttpPort(), focusListener, focusErrorListener);
			focusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			focusRequest.setTag(this);
			
			// The auto-focus and focus-home buttons appear only when the model string contains
			// IPX. The broad catch also covers failures in these view calls, which are logged and
			// skipped.
			if(ITX.infoModel.indexOf("IPX") < 0){										
				focusAuto.setVisibility(View.GONE);
				focusDefault.setVisibility(View.GONE);
			}
			else{
				focusAuto.setVisibility(View.VISIBLE);
				focusDefault.setVisibility(View.VISIBLE);
			}
		}	catch (Exception e) {
			Log.e("LIVEOVERLAY", e.toString());
		}
		
		// Queued without a tag; camnameListener passes the reply to
		// NfApiCameraNameRequest.parseCameraName.
		try{	
			NfApiCameraNameRequest cameraRequest;
			cameraRequest = new NfApiCameraNameRequest(Request.Method.POST, "http",
					conn.getHost(), conn.getHttpPort(), camnameListener,
					camnameErrorListener);
			cameraRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());				
			mRequestQueue.add(cameraRequest);			
		}
		catch(Exception e) {			
			Log.e("camnameError","error");
		}
	
		// Refreshes the split-button icons from the global view count.
		changeIconOn(ITX.current_view_cnt);
	}

	/**
	 * Looks up the PTZ, zoom, audio and overlay views and attaches their handlers. It runs on each
	 * resume, and each setter keeps only the last listener given, so earlier handlers are replaced
	 * rather than stacked.
	 */
	private void initTouchEvent() {
		ImageView fine_control_btn;

		title_btn_help_ptz = findViewById(R.id.title_btn_help_ptz);
		// Opens the PTZ help dialog when the finger lifts; returning true consumes the whole
		// gesture.
		title_btn_help_ptz.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					new PTZHelpDialog(activity).show();

				}
				
				return true;
			}
		});

		fine_control_btn = findViewById(R.id.finecontrol);
		// Switches between the step controls and the joystick. Each tap flips fine_control and
		// both groups of views. Example: with fine_control false, a tap shows the position step,
		// arrow pad and step focus buttons, hides the joystick and the hold focus buttons, and
		// sets the on icon.
		fine_control_btn.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					LinearLayout ptz_position_step = findViewById(R.id.ptz_position_step);
					JoystickView joystickView = findViewById(R.id.joystickView);
					TableLayout ptz_controller = findViewById(R.id.ptz_controller);
                    TableLayout focus_controller_con = findViewById(R.id.focus_controller_con);
					TableLayout focus_controller = findViewById(R.id.focus_controller);
					ImageView fine_control_btn = findViewById(R.id.finecontrol);
					if (fine_control == true){
						fine_control = false;
						ptz_position_step.setVisibility(View.GONE);
						ptz_controller.setVisibility(View.GONE);
						// INVISIBLE keeps the layout space of the hidden focus group, while GONE
						// removes it.
						focus_controller.setVisibility(View.INVISIBLE);
						joystickView.setVisibility(View.VISIBLE);
                        focus_controller_con.setVisibility(View.VISIBLE);
						fine_control_btn.setImageResource(R.drawable.ptz_fine_ctrl_off);
					}
					else{
						fine_control = true;
						ptz_position_step.setVisibility(View.VISIBLE);
						ptz_controller.setVisibility(View.VISIBLE);
						focus_controller.setVisibility(View.VISIBLE);
						joystickView.setVisibility(View.GONE);
                        focus_controller_con.setVisibility(View.INVISIBLE);
						fine_control_btn.setImageResource(R.drawable.ptz_fine_ctrl_on);
					}
				}

				return true;
			}

		});

		final JoystickView joystick = findViewById(R.id.joystickView);
		// Turns joystick readings into continuous PTZ commands. Directions 1 to 8 run
		// counterclockwise from right, and power is sent as the speed.
		joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {

			@Override
			public void onValueChanged(int angle, int power, int direction) {

				// Records the previous mode before the switch, so the check below can detect a
				// change.
				contPrevMode = contPtzMode;
				// joystick directions 1..8, anything else stops the camera
				switch (direction) {
				case 1:
					contPtzMode = CONT_PTZ_RIGHT;
					break;
				case 2:
					contPtzMode = CONT_PTZ_RIGHTUP;
					break;
				case 3:
					contPtzMode = CONT_PTZ_UP;
					break;
				case 4:
					contPtzMode = CONT_PTZ_LEFTUP;
					break;
				case 5:
					contPtzMode = CONT_PTZ_LEFT;
					break;
				case 6:
					contPtzMode = CONT_PTZ_LEFTDOWN;
					break;
				case 7:
					contPtzMode = CONT_PTZ_DOWN;
					break;
				case 8:
					contPtzMode = CONT_PTZ_RIGHTDOWN;
					break;
				default:
					// Stopping queues STOP here. If the previous mode was a movement, the change
					// check below queues STOP again.
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1,
							CONT_PTZ_STOP, power, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					break;
				}
				// A new mode first sends only STOP and resets the timer; the movement itself goes
				// out on the next callback with the same direction. Example: the mode goes from
				// STOP to UP, so STOP is sent and the timer becomes 0. On the next UP reading, now
				// minus 0 is at least 500, so UP is sent and the timer is set to now.
				if (contPrevMode != contPtzMode) {
					ptzRequest.setPtz(ITX.current_view_channel-1,
							CONT_PTZ_STOP, power, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
                    systemtimeForPTZ = 0;
				} else {
					// While the direction holds, the movement is repeated at most once per 500 ms;
					// readings in between send nothing.
					if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
						ptzRequest.setPtz(ITX.current_view_channel-1,
								contPtzMode, power, 0, 0, 0);
						// From here on the shared request's tag is the string count, replacing the
						// activity tag set in onResume.
						ptzRequest.setTag("count");
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = System.currentTimeMillis();
					}
				}

			}

		}, 100);

		TextView warning_msg_p2p = findViewById(R.id.warning_msg_p2p);
		// Lets the user drag the P2P warning label. The label's left edge goes to the finger's raw
		// x minus the grab offset, and its bottom edge to the finger's raw y, because the bottom
		// term adds and then subtracts the height. The move is applied only if the new box stays
		// between 0 and the screen size. Returning false lets the label's own handling see the
		// event too.
		warning_msg_p2p.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pointX = event.getX();
					pointY = event.getY();
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if ((int) (event.getRawX() - pointX) >= 0
							&& (int) (event.getRawY() - v.getHeight()) >= 0
							&& (int) (event.getRawX() + v.getWidth() - pointX) <= screenWidth
							&& (int) (event.getRawY() + v.getHeight()
									- v.getHeight()) <= screenHeight)

						v.layout((int) (event.getRawX() - pointX),
								(int) (event.getRawY() - v.getHeight()),
								(int) (event.getRawX() + v.getWidth() - pointX),
								(int) (event.getRawY() + v.getHeight()
										- v.getHeight()));
				}

				return false;
			}
		});

		btn_zoom_on = findViewById(R.id.btn_zoom_on);
		// Enters digital zoom. The slider is reset to 0 first; since that change is not fromUser,
		// it does not rescale the picture by itself.
		btn_zoom_on.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(0);
					setVisibleControls(false);
				}

				return true;
			}

		});

		btn_zoom_off = findViewById(R.id.btn_zoom_off);
		// Leaves digital zoom, restores the normal controls, then calls setDefaultScreen on the
		// drawer.
		btn_zoom_off.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					setVisibleControls(true);
					mVideoView.getDrawer().setDefaultScreen();
				}

				return true;
			}

		});

		zoom_seekbar = findViewById(R.id.zoom_seekbar);
		// Maps slider progress to a canvas scale of progress / 10 + 1; for example, progress 5
		// gives 1.5 and progress 0 gives 1. Only user drags rescale here, because the zoom buttons
		// rescale after their own setProgress calls.
		zoom_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							mVideoView.getDrawer().doScaleCanvas(
									((double) progress / 10) + 1);
						}
					}
				});

		zoomIn_con = findViewById(R.id.zoom_in_con);
		// Hold-to-zoom-in. A press sets the mode; the first move sends STOP, and later moves
		// repeat zoom-in at most every 500 ms; release sends STOP at a fixed speed of 50. Example:
		// down at t, a move at t+10 sends STOP and zeroes the timer, a move at t+20 sends ZOOMIN,
		// moves up to t+519 send nothing, and a move at t+520 sends again. A press with no move
		// events sends only the STOP on release.
		zoomIn_con.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_ZOOMIN;

					((ImageView) zoomIn_con)
							.setImageResource(R.drawable.ptz_zoom_in_t);
					((ImageView) zoomOut_con)
							.setImageResource(R.drawable.ptz_zoom_out_nt);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Release stops at once and leaves contPrevMode unchanged. The next press
					// copies STOP into it, so that press's first move sends STOP again.
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1,
							CONT_PTZ_STOP, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					
					((ImageView) zoomIn_con)
							.setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut_con)
							.setImageResource(R.drawable.ptz_zoom_out_n);

				}

				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // First move after a press: any earlier motion is stopped before the new mode
                    // starts repeating.
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz(ITX.current_view_channel - 1,
                                CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
					} 
                    else {
                        // Same 500 ms throttle as the joystick; a zero timer lets the first repeat
                        // go out immediately.
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz(ITX.current_view_channel - 1,
                                    contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();

					}
				}
				}

				return true;
			}

		});

		zoomOut_con = findViewById(R.id.zoom_out_con);
		// Same scheme as the zoom-in hold button, with ZOOMOUT as the repeated command and the
		// opposite icons marked.
		zoomOut_con.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_ZOOMOUT;

					((ImageView) zoomIn_con)
							.setImageResource(R.drawable.ptz_zoom_in_nt);
					((ImageView) zoomOut_con)
							.setImageResource(R.drawable.ptz_zoom_out_t);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1,
							CONT_PTZ_STOP, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					
					((ImageView) zoomIn_con)
							.setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView) zoomOut_con)
							.setImageResource(R.drawable.ptz_zoom_out_n);

				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz(ITX.current_view_channel - 1,
                                CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
					} 
                    else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz(ITX.current_view_channel - 1,
                                    contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();

					}
				}
				}
				return true;
			}

		});
		
		focusFar_con = findViewById(R.id.focus_far_con);
		// Hold-to-focus-far, using the same press, move and release scheme as the hold zoom
		// buttons, with FOCUS_FAR repeated.
		focusFar_con.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_FOCUS_FAR;
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_t);					
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_nt);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1,
							CONT_PTZ_STOP, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);									
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);					
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);

				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz(ITX.current_view_channel - 1,
                                CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
					} 
                    else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz(ITX.current_view_channel - 1,
                                    contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();

					}
				}
				}
				return true;
			}

		});
		
		focusNear_con = findViewById(R.id.focus_near_con);
		// Hold-to-focus-near, using the same scheme, with FOCUS_NEAR repeated.
		focusNear_con.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					contPrevMode = contPtzMode;
					contPtzMode = CONT_PTZ_FOCUS_NEAR;
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_nt);					
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_t);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1,
							CONT_PTZ_STOP, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);									
					((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);					
					((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);

				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz(ITX.current_view_channel - 1,
                                CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
					} 
                    else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz(ITX.current_view_channel - 1,
                                    contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();

					}
				}
				}
				return true;
			}

		});

		ImageView btn_zoom_in = findViewById(R.id.btn_zoom_in);
		// Each release moves the slider up by 2, then rescales from the slider's value, which
		// setProgress keeps within the slider's range. Example: progress 4 becomes 6, giving scale
		// 1.6. Returning false leaves the event for other handlers.
		btn_zoom_in.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionevent) {
				if (motionevent.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(zoom_seekbar.getProgress() + 2);
					mVideoView.getDrawer().doScaleCanvas(
							((double) zoom_seekbar.getProgress() / 10) + 1);
				}

				return false;
			}
		});

		ImageView btn_zoom_out = findViewById(R.id.btn_zoom_out);
		// Each release moves the slider down by 2. At progress 1, the request for -1 is clamped to
		// 0, which gives scale 1.
		btn_zoom_out.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionevent) {
				if (motionevent.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(zoom_seekbar.getProgress() - 2);
					mVideoView.getDrawer().doScaleCanvas(
							((double) zoom_seekbar.getProgress() / 10) + 1);
				}

				return false;
			}
		});

		// Toggles between the HD and standard streams on release. When HD is 1 it switches to the
		// standard stream. Otherwise it refuses HD if ITX.SDK_VERSION is at or below Jelly Bean
		// and the current channel's model is in the listed set, and grants HD in every other case.
		// After a switch, a handler message with what 2 is sent and the RTSP task is told to play;
		// a refusal returns before both.
		hdOnOff.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionevent) {					
				
				if (motionevent.getAction() == MotionEvent.ACTION_UP) {					
					if (SendRequestMsg.HD.equals("1")) {
						SendRequestMsg.HD = "2";
						view.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);						
						play1stStream(false);
                        // In both branches changeIframeOnly(false) runs after play1stStream, so it
                        // overrides any I-frame-only setting that play1stStream chose.
                        changeIframeOnly(false);
					} 
					else {
						// these camera models cannot play HD on old SDK versions
						if(ITX.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN 
							&& ((ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INX-5007P")) 
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INB-5007PRH"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-5007PRH"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INDi-5007PR"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("Sunell 4M camera"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INDi-3007PR"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-3007PRH"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INB-3007PRH"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INB-3005PR"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-3005PR"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INDi-3005PR"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("NMZ-3000"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-5005PR"))))
						{
							// A refusal changes no state; SendRequestMsg.HD and the button keep
							// their values.
							Toast.makeText(activity,
									getString(R.string.warning_hd_not_support), Toast.LENGTH_SHORT)
									.show();
							return true;
						}
						else
						{
							SendRequestMsg.HD = "1";
							view.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);							
							play1stStream(true);
                            changeIframeOnly(false);
						}
					}

					// Sends message what 2 with arg2 0 to the handler, then restarts play with the
					// new stream index; a state-transition failure from play is only printed.
					try {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;
						handler.sendMessage(msg);
						mRtspTask.play();
					} catch (ITXRTSPTask.CannotTransitStateException e) {
						e.printStackTrace();
					}
				}

				return true;
			}
		});

		ImageView position_step_control_down = findViewById(R.id.position_step_control_down);
		// Lowers the step size on release, never below 1, and shows the new value.
		position_step_control_down.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionevent) {

				if (motionevent.getAction() == MotionEvent.ACTION_UP && positionStep > 1) {
					positionStep--;
					TextView position_step_txt = findViewById(R.id.position_step_txt);
					position_step_txt.setText(Integer.toString(positionStep));
					position_step_txt.invalidate();
				}				
				
				return true;
			}
		});
		
		ImageView position_step_control_up = findViewById(R.id.position_step_control_up);
		// Raises the step size on release, never above 10. Example: at 10 a tap does nothing; at 9
		// it becomes 10.
		position_step_control_up.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionevent) {

				if (motionevent.getAction() == MotionEvent.ACTION_UP && positionStep < 10) {
					positionStep++;
					TextView position_step_txt = findViewById(R.id.position_step_txt);
					position_step_txt.setText(Integer.toString(positionStep));
					position_step_txt.invalidate();
				}
				return true;
			}
		});
		
		// All seventeen audio buttons share audioItemClickListener, which tells them apart by id:
		// audioch0 turns audio off and audioch1..16 pick a channel.
		Button audio = findViewById(R.id.audioch0);
		audio.setOnClickListener(audioItemClickListener);
		Button audio1 = findViewById(R.id.audioch1);
		audio1.setOnClickListener(audioItemClickListener);
		Button audio2 = findViewById(R.id.audioch2);
		audio2.setOnClickListener(audioItemClickListener);
		Button audio3 = findViewById(R.id.audioch3);
		audio3.setOnClickListener(audioItemClickListener);
		Button audio4 = findViewById(R.id.audioch4);
		audio4.setOnClickListener(audioItemClickListener);
		Button audio5 = findViewById(R.id.audioch5);
		audio5.setOnClickListener(audioItemClickListener);
		Button audio6 = findViewById(R.id.audioch6);
		audio6.setOnClickListener(audioItemClickListener);
		Button audio7 = findViewById(R.id.audioch7);
		audio7.setOnClickListener(audioItemClickListener);
		Button audio8 = findViewById(R.id.audioch8);
		audio8.setOnClickListener(audioItemClickListener);
		Button audio9 = findViewById(R.id.audioch9);
		audio9.setOnClickListener(audioItemClickListener);
		Button audio10 = findViewById(R.id.audioch10);
		audio10.setOnClickListener(audioItemClickListener);
		Button audio11 = findViewById(R.id.audioch11);
		audio11.setOnClickListener(audioItemClickListener);
		Button audio12 = findViewById(R.id.audioch12);
		audio12.setOnClickListener(audioItemClickListener);
		Button audio13 = findViewById(R.id.audioch13);
		audio13.setOnClickListener(audioItemClickListener);
		Button audio14 = findViewById(R.id.audioch14);
		audio14.setOnClickListener(audioItemClickListener);
		Button audio15 = findViewById(R.id.audioch15);
		audio15.setOnClickListener(audioItemClickListener);
		Button audio16 = findViewById(R.id.audioch16);
		audio16.setOnClickListener(audioItemClickListener);
		

		audiobtn = findViewById(R.id.audiobtn);
		// Opens or closes the audio channel list; showHideControls also closes it when it is open.
		audiobtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v){
				ScrollView audiochlayout = findViewById(R.id.audiochlayout);
				if (audiochlayout.getVisibility() == View.GONE)
					audiochlayout.setVisibility(View.VISIBLE);
				else
					audiochlayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Starts playback through the base class, then adjusts for the connection: without a DDNS
	 * connection the P2P limits apply, otherwise the P2P warning label is hidden. Finally it asks
	 * the RTSP task for live mode; a state error is only printed.
	 */
	@Override
	public void doPlay(){
		super.doPlay();
				
		LoginModule loginModule = LoginModule.getInstance();
		
		if(!loginModule.connectedDDNSFlag )
		{
			setLimitFunctionForP2P();
		}
		else
		{
	        TextView warning_msg_p2p = activity.findViewById(R.id.warning_msg_p2p);
	        warning_msg_p2p.setVisibility(View.GONE);	        
		}
		
		try {			
	        mRtspTask.live();
	    } catch (ITXRTSPTask.CannotTransitStateException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Adds a short toast naming the connection type to the base class's P2P limits; other
	 * connection values show nothing extra.
	 */
	@Override
	protected void setLimitFunctionForP2P(){
		super.setLimitFunctionForP2P();
        switch(ITX.eNT_Network_Connection){
		case 2: // P2P connection
			
			Toast.makeText(this, getString(R.string.infomsgp2p), Toast.LENGTH_SHORT).show();
			break;
		case 3: // relay connection
			Toast.makeText(this, getString(R.string.infomsgrelay), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the status-bar height in pixels from the platform dimen resource. It returns 0 on
	 * extra-large screens, and also when getIdentifier finds no such resource and returns 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;

		if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			int resourceId = activity
					.getResources()
					.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0)
				result = activity.getResources().getDimensionPixelSize(
						resourceId);
		}
		return result;
	}

	/**
	 * When HD is not available, stores HD = NOTHD in the PrefName preferences and hides the HD
	 * button; commit writes synchronously on the calling thread. It also shows the auto-focus and
	 * focus-home buttons only for models whose name contains IPX, as onResume does.
	 */
	@Override
	public void hideHDControl() {
		if(!ITX.usableHD){
			SharedPreferences pref = context.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("HD", "NOTHD");
			edit.commit();
			hdOnOff.setVisibility(View.GONE);
		}
		
		if(ITX.infoModel.indexOf("IPX") < 0){												
			focusAuto.setVisibility(View.GONE);
			focusDefault.setVisibility(View.GONE);
		}
		else{
			focusAuto.setVisibility(View.VISIBLE);
			focusDefault.setVisibility(View.VISIBLE);
		}			
	}
	
	/**
	 * Saves a preview image for this connection before the base pause runs. The cache key is the
	 * connection row id as text, or s followed by the camera index when that index is not -1; for
	 * example, index 3 gives s3.
	 */
	@Override
	protected void onPause(){
		String mac = Long.toString(conn.getRowId());
        if (conn.getSequrinetCamIdx() != -1)
        {
            mac = "s" + conn.getSequrinetCamIdx();
        }

		// Opens the disk image cache with JPEG compression at quality 70.
		DiskLruImageCache imageCache = DiskLruImageCache.getDiskLruImageCache(context, "", 0,
				Bitmap.CompressFormat.JPEG, 70);

		// save a preview image only if none is cached yet
		if(imageCache.getBitmap(mac) == null)
		{
			mVideoView.getDrawer().imageSaveForPreview(context, mac);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();		
	}

	/**
	 * Viewing this screen requires the remote authority.
	 */
	@Override
	protected boolean checkUserAuthority(){
		return super.checkUserAuthority(NfAuthChecker.REMOTE_AUTHORITY);
	}

	/**
	 * Chooses the layout from the value of the string resource full, where full and lite select
	 * different layouts. The video view and progress bar are then looked up in whichever layout
	 * was set.
	 */
	@Override
	protected void setLayout() {
		String bypass_mode = getString(R.string.full);
		if (bypass_mode.equals("full")) {
			setContentView(R.layout.live_view_overlay_surface);
		} else if (bypass_mode.equals("lite")) {
			setContentView(R.layout.live_view_lite_overlay_surface);
		}
		mVideoView = findViewById(R.id.itxsurfaceview);
		progressbar = findViewById(R.id.progressbar);
	}

	/**
	 * Finishes a capture that was waiting for storage permission. When permission is granted, it
	 * saves the current channel's frame as the capture button does and reports a false result to
	 * imageSaveListener with no file name. When permission is denied or the result is empty, it
	 * only logs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] params, int[] grantresult){
		if(requestCode == WRITE_EXTERNAL_STORAGE){
			if(grantresult.length > 0 && grantresult[0] == PackageManager.PERMISSION_GRANTED){ //Success
				boolean result = mVideoView.getDrawer().imageSave(
						ITX.current_view_channel - 1, getBaseContext(), imageSaveListener);
				if (!result)
					imageSaveListener.onImageSaveProc(result, null);
			}
			else{
				Log.e("write external storage", "Permission error");
			}
		}
	}

	/**
	 * Switches between the normal controls and the digital zoom bar. With false it acts only if
	 * the current channel's playing value is 1 and one view is shown: the base call runs, the zoom
	 * bar appears, and the menu and channel bar end up hidden, because they are hidden again right
	 * after setVisibilityLiveViewControl shows them. With true the base call runs, the zoom bar is
	 * hidden, and the menu and channel bar are shown.
	 */
	@Override
	protected void setVisibleControls(boolean visibility) {
		if (!visibility) {
            // videoPlaying is indexed from 0 while the channel is counted from 1, hence the minus
            // one.
            if(mVideoView.getDrawer().videoPlaying[ITX.current_view_channel-1].intValue() == 1
            		&& ITX.current_view_cnt == 1){
				super.setVisibleControls(visibility);
				setVisibilityLiveViewControl(View.VISIBLE);
			
				RelativeLayout zoomController = findViewById(R.id.zoom_controller);
				zoomController.setVisibility(View.VISIBLE);
				
				RelativeLayout channel_controller = findViewById(R.id.channel_controller);
				channel_controller.setVisibility(View.GONE);
					
				TableLayout live_view_menu = findViewById(R.id.live_view_menu);
				live_view_menu.setVisibility(View.GONE);
			}
			
			
		} else if (visibility == true) {
			super.setVisibleControls(visibility);
			setVisibilityLiveViewControl(View.VISIBLE);
			
			RelativeLayout zoomController = findViewById(R.id.zoom_controller);
			zoomController.setVisibility(View.GONE);
			
			RelativeLayout channel_controller = findViewById(R.id.channel_controller);
			channel_controller.setVisibility(View.VISIBLE);
			
			TableLayout live_view_menu = findViewById(R.id.live_view_menu);
			live_view_menu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up and wires the controls for the chosen layout. The full layout gets split, PTZ, HD,
	 * navigation, step PTZ and focus controls; the lite layout gets only the 1-view and 4-split
	 * buttons and disconnect, all handled by itemClickListener.
	 */
	@Override
	protected void initControlItems() {
		String bypass_mode = getString(R.string.full);
		if (bypass_mode.equals("full")) {
			liveViewController = findViewById(R.id.live_view_controller);

			hdOnOff = findViewById(R.id.btn_hd_on_off);
			// The button starts in its on state only when HDorNot equals HD.
			if (HDorNot.equals("HD")) {
				hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
			}

			btnPtz = findViewById(R.id.live_view_ptz);
			btnPtz.setOnClickListener(itemClickListener);

			btn1ch = findViewById(R.id.live_view_1ch);
			btn1ch.setOnClickListener(itemClickListener);

			btn4ch = findViewById(R.id.live_view_4ch);
			btn4ch.setOnClickListener(itemClickListener);
			// Split buttons are hidden when the recorder has too few channels: 4-split below 4,
			// 9-split below 8 and 16-split below 16. Example: an 8-channel recorder shows the 1, 4
			// and 9 buttons but not 16.
			if(ITX.infoDVRChannel < 4)
				btn4ch.setVisibility(View.GONE);

			btn9ch = findViewById(R.id.live_view_9ch);
			btn9ch.setOnClickListener(itemClickListener);
			if(ITX.infoDVRChannel < 8)
				btn9ch.setVisibility(View.GONE);

			btn16ch = findViewById(R.id.live_view_16ch);
			btn16ch.setOnClickListener(itemClickListener);
			if(ITX.infoDVRChannel < 16)
				btn16ch.setVisibility(View.GONE);

			mDisconnect = findViewById(R.id.live_view_disconnect);
			// In the full layout the navigation buttons use touch handlers instead of clicks. A
			// press tints the text and icon, a release acts and restores them, and a cancel only
			// restores them. Returning true consumes every event, so no click is produced.
			mDisconnect.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					TextView txt_disconnect = findViewById(R.id.txt_disconnect);
					ImageView img_disconnect = findViewById(R.id.img_disconnect);

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						txt_disconnect.setTextColor(Color.rgb(57, 181, 255));
						img_disconnect.setImageResource(R.drawable.live_view_disconnect_on);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Calls onPause directly, which runs its preview save, before
						// onBackPressed.
						onPause();
						onBackPressed();
						txt_disconnect.setTextColor(Color.WHITE);
						img_disconnect.setImageResource(R.drawable.live_view_disconnect_off);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						txt_disconnect.setTextColor(Color.WHITE);
						img_disconnect.setImageResource(R.drawable.live_view_disconnect_off);
					}

					return true;
				}

			});

			mLogview = findViewById(R.id.live_view_logview);
			mLogview.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					TextView txt_logview = findViewById(R.id.txt_logview);
					ImageView img_logview = findViewById(R.id.img_logview);

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						txt_logview.setTextColor(Color.rgb(57, 181, 255));
						img_logview.setImageResource(R.drawable.live_view_logview_on);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Opening the log search needs search authority. chkPause is set to 1 and
						// doTearDown is called before the new activity starts, and the connection
						// record travels in the intent under conn.
						if(nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
							chkPause = 1;
							doTearDown();
							Intent intent = new Intent();
							intent.setClass(getBaseContext(), SearchByLogActivity.class);
							intent.putExtra("conn", conn);
							startActivity(intent);
						}
						 else{
							// The no-permission toast is shown only if it is not already visible,
							// so repeated taps do not show it again while it is on screen.
							if(!tNoPermission.getView().isShown())
								tNoPermission.show();
						}
						txt_logview.setTextColor(Color.WHITE);
						img_logview.setImageResource(R.drawable.live_view_logview_off);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						txt_logview.setTextColor(Color.WHITE);
						img_logview.setImageResource(R.drawable.live_view_logview_off);
					}

					return true;
				}

			});

			mSearch = findViewById(R.id.live_view_search);
			mSearch.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					TextView txt_search = findViewById(R.id.txt_search);
					ImageView img_search = findViewById(R.id.img_search);

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						txt_search.setTextColor(Color.rgb(57, 181, 255));
						img_search.setImageResource(R.drawable.live_view_search_on);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Timeline search also needs search authority and passes one more flag
						// from the connection as an extra.
						if(nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
							chkPause = 1;
							doTearDown();
							Intent intent = new Intent();
							intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
							intent.putExtra("conn", conn);
							intent.putExtra("IsSequrynet", conn.getIsSequrinet());
							startActivity(intent);
						}
						else{
							if(!tNoPermission.getView().isShown())
								tNoPermission.show();
						}
						txt_search.setTextColor(Color.WHITE);
						img_search.setImageResource(R.drawable.live_view_search_off);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						txt_search.setTextColor(Color.WHITE);
						img_search.setImageResource(R.drawable.live_view_search_off);
					}

					return true;
				}

			});

			mSetup = findViewById(R.id.live_view_setup);
			mSetup.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					TextView txt_setup = findViewById(R.id.txt_setup);
					ImageView img_setup = findViewById(R.id.img_setup);

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						txt_setup.setTextColor(Color.rgb(57, 181, 255));
						img_setup.setImageResource(R.drawable.live_view_setup_on);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Setup needs setup authority and follows the same teardown-then-start
						// order.
						if(nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY)) {
							chkPause = 1;
							doTearDown();
							Intent intent = new Intent();
							intent.setClass(getBaseContext(), DVRSetupActivity.class);
							intent.putExtra("conn", conn);
							startActivity(intent);
						} else{
							if(!tNoPermission.getView().isShown())
								tNoPermission.show();
						}
						txt_setup.setTextColor(Color.WHITE);
						img_setup.setImageResource(R.drawable.live_view_setup_off);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						txt_setup.setTextColor(Color.WHITE);
						img_setup.setImageResource(R.drawable.live_view_setup_off);
					}

					return true;

				}

			});

			liveViewPtzController = findViewById(R.id.live_view_ptz_controller);

			btnBack = findViewById(R.id.title_btn_back);
			btnBack.setOnClickListener(itemClickListener);

			title = findViewById(R.id.title);
			btnCapture = findViewById(R.id.title_btn_capture);
			btnCapture.setOnClickListener(itemClickListener);

			ctrlUp = findViewById(R.id.controller_up);
			// Step arrows. A press highlights the pressed arrow and the center and dims the
			// others. A release sends one TILT_UP step of positionStep if no PTZ or focus reply is
			// pending, then resets all icons. The command goes out on release, not on press, and
			// it is dropped rather than queued while the gate is closed.
			ctrlUp.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_t);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_TILT_UP, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					}

					return true;
				}
			});

			ctrlLeft = findViewById(R.id.controller_left);
			// Same as the up arrow, with PAN_LEFT.
			ctrlLeft.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_t);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_PAN_LEFT, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					}

					return true;
				}
			});

			// The center button has no handler of its own; only the arrows change its icon.
			ctrlCenter = findViewById(R.id.controller_center);

			ctrlRight = findViewById(R.id.controller_right);
			// Same as the up arrow, with PAN_RIGHT.
			ctrlRight.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_t);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_PAN_RIGHT, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					}

					return true;
				}
			});

			ctrlDown = findViewById(R.id.controller_down);
			// Same as the up arrow, with TILT_DOWN.
			ctrlDown.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_t);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_TILT_DOWN, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
					}

					return true;
				}
			});

			zoomIn = findViewById(R.id.zoom_in);
			// Step zoom: a release sends one ZOOM_TELE step under the same reply gate as the
			// arrows.
			zoomIn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_t);
						((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_nt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_ZOOM_TELE, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
					}

					return true;
				}
			});

			zoomOut = findViewById(R.id.zoom_out);
			// A release sends one ZOOM_WIDE step under the same gate.
			zoomOut.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_nt);
						((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_t);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_ZOOM_WIDE, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
					}

					return true;
				}
			});

			focusFar = findViewById(R.id.focus_far);
			// A release sends one FOCUS_FAR step under the same gate.
			focusFar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_t);
						((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_nt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_FOCUS_FAR, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
						((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
						((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
					}

					return true;
				}
			});

			focusNear = findViewById(R.id.focus_near);
			// A release sends one FOCUS_NEAR step under the same gate.
			focusNear.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_nt);
						((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_t);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ptzResponseFlag) {
							ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_FOCUS_NEAR, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
						((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
						((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
						((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
					}

					return true;
				}
			});
			
			// Auto-focus and focus home go through itemClickListener, which sends them with
			// focusRequest under the same reply gate.
			focusAuto = findViewById(R.id.focus_auto);
			focusAuto.setOnClickListener(itemClickListener);
			
			focusDefault = findViewById(R.id.focus_default);
			focusDefault.setOnClickListener(itemClickListener);
			
			adapterSpnPositionStepItem = ArrayAdapter.createFromResource(this, R.array.ptz_position_step_item,
                    R.layout.ptz_positionstep_spinner_textlayout);
			adapterSpnPositionStepItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		} else if (bypass_mode.equals("lite")) {
			liveViewController = findViewById(R.id.live_view_lite_controller);

			btn1ch = findViewById(R.id.live_view_1ch);
			btn1ch.setOnClickListener(itemClickListener);

			btn4ch = findViewById(R.id.live_view_4ch);
			btn4ch.setOnClickListener(itemClickListener);

			mDisconnect = findViewById(R.id.live_view_disconnect);
			mDisconnect.setOnClickListener(itemClickListener);
		}
	}

	/**
	 * Uses the menu key as a toggle for the control panel rather than as a menu. While the
	 * progress bar is hidden, each call flips showControlPanel and shows the PTZ panel in PTZ mode
	 * or the normal controls otherwise, or hides both. Returning false keeps the options menu from
	 * showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		if (progressbar.isShown() != true) {
			showControlPanel = !showControlPanel;
			if (showControlPanel) {
				if (isPtzMode){
					if (getString(R.string.full).equals("full"))
						liveViewPtzController.setVisibility(View.VISIBLE);
				} else{
					setVisibilityLiveViewControl(View.VISIBLE);
				}
			} else {
				setVisibilityLiveViewControl(View.GONE);
				if (getString(R.string.full).equals("full"))
					liveViewPtzController.setVisibility(View.GONE);
			}
		}

		return false;

	}

	/**
	 * Lets the base class build its dialogs first and builds NO_PTZ_AUTH only when the base
	 * returns null. That dialog cannot be cancelled; its OK button leaves PTZ mode, hides the PTZ
	 * panel and shows the normal controls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = super.onCreateDialog(id);
		if (dlg == null) {
			switch (id) {
                case NO_PTZ_AUTH:{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.alert_dialog_icon);
                    builder.setTitle("No permission");
                    builder.setMessage("User authority setting has been changed by administrator.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isPtzMode = false;
                            liveViewPtzController.setVisibility(View.GONE);
                            setVisibilityLiveViewControl(View.VISIBLE);
                        }
                    });
                    builder.setCancelable(false);
                    dlg = builder.create();
                    break;
                }

			}
		}
		return dlg;
	}

	/**
	 * If the audio list is open, the call only closes it and ignores show. Otherwise, show brings
	 * back the PTZ panel in PTZ mode, or else the normal controls; in single view it also restores
	 * the PTZ, HD and zoom buttons, the normal control layout and the default screen. Hiding
	 * removes the PTZ panel and hides the normal controls unless the zoom bar is on screen, but it
	 * still shows the single-view buttons.
	 */
	@Override
	protected void showHideControls(boolean show) {		
		ScrollView audiochlayout = findViewById(R.id.audiochlayout);
		if (audiochlayout.getVisibility() == View.VISIBLE)
			audiochlayout.setVisibility(View.GONE);
		else{
			if (show) {				
				if (getString(R.string.full).equals("full")) {
					if (isPtzMode) {
						// Only the full layout looks up the PTZ panel, so it is null-checked here.
						if(liveViewPtzController != null)
							liveViewPtzController.setVisibility(View.VISIBLE);
						
						setVisibilityLiveViewControl(View.GONE);
					} else {
						if(liveViewPtzController != null) {
							liveViewPtzController.setVisibility(View.GONE);
							if(ITX.current_view_cnt == 1) {
								LoginModule login = LoginModule.getInstance();
								if (login.connectedDDNSFlag) {
									btnPtz.setVisibility(View.VISIBLE);
								}

								if (ITX.usableHD) {
									hdOnOff.setVisibility(View.VISIBLE);
								}
								btn_zoom_on.setVisibility(View.VISIBLE);
								setVisibleControls(true);
								mVideoView.getDrawer().setDefaultScreen();
							}
						}

						setVisibilityLiveViewControl(View.VISIBLE);
					}
				} else {					
					setVisibilityLiveViewControl(View.VISIBLE);					
				}
			} else {
				if (getString(R.string.full).equals("full")) {
					liveViewPtzController.setVisibility(View.GONE);
				}
				RelativeLayout zoomController = findViewById(R.id.zoom_controller);
				// isShown is true only when the zoom bar and all its ancestors are visible; while
				// zooming, the menu and channel bar keep their state.
				if (!zoomController.isShown()) {
					setVisibilityLiveViewControl(View.GONE);
				}
				if(ITX.current_view_cnt == 1) {
					LoginModule login = LoginModule.getInstance();
					if (login.connectedDDNSFlag) {
						btnPtz.setVisibility(View.VISIBLE);
					}

					if (ITX.usableHD) {
						hdOnOff.setVisibility(View.VISIBLE);
					}
					btn_zoom_on.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Turns all four split icons off, then turns on the one for the given count; counts other than
	 * 1, 4, 9 and 16 leave all four off.
	 */
	@Override
	public void changeIconOn(int view_cnt) {
		ImageView live_view_1ch = findViewById(R.id.live_view_1ch);
		ImageView live_view_4ch = findViewById(R.id.live_view_4ch);
		ImageView live_view_9ch = findViewById(R.id.live_view_9ch);
		ImageView live_view_16ch = findViewById(R.id.live_view_16ch);

		live_view_1ch.setBackgroundResource(R.drawable.live_view_1ch_off);
		live_view_4ch.setBackgroundResource(R.drawable.live_view_4ch_off);
		live_view_9ch.setBackgroundResource(R.drawable.live_view_9ch_off);
		live_view_16ch.setBackgroundResource(R.drawable.live_view_16ch_off);

		if (view_cnt == 1)
			live_view_1ch.setBackgroundResource(R.drawable.live_view_1ch_on);
		else if (view_cnt == 4)
			live_view_4ch.setBackgroundResource(R.drawable.live_view_4ch_on);
		else if (view_cnt == 9){
			live_view_9ch.setBackgroundResource(R.drawable.live_view_9ch_on);
			live_view_9ch.invalidate();
        }
		else if (view_cnt == 16)
			live_view_16ch.setBackgroundResource(R.drawable.live_view_16ch_on);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Drops buffered media after a stream change. It empties the decoder's input and bitmap output
	 * queues, flags the sync manager to clear both queues and treat the next frame as the first,
	 * calls interrupt on the decoder and the drawer timer, and clears the audio queue.
	 */
	@Override
	public void clearQueueAfterStream(){
		mDecoder.input_queue.clear();
		mDecoder.output_queue_bmdata.clear();
		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
		mDecoder.interruptDecoder();
		audio.clearAudioQueue();
		mVideoView.getDrawer().timer.interrupt();
		Log.e("test", "clearQueueAfterStream");
	}
	
	@Override
	public void onRtspTaskEOFreceived(String strSessionUrl) {

	}
	
	/**
	 * On a connection or server error for an http URL, switches to https once: it sets ITX.SSL to
	 * https and queues a new system-info request using GET. The retry URL starts with https:, so a
	 * failure of the retry does not match the check and is not retried.
	 */
	private Response.ErrorListener getMacAddrErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			logger.warn("Http Error : {}", error.toString());

			if ((error instanceof NoConnectionError || error instanceof ServerError) && request.getUrl().startsWith("http:"))
				retryOnSSL();
		}

		private void retryOnSSL(){
			try {
				ITX.SSL = "https";
				request = new NfApiSystemInfoRequest(Request.Method.GET, "https",
						conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(),
						getMacAddrListener, getMacAddrErrorListener);
				request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				// Inside this listener, this refers to the listener object, so the retry is tagged
				// with it rather than with the activity.
				request.setTag(this);
				mRequestQueue.add(request);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		}
	};
	
	/**
	 * Stores the macaddr value from the parsed reply in ITX.macaddr.
	 */
	private Response.Listener<String> getMacAddrListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			ITX.macaddr = NfApiStringRequest.parseString(response).get("macaddr");
		}
	};

	/**
	 * Any PTZ reply reopens the gate so the next step command can be sent; the reply body is not
	 * read.
	 */
	private Response.Listener<String> ptzListener = new Response.Listener<String>() {	
		@Override
		public void onResponse(String response) {							
			ptzResponseFlag = true;
		}
	};
	
	/**
	 * On failure, retryOnSSL either resends the PTZ command over https or throws TimeoutError as a
	 * signal, and the catch then reopens the gate. In the https case the gate stays closed until
	 * that retry answers.
	 */
	private Response.ErrorListener ptzErrorListener = new Response.ErrorListener() {
		
        @Override
        public void onErrorResponse(VolleyError error) {
        	 try {
 				retryOnSSL(error);
 			} catch (TimeoutError e) {
 				ptzResponseFlag = true;
 				e.printStackTrace();
 			}
        	logger.info("LOGGER FAIL");
        }

        // Retries only for a connection or server error while the request URL is still http. The
        // copy is built from the failed request using https and replaces the shared ptzRequest.
        // Every other error, including any failure of the https copy, throws TimeoutError so the
        // caller reopens the gate; URL or auth errors while building the copy are only printed.
        private void retryOnSSL(VolleyError error) throws TimeoutError{
    		try
    		{
    			if ((error instanceof NoConnectionError || error instanceof ServerError) && ptzRequest.getUrl().startsWith("http:"))
    			{			
    				ptzRequest = new NfApiPtzRequest(ptzRequest, Request.Method.POST, "https",
    						conn.getHost(), conn.getHttpPort(), ptzListener,ptzErrorListener);
    				ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
    				ptzRequest.setTag(this);
    				
    				mRequestQueue.add(ptzRequest);
    			}
    			else throw new TimeoutError();
    		}catch(MalformedURLException e)
    		{
    			e.printStackTrace();
    		} catch (AuthFailureError e) {			
    			e.printStackTrace();
    		}
    		
    	}
    };
	
	/**
	 * Prints the raw reply and reopens the gate that focus commands share with PTZ.
	 */
	private Response.Listener<String> focusListener = new Response.Listener<String>() {
                
        @Override
        public void onResponse(String response) {
        	System.out.println(response);
        	ptzResponseFlag = true;
        }
    };
    
  /**
   * Mirrors ptzErrorListener for focusRequest: one https retry that replaces the shared focus
   * request, or else the gate is reopened.
   */
  private Response.ErrorListener focusErrorListener = new Response.ErrorListener() {
		
        @Override
        public void onErrorResponse(VolleyError error) {
				try {
					retryOnSSL(error);
				} catch (TimeoutError e) {
	        		ptzResponseFlag = true;
				}
        	logger.info("LOGGER FAIL");
        }

        private void retryOnSSL(VolleyError error) throws TimeoutError{
    		try
    		{
    			if ((error instanceof NoConnectionError || error instanceof ServerError) && focusRequest.getUrl().startsWith("http:"))
    			{				
    				focusRequest = new NfApiFocusRequest(focusRequest,Request.Method.POST, "https",
    						conn.getHost(), conn.getHttpPort(),focusListener,focusErrorListener);
    				focusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
    				focusRequest.setTag(this);
    				
    				mRequestQueue.add(focusRequest);
    			}
    			else throw new TimeoutError();
    		}catch(MalformedURLException e)
    		{
    			e.printStackTrace();
    		} catch (AuthFailureError e) {			
    			e.printStackTrace();
    		}		
    	}
    };

    /**
     * The reply is handed to NfApiCameraNameRequest.parseCameraName, which handles both parsing
     * and storing.
     */
    private Response.Listener<String> camnameListener = new Response.Listener<String>() {
                
        @Override
        public void onResponse(String response) {
        	NfApiCameraNameRequest.parseCameraName(response);
        }
    };
    
     /**
      * Retries the camera-name request over https after a connection or server error. The retry is
      * built with a null error listener, so this listener is not called for it.
      */
     private Response.ErrorListener camnameErrorListener = new Response.ErrorListener() {
		
        @Override
        public void onErrorResponse(VolleyError error) {
        	try {
				retryOnSSL(error);
			} catch (TimeoutError e) {
	        	 ptzResponseFlag = true;
			}
        	logger.info("LOGGER FAIL");
        }

        private void retryOnSSL(VolleyError error) throws TimeoutError{
            NfApiCameraNameRequest camnameRequest; 
    		try
    		{
    			// Unlike the PTZ and focus retries, this check does not look at the URL scheme.
    			if (error instanceof NoConnectionError || error instanceof ServerError)
    			{				
    				camnameRequest = new NfApiCameraNameRequest(Request.Method.POST, "https",
    						conn.getHost(), conn.getHttpPort(), camnameListener, 
    						null);
    				camnameRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());				
    				camnameRequest.setTag(this);
    				
    				mRequestQueue.add(camnameRequest);
    			}
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		}				
    	}
    };

    /**
     * Maps a zero-based spinner position to a step size: position 0 gives step 1 and position 9
     * gives step 10.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	positionStep = position + 1;                
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

	/**
	 * Shows the snapshot result in a toast. On success, obj is cast to String and appended to the
	 * message.
	 */
	OnImageSaveListener imageSaveListener = new OnImageSaveListener() {
		String msgSave;
		@Override
		public void onImageSaveProc(boolean bSuccess, Object obj) {
			if (bSuccess)
				msgSave = "Snapshot Save Success as " +  (String) obj;
			else
				msgSave = "Snapshot Save Fail";

			Toast.makeText(LiveViewActivity.this, msgSave,
					Toast.LENGTH_SHORT).show();
		}
	};
	
	
	/**
	 * Handles clicks for every button wired with this listener, choosing the branch by view id.
	 * Every click is ignored while the progress bar is shown.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (progressbar.isShown())
			{
				return;
			}
			
			if (v.getId() == R.id.live_view_ptz) {
				// PTZ mode needs PTZ authority; entering it hides the menu and channel bar and
				// shows the PTZ panel.
				if(nfAuthChecker.hasAuthority(NfAuthChecker.PTZ_AUTHORITY)) {
					isPtzMode = true;
					setVisibilityLiveViewControl(View.GONE);
                liveViewPtzController.setVisibility(View.VISIBLE);
				liveViewPtzController.setSelected(true);
				} else{
					if(!tNoPermission.getView().isShown())
						tNoPermission.show();
				}
			}

			else if (v.getId() == R.id.live_view_1ch) {
				// Single view shows the PTZ button in the full layout, the HD button when HD is
				// usable, and the zoom button.
				if(getString(R.string.full).equals("full")) {
					btnPtz.setVisibility(View.VISIBLE);
				}				
				
				if(ITX.usableHD)
				{
					hdOnOff.setVisibility(View.VISIBLE);
				}

				btn_zoom_on.setVisibility(View.VISIBLE);
				ITX.current_view_cnt = 1;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);				
				changeIconOn(ITX.current_view_cnt);

				// Snaps the channel to the first of its group of four using integer division.
				// Example: channel 7 gives (6 / 4) * 4 + 1 = 5, and channel 4 gives 1.
				ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
				
				// Single view sets maxFrame to 15, 4-split to 3, and 9-split and 16-split to 0; a
				// new channel mask is then set on the RTSP task.
				ITX.maxFrame = 15;
				mRtspTask.setChMask(setChannelMask());
				
				// Keeps the current HD choice: an HD value of 1 plays the HD stream, otherwise the
				// standard stream plays with I-frame-only off.
				if(!SendRequestMsg.HD.equals("1")){
					play1stStream(false);
                    changeIframeOnly(false);
				}
				else
				{					
					play1stStream(true);					
				}

				try {				
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}

			else if (v.getId() == R.id.live_view_4ch) {
				if(getString(R.string.full).equals("full"))
				{
					btnPtz.setVisibility(View.INVISIBLE);
				}
				
				// Multi-views hide the HD and digital zoom buttons, since both belong to single
				// view.
				hdOnOff.setVisibility(View.GONE);				
				btn_zoom_on.setVisibility(View.GONE);
				ITX.current_view_cnt = 4;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);				
				
				changeIconOn(ITX.current_view_cnt);

				ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;

				ITX.maxFrame = 3;
				mRtspTask.setChMask(setChannelMask());
				
				// swver takes the fourth dot-separated field of ITX.swver, so that string needs at
				// least four fields; when ITX.swver is null, swver stays empty.
				String swver = "";
				if(ITX.swver != null){
					String [] spl = ITX.swver.split("\\.");
					swver = spl[3];
				}

				LoginModule loginModule = LoginModule.getInstance();

				// I-frame-only is off for DDNS and for connection type 2. For type 3 it is off
				// only when the fourth version field is 58. Other types keep the current setting.
				if(loginModule.connectedDDNSFlag){
					// connected DDNS
                    changeIframeOnly(false);
				}else {
					switch (ITX.eNT_Network_Connection) {
						case 2:
                            changeIframeOnly(false);
							break;
						case 3:
							if (swver.equals("58")) {
								changeIframeOnly(false);
							} else {
                                changeIframeOnly(true);
							}
							break;
						default:
							break;
					}
				}

				play1stStream(false);
				
				try {				
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}

			else if (v.getId() == R.id.live_view_9ch) {
				// The 9-split and 16-split views always start at channel 1 and request I-frames
				// only.
				btnPtz.setVisibility(View.INVISIBLE);
				hdOnOff.setVisibility(View.GONE);
				btn_zoom_on.setVisibility(View.GONE);

				ITX.current_view_cnt = 9;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);				
				

				changeIconOn(ITX.current_view_cnt);

				ITX.current_view_channel = 1;

				ITX.maxFrame = 0;
				mRtspTask.setChMask(setChannelMask());

				changeIframeOnly(true);
				play1stStream(false);
				try {				
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}

            else if (v.getId() == R.id.live_view_16ch) {
				btnPtz.setVisibility(View.INVISIBLE);
				hdOnOff.setVisibility(View.GONE);
				btn_zoom_on.setVisibility(View.GONE);

				ITX.current_view_cnt = 16;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);				

				changeIconOn(ITX.current_view_cnt);

				ITX.current_view_channel = 1;

				ITX.maxFrame = 0;
				mRtspTask.setChMask(setChannelMask());

				changeIframeOnly(true);
				play1stStream(false);
				try {				
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}

			else if (v.getId() == R.id.live_view_disconnect) {
				// In the lite layout, disconnect arrives here as a click and runs onPause before
				// going back.
				onPause();
				onBackPressed();
			}

			else if (v.getId() == R.id.live_view_logview) {
				if(nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
					chkPause = 1;
					doTearDown();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SearchByLogActivity.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
				}
				else{
					if(!tNoPermission.getView().isShown())
						tNoPermission.show();
				}
			}

			else if (v.getId() == R.id.live_view_search) {
				if(nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
					chkPause = 1;
					doTearDown();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
					intent.putExtra("conn", conn);
					intent.putExtra("IsSequrynet", conn.getIsSequrinet());
					startActivity(intent);
				}
				else{
					if(!tNoPermission.getView().isShown())
						tNoPermission.show();
				}
			}

			else if (v.getId() == R.id.live_view_setup) {
				if(nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY)) {
					chkPause = 1;
					doTearDown();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), DVRSetupActivity.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
					
				} else {
					if(!tNoPermission.getView().isShown())
						tNoPermission.show();
				}
			}

			else if (v.getId() == R.id.title_btn_back) {
				// Leaves PTZ mode and brings back the menu and channel bar.
				isPtzMode = false;
				setVisibilityLiveViewControl(View.VISIBLE);
                liveViewPtzController.setVisibility(View.GONE);
			}

			else if (v.getId() == R.id.title_btn_capture) {

				// Snapshots are refused with rtsp_no_data for a channel that CovertConfigure marks
				// covert. From API 23 on, missing storage permission opens an explanation dialog
				// whose proceed button requests it with code 1002, and the capture then completes
				// in onRequestPermissionsResult. Otherwise the frame is saved right away.
				if (!CovertConfigure.getCovert(ITX.current_view_channel - 1)) {
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
						String title = getString(R.string.storage_permission_title);
						String msg = getString(R.string.storage_permission_msg);
						CheckPermissionDialog permissiondialog = new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, title, msg, new CheckPermissionDialog.TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
							}

							@Override
							public void back() {
								return;
							}
						});
						permissiondialog.show();
					}
					else {
						boolean result = mVideoView.getDrawer().imageSave(
								ITX.current_view_channel - 1, getBaseContext(), imageSaveListener);
						if (!result)
							imageSaveListener.onImageSaveProc(result, null);
					}
				}
				else
					Toast.makeText(
							getBaseContext(),
							getString(R.string.rtsp_no_data),
							Toast.LENGTH_LONG).show();
			}

			else if (v.getId() == R.id.controller_up) {
				// Click versions of the step commands use the same gate, the same positionStep and
				// the same 0-based channel as the touch handlers.
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_TILT_UP, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.controller_left) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_PAN_LEFT, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.controller_right) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_PAN_RIGHT, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.controller_down) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_TILT_DOWN, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.zoom_in) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_ZOOM_TELE, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.zoom_out) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_ZOOM_WIDE, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.focus_far) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_FOCUS_FAR, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}

			else if (v.getId() == R.id.focus_near) {
				if (ptzResponseFlag) {
					ptzRequest.setPtz(ITX.current_view_channel - 1, LiveController.PTZ_CMD_FOCUS_NEAR, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}
			
			else if (v.getId() == R.id.focus_auto) {
				// Auto-focus sends image_focus_one_push and focus home sends image_focus_home for
				// the current channel, indexed from 0, sharing ptzResponseFlag with the PTZ
				// commands.
				if (ptzResponseFlag) {
					focusRequest.setChannel(ITX.current_view_channel-1);
					focusRequest.setCmd("image_focus_one_push");
					mRequestQueue.add(focusRequest);
					ptzResponseFlag = false;
				}
			}
			
			else if (v.getId() == R.id.focus_default) {
				if (ptzResponseFlag) {
					focusRequest.setChannel(ITX.current_view_channel-1);
					focusRequest.setCmd("image_focus_home");
					mRequestQueue.add(focusRequest);
					ptzResponseFlag = false;
				}
			}					
		}
	};

    /**
     * Resets all seventeen audio buttons to black text, applies the choice, and colours the tapped
     * button blue. audioch0 pauses audio and labels the main button AUDIO OFF. Any other button
     * picks channel 1 to 16; for example, audioch3 gives the label AUDIO, a newline and 3CH,
     * starts audio if it is stopped, updates the RTSP audio mask and plays, and closes the list.
     */
    View.OnClickListener audioItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button audioch = findViewById(R.id.audioch0);
            audioch.setTextColor(Color.BLACK);
            Button audioch1 = findViewById(R.id.audioch1);
            audioch1.setTextColor(Color.BLACK);
            Button audioch2 = findViewById(R.id.audioch2);
            audioch2.setTextColor(Color.BLACK);
            Button audioch3 = findViewById(R.id.audioch3);
            audioch3.setTextColor(Color.BLACK);
            Button audioch4 = findViewById(R.id.audioch4);
            audioch4.setTextColor(Color.BLACK);
            Button audioch5 = findViewById(R.id.audioch5);
            audioch5.setTextColor(Color.BLACK);
            Button audioch6 = findViewById(R.id.audioch6);
            audioch6.setTextColor(Color.BLACK);
            Button audioch7 = findViewById(R.id.audioch7);
            audioch7.setTextColor(Color.BLACK);
            Button audioch8 = findViewById(R.id.audioch8);
            audioch8.setTextColor(Color.BLACK);
            Button audioch9 = findViewById(R.id.audioch9);
            audioch9.setTextColor(Color.BLACK);
            Button audioch10 = findViewById(R.id.audioch10);
            audioch10.setTextColor(Color.BLACK);
            Button audioch11 = findViewById(R.id.audioch11);
            audioch11.setTextColor(Color.BLACK);
            Button audioch12 = findViewById(R.id.audioch12);
            audioch12.setTextColor(Color.BLACK);
            Button audioch13 = findViewById(R.id.audioch13);
            audioch13.setTextColor(Color.BLACK);
            Button audioch14 = findViewById(R.id.audioch14);
            audioch14.setTextColor(Color.BLACK);
            Button audioch15 = findViewById(R.id.audioch15);
            audioch15.setTextColor(Color.BLACK);
            Button audioch16 = findViewById(R.id.audioch16);
            audioch16.setTextColor(Color.BLACK);
            Button audiobtn = findViewById(R.id.audiobtn);

            if (v.getId() == R.id.audioch0) {
                audio.pauseAudio();
                audiobtn.setText("AUDIO\nOFF");
                audiobtn.invalidate();
            } else {
                if (v.getId() == R.id.audioch1) {
                    ITX.current_audio_channel = 1;
                } else if (v.getId() == R.id.audioch2) {
                    ITX.current_audio_channel = 2;
                } else if (v.getId() == R.id.audioch3) {
                    ITX.current_audio_channel = 3;
                } else if (v.getId() == R.id.audioch4) {
                    ITX.current_audio_channel = 4;
                } else if (v.getId() == R.id.audioch5) {
                    ITX.current_audio_channel = 5;
                } else if (v.getId() == R.id.audioch6) {
                    ITX.current_audio_channel = 6;
                } else if (v.getId() == R.id.audioch7) {
                    ITX.current_audio_channel = 7;
                } else if (v.getId() == R.id.audioch8) {
                    ITX.current_audio_channel = 8;
                } else if (v.getId() == R.id.audioch9) {
                    ITX.current_audio_channel = 9;
                } else if (v.getId() == R.id.audioch10) {
                    ITX.current_audio_channel = 10;
                } else if (v.getId() == R.id.audioch11) {
                    ITX.current_audio_channel = 11;
                } else if (v.getId() == R.id.audioch12) {
                    ITX.current_audio_channel = 12;
                } else if (v.getId() == R.id.audioch13) {
                    ITX.current_audio_channel = 13;
                } else if (v.getId() == R.id.audioch14) {
                    ITX.current_audio_channel = 14;
                } else if (v.getId() == R.id.audioch15) {
                    ITX.current_audio_channel = 15;
                } else if (v.getId() == R.id.audioch16) {
                    ITX.current_audio_channel = 16;
                }
                audiobtn.setText("AUDIO\n" + ITX.current_audio_channel + "CH");
                audiobtn.invalidate();

                if (!audio.getAudioPlaying()) {
                    audio.playAudio();
                }

                // When the RTSP task does not exist yet, only the label and the audio player
                // change.
                if (mRtspTask != null) {
                    mRtspTask.setAudioChMask(setAudioChannelMask());
                    try {
                        mRtspTask.play();
                    } catch (ITXRTSPTask.CannotTransitStateException e) {
                        e.printStackTrace();
                    }
                }

                ScrollView audiochlayout = findViewById(R.id.audiochlayout);
                audiochlayout.setVisibility(View.GONE);
            }
            // highlight the selected audio channel
            ((Button) v).setTextColor(Color.rgb(17, 145, 226));
        }
    };

    /**
     * Applies one visibility to both the menu table and the channel bar.
     */
    private void setVisibilityLiveViewControl(int visibility){
        TableLayout live_view_menu = findViewById(R.id.live_view_menu);
        RelativeLayout channel_controller = findViewById(R.id.channel_controller);

        live_view_menu.setVisibility(visibility);
        channel_controller.setVisibility(visibility);
    }

	@Override
	public void onRtspTaskFirstFrameReceived(int err, Object err_val) {
	}

    @Override
    protected int setAudioChannelMask(){
        return super.setAudioChannelMask();
    }

	/**
	 * After the base update, enablePTZ selects the PTZ layout. When true, it shows the joystick
	 * and hold focus buttons with the fine-control icon off. When false, it shows only the step
	 * controls and hides the fine-control button, so the joystick cannot be reached.
	 */
	@Override
	protected void changePTZVisibility(){
		super.changePTZVisibility();
		LinearLayout ptz_position_step = findViewById(R.id.ptz_position_step);
		JoystickView joystickView = findViewById(R.id.joystickView);
		TableLayout ptz_controller = findViewById(R.id.ptz_controller);
        TableLayout focus_controller_con = findViewById(R.id.focus_controller_con);
		TableLayout focus_controller = findViewById(R.id.focus_controller);
		ImageView fine_control_btn = findViewById(R.id.finecontrol);

		if (enablePTZ){
			ptz_position_step.setVisibility(View.GONE);
			ptz_controller.setVisibility(View.GONE);
			focus_controller.setVisibility(View.INVISIBLE);
			joystickView.setVisibility(View.VISIBLE);
            focus_controller_con.setVisibility(View.VISIBLE);
			fine_control_btn.setImageResource(R.drawable.ptz_fine_ctrl_off);
		}
		else{
			ptz_position_step.setVisibility(View.VISIBLE);
			ptz_controller.setVisibility(View.VISIBLE);
			focus_controller.setVisibility(View.VISIBLE);
			joystickView.setVisibility(View.GONE);
            focus_controller_con.setVisibility(View.INVISIBLE);
			fine_control_btn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * After the base call, records the choice in SendRequestMsg.HD and on the button: HD uses
	 * value 1 and stream index 1, and standard uses value 2 and stream index 2. Turning HD on at
	 * or below Jelly Bean also turns I-frame-only on; standard turns it off only in single view
	 * and leaves multi-view settings alone.
	 */
	@Override
	protected void play1stStream(boolean hd_on){

		super.play1stStream(hd_on);

		if(hd_on){
			SendRequestMsg.HD="1";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
			mRtspTask.setStreamIndex(1);
			if (ITX.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN) {
                changeIframeOnly(true);
			}
		}
		else{
			SendRequestMsg.HD="2";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
			mRtspTask.setStreamIndex(2);
			if(ITX.current_view_cnt == 1)	changeIframeOnly(false);

		}
	}
}
