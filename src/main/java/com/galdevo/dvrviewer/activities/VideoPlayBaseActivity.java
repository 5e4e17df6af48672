/*
 * Base screen for watching a recorder's camera streams over HTTP and RTSP. Subclasses supply the
 * layout, controls, authority check and stream choice through abstract or empty hooks. Each
 * onResume queues five Volley requests, and every success listener marks its job in httpInitJobs
 * and calls init(). Once all jobs are marked, init() starts the decoder, starts the RTSP thread
 * that feeds the decoder's input queue, points the drawer at the decoder's bitmap output and
 * plays. Background work reports to the UI through integer messages on handler, gestures change
 * view count, channel and zoom, and onPause tears everything down again.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dallaria.NfAuthChecker;
import com.dallaria.decoder.BitmapData;
import com.dallaria.decoder.ITXDecoder2;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.NfApiLiveStatusModel;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.NfApiUserCovertRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.ITXRTSPTask;
import com.dallaria.stream.SendRequestMsg;
import com.dallaria.stream.SyncManager;
import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.dallaria.utils.CovertConfigure;
import com.dallaria.utils.MyTimeZoneManager;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.AudioStreamManager;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.activities.util.ServerInfo;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own GestureDetector listener and RTSP task listener; callbacks that must change
 * views go through handler messages instead of touching views directly.
 */
public abstract class VideoPlayBaseActivity extends Activity implements GestureDetector.OnGestureListener, ITXRTSPTask.RtspTaskListener{
    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Handler message codes. The negative codes from NO_PTZ_AUTH down also serve as onCreateDialog
     * ids, and the handler uses plain 1, 2 and 3 for progress and error messages, so a new code
     * must not reuse any of these values.
     */
    public static final int TRY_AGAIN_AFTER_END = 253;
    public static final int PLAY_IFRAMEONLY = 254;
    public static final int CHANGE_DEFAULT_SCREEN = 252;
    public static final int CHANGE_ZOOM_RATIO = 251;

    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
    protected final int playMode = 1;
    protected boolean isPtzMode;
    protected ITXRTSPTask mRtspTask;
    protected Thread mRTSPThread;
    protected ITXDecoder2 mDecoder;
    protected String host;
    protected int rtspPort;
    protected Connection conn;
    protected GestureDetector gestureScanner;
    protected boolean showControlPanel;
    ProgressBar progressbar;
    SeekBar zoom_seekbar;
    protected Toast tNoPermission;
    protected URL url;
    protected Activity context;
    protected boolean ddnsModified;
    private ActivityManager am;
    private boolean isException;
    protected String HDorNot;
    /**
     * Recreated on each onResume and cancelled in closeActivity(); it carries the live-status poll
     * chain.
     */
    private Timer mTimer;
    /**
     * Cleared in onResume and set only at the end of a successful init(). The poll task waits on
     * it, and onFling ignores swipes until it is true.
     */
    private boolean isInit = false;
    MyTimeZoneManager mytzman;
    int chkPause;
    ProgressDialog prg;
    int stateFps;
    String dialogTitle;
    protected NfApiLiveStatusModel nfApiLiveStatusModel = new NfApiLiveStatusModel();
    protected NfApiUserCovertRequest mUserCovertRequest;
    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    /**
     * Delay in milliseconds between a live-status response and the next live-status request: 10000
     * ms, so about one poll every 10 s.
     */
    protected static final long HTTP_POLL_INTERVAL = 10000L;
    /**
     * Keyed by request class simple name, where 0 means pending and 1 means done. isPrepared()
     * needs every entry at 1, so an entry added here without a listener that sets it to 1 keeps
     * init() from running.
     */
    protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();

    protected RequestQueue mRequestQueue;
    protected RequestManager mRequestManager;

    /**
     * Stays "1" unless ITX.doPDCFlag is non-zero in onCreate, in which case it takes ITX.macaddr.
     */
    String macAddr_for_PDC = "1";

    public boolean enablePTZ = false;
    private DBAdapter mDBAdapter = null;

    ConnectController connCtrl;

    //Add for Audio Out
    AudioStreamManager audio;
    private boolean toggleInfoDraw; // true - enable
    private boolean isFirst = true;
    VideoPlayView mVideoView;
    /**
     * True while the controls are hidden for zoom. onFling then ignores swipes, and Back restores
     * the default screen instead of leaving.
     */
    private boolean currentModeZoom = false;
    /**
     * Lets doPlay() seed a single placeholder bitmap on its first call for a channel whose
     * actVloss flag is "1". Later calls with the same flag stop the stream instead.
     */
    private boolean isFirstFrame = true;
    public static final int NO_PTZ_AUTH = -3;
    public static final int PERMISSION_DIALOG = -4;
    public static final int DISCONNECT_DIALOG = -5;
    public static final int RTSP_DISCONNECT_DIALOG = -6;
    public static final int RTSP_END_OF_FRAME = -7;
    public static final int CONNECT_RTSP_BY_P2P= 257;
    public static final int REQUEST_USER_CAMAUTH= -80;

	protected HttpStack httpstack = new NfOkHttpStack();
    protected NfApiInfoJsRequest infoJsRequest;
    protected NfApiAuthRequest authRequest;
    protected NfApiTimezoneRequest tzRequest;
    protected NfApiSystemInfoRequest sysInfoRequest;
    protected NfApiLiveStatusRequest liveStatusRequest;

    public String softwareVersion;
    /**
     * startDecoder() replaces this with the decoder's own input queue, and doBuffering(true)
     * rewires both sides to it. The one-slot queue below is the unbuffered alternative and holds
     * at most one pending item.
     */
    LinkedBlockingQueue inputqueue_decoder = new LinkedBlockingQueue<>(20);
    LinkedBlockingQueue inputqueue_decoder_nobuffer = new LinkedBlockingQueue<>(1);
    public VideoPlayBaseActivity(){

    }

    /**
     * Set to true when dialog id 3 is created. While it is true, handler code 3 with arg1 0 does
     * not open the RTSP disconnect dialog again.
     */
    boolean isShowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set; setLayout() runs later, in
        // onResume, so this order holds.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;

        // The saved HD choice sets SendRequestMsg.HD to "1" for "HD" and to "2" for anything else,
        // including the default "NOTHD". doPlay() and onDoubleTap() read it to pick
        // play1stStream(true) or play1stStream(false).
        HDorNot = context.getSharedPreferences("PrefName", MODE_PRIVATE).getString("HD", "NOTHD");
        if (HDorNot.equals("HD")) {
            SendRequestMsg.HD = "1";
        } else {
            SendRequestMsg.HD = "2";
        }

        if(ITX.doPDCFlag!=0){
            macAddr_for_PDC = ITX.macaddr;
        }


        mDBAdapter = DBAdapter.getInstance(this);

    }

    /**
     * Everything that onPause destroys through closeActivity() is rebuilt here on each resume: the
     * request queue, requests, timer, toast, gesture detector and shared view state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VolleyLog.DEBUG = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing isInit lets the new round of HTTP responses run init() again.
        isInit = false;
        mTimer = new Timer();
        showControlPanel = false;
        tNoPermission = Toast.makeText(this, "No permission", Toast.LENGTH_SHORT);
        TextView noPermission = new TextView(this);    // a text toast has no view since Android 11; the checks read it
        noPermission.setText("No permission");
        tNoPermission.setView(noPermission);
        // The launching intent must carry a Connection parcelable under "conn"; if it is missing,
        // conn is null and the next line throws.
        Bundle b = getIntent().getExtras();
        conn = b.getParcelable("conn");
        conn.setIsSequrinet(getIntent().getBooleanExtra("IsSequrynet",false));
        RequestManager.init(context);
        mRequestQueue = MyVolley.newRequestQueue(context, httpstack);

        // Credentials are trimmed into the shared ITX fields, and userCovertListener compares
        // ITX.userName against the usrid entries of its reply.
        ITX.userName = conn.getUserId().trim();
        ITX.userPass = conn.getUserPw().trim();
        ITX.isIframeOnly = false;
        mytzman = ITX.mytzman;

        setLayout();
        initControlItems();

        // GestureDetector(this) uses this activity as the OnGestureListener, so onFling and
        // onSingleTapUp receive the events that onTouchEvent passes on. Double taps go to
        // doubleTapListener.
        this.gestureScanner = new GestureDetector(this);
        gestureScanner.setOnDoubleTapListener(doubleTapListener);

        host = conn.getHost();
        rtspPort = conn.getRtspPort();

        try {
            // Every request starts on plain http, and the error listeners rebuild a request with
            // https after a connection or server error. A MalformedURLException here finishes the
            // activity.
            url = new URL("http", conn.getHost(), conn.getHttpPort(), "");
            // The user-covert request is built here but not queued; the handler queues it when it
            // receives REQUEST_USER_CAMAUTH.
            mUserCovertRequest = new NfApiUserCovertRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), userCovertListener, userCovertErrorListener);
            mUserCovertRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            mUserCovertRequest.setTag(this);
            liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
            liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            liveStatusRequest.setTag(this);

            // Only the info request is given the handler.
            infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), infoJsListener, httpLiveErrorListener, handler);
            infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            infoJsRequest.setTag(this);
            authRequest = new NfApiAuthRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), authListener, httpLiveErrorListener);
            authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            authRequest.setTag(this);
            tzRequest = new NfApiTimezoneRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), tzListener, httpLiveErrorListener);
            tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            tzRequest.setTag(this);
            sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.POST, "http", conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), getMacAddrListener, getMacAddrErrorListener);
            sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            sysInfoRequest.setTag(this);


            // Keys come from the runtime class of each request. Each request is created with new
            // of exactly that class, so the keys match the X.class.getSimpleName() keys that the
            // listeners write back.
            httpInitJobs.put(liveStatusRequest.getClass().getSimpleName(), 0);
            httpInitJobs.put(infoJsRequest.getClass().getSimpleName(), 0);
            httpInitJobs.put(authRequest.getClass().getSimpleName(), 0);
            httpInitJobs.put(tzRequest.getClass().getSimpleName(),0);
            httpInitJobs.put(sysInfoRequest.getClass().getSimpleName(),0);

            // The five requests run concurrently. Completion order does not matter, because each
            // listener calls init() and init() checks every job.
            mRequestQueue.add(infoJsRequest);
            mRequestQueue.add(authRequest);
            mRequestQueue.add(tzRequest);
            mRequestQueue.add(liveStatusRequest);

            mRequestQueue.add(sysInfoRequest);

            // A fresh time-zone manager stays in ITX until tzListener replaces it with the one
            // parsed from the reply. The mytzman field read above still refers to the previous
            // object.
            ITX.mytzman = new MyTimeZoneManager();


        } catch (MalformedURLException e) {
            e.printStackTrace();
            finish();
        }

        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);


        chkPause = 0;
        isShowDialog = false;

        // Resets shared view state for the new session: a single view starting at channel 1, with
        // receiving and the no-signal display enabled.
        ITX.command = "OPTIONS";
        ITX.current_view_channel = 1;
        ITX.current_view_cnt = 1;

        ITX.View_run = true;
        ITX.checkDisplayNosignal = true;

        audio = AudioStreamManager.getAudioStreamManager();
        audio.init(context);

        /* set connection info */
        if (conn.getAutoLogin() == 1)
        {
            // With auto-login on, the current connection details are written back to the database
            // between open() and close().
            mDBAdapter.open();
            if (conn.getIsSequrinet()) {
                // For connections where getIsSequrinet() is true, the saved SequriID ("" if none)
                // is stored with the row. The ServerInfo in ITX.serverList with the same camera
                // index is replaced, keeping its swver and https values and taking -i as its id,
                // so the entry at index 2 gets id -2.
                final String sequriId = context.getSharedPreferences("PrefName", MODE_PRIVATE).getString("SequriID", "");

                mDBAdapter.updateConnection_SequrinetIdx(conn.getDvrServerName(),conn.getHost(),conn.getHttpPort(),
                        conn.getRtspPort(),conn.getUserId() ,conn.getUserPw(),conn.getAutoLogin(),conn.getMacAddress(),sequriId,
                        conn.getSequrinetCamIdx());
                mDBAdapter.updateConnection_for_sequri(conn.getMacAddress(),conn.getUserId(),conn.getUserPw(),conn.getAutoLogin(),conn.getSequrinetCamIdx());
                for(int i=0;i<ITX.serverList.size();i++){
                    if(ITX.serverList.get(i).idx==conn.getSequrinetCamIdx()) {
                        String swver = ITX.serverList.get(i).swver;
                        boolean https = ITX.serverList.get(i).https;
                        ITX.serverList.set(i, new ServerInfo(i*-1, conn.getDvrServerName(), null, true, conn.getMacAddress(), conn.getUserId(), conn.getUserPw(), conn
                                .getSequrinetCamIdx(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getAutoLogin(), "m", swver,https));
                    }
                }
            } else {
                // Other connections are updated by row id, with the last three arguments passed as
                // null, null and -1.
                mDBAdapter.updateConnection(conn.getRowId(),conn.getDvrServerName(),conn.getHost(),
                        conn.getHttpPort(),conn.getRtspPort(),conn.getUserId() , conn.getUserPw(),conn.getAutoLogin(),null,null,-1);
            }
            mDBAdapter.close();
        }

    }

    /**
     * Creates the decoder with constructor argument 16, applies the buffering choice and view
     * count, starts decoding and adopts the decoder's input queue as inputqueue_decoder. It must
     * run before startRTSPTask(), which hands mDecoder.getInput_queue() to the RTSP task.
     */
    private void startDecoder(){
        mDecoder = new ITXDecoder2(16);
        mDecoder.useDefaultQueue(ITX.doBuffering);
        mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
        mDecoder.startDecode();
        inputqueue_decoder = (LinkedBlockingQueue) mDecoder.getInput_queue();

    }
    /**
     * Tears the session down in dependency order: decoder, drawer loop, poll timer, HTTP queue,
     * RTSP transport and thread, connection controller, then audio. Each owned object is nulled
     * after stopping, so a second call (onBackPressed() calls onPause() before the default back
     * handling) skips what is already gone. mVideoView, mTimer and audio must still be non-null.
     */
    protected void closeActivity() {
        chkPause = 1;
        mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
        if (chkPause == 0) {

        }
        if (mDecoder != null) {
            mDecoder.stopDecode();
            mDecoder.destroyDecoderObject();
            mDecoder = null;
        }
            mVideoView.getDrawer().setRunning(false);
            // Cancelling the timer ends the live-status poll chain; a poll task that is still
            // waiting never runs.
            mTimer.cancel();
            if (mRequestQueue != null) {
                // cancelAll(this) drops requests tagged with this activity. The queue is then
                // nulled, and the listeners and retry paths check for null before adding.
                mRequestQueue.cancelAll(this);
                mRequestQueue.stop();
                mRequestQueue = null;
            }
        if (mRtspTask != null) {
            Log.e("RTSPTASKSTOP","RTSPTASKSTOP");
            // The transport is disconnected and stopped, then the task loop is stopped and its
            // thread interrupted. Both references are cleared so that startRTSPTask() builds a new
            // task on the next init().
            if(mRtspTask.getClient() != null && mRtspTask.getClient().getTransport() != null){
                mRtspTask.getClient().getTransport().disconnect();
                mRtspTask.getClient().getTransport().stopTransport(false);
            }
            mRtspTask.setRunning(false);
            mRTSPThread.interrupt();
            mRtspTask = null;
            mRTSPThread = null;
        }
        if(connCtrl!=null){
            connCtrl.pdc_finalize();
        }
        audio.stopAudio();
    }

    /**
     * Parses the live-status reply, marks its job done and schedules the next live-status request
     * HTTP_POLL_INTERVAL later. Polling therefore repeats roughly every 10 s for as long as
     * replies keep succeeding, and the first reply also tries init().
     */
    private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Map<String,String> map = NfApiStringRequest.parseString(response);
                int resultChkConn = NfApiStringRequest.checkResponse(map);
                NfApiLiveStatusRequest.procLiveStatus(map, resultChkConn);
                httpInitJobs.put(NfApiLiveStatusRequest.class.getSimpleName(), 1);
                // The timer task sleeps in 100 ms steps until init() has finished, so no poll is
                // sent before streaming starts. A null queue means the activity has closed, and
                // the chain ends. If mTimer is already cancelled, schedule throws
                // IllegalStateException and the catch below logs it.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        while(!isInit){
                            try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                        }
                        if(mRequestQueue!=null)
                            mRequestQueue.add(liveStatusRequest);
                    }
                }, HTTP_POLL_INTERVAL);
                if(!isInit)
                    init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * A failed live-status request is retried over https. A failure on the https URL is only
     * logged, which also ends the polling, because only a success schedules the next poll.
     */
    private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            retryOnSSL(error);
            logger.info("LOGGER FAIL");
        }
        private void retryOnSSL(VolleyError error) {
            // The "http:" prefix test limits this to a single switch, because the rebuilt request
            // uses the https scheme.
            if ((error instanceof NoConnectionError || error instanceof ServerError) && liveStatusRequest.getUrl().startsWith("http:")) {
                try {
                    liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
                    liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    liveStatusRequest.setTag(this);
                    if(mRequestQueue!=null)
                        mRequestQueue.add(liveStatusRequest);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Any info.js reply marks its job done, whatever its return_code. The parsed map is stored
     * through SetDVRInfoUsingInfoJs before init() is tried.
     */
    private Response.Listener<String> infoJsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String, String> map = NfApiInfoJsRequest.parseInfoJs(response);
            logger.info("{} SUCCESS {}", "InfoJs", map.get("return_code"));
            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(map);
            httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), 1);
            init();
        }
    };

    /**
     * Reads the reply as CRLF-separated key=value lines and keeps the keys containing usrid or
     * covert. It then finds which of usrid0 to usrid7 equals ITX.userName and copies the covert
     * value with the same index. For "usrid2=viewer\r\ncovert2=abc" and user viewer, it stops at
     * i=2 and stores "abc"; with no match, the previous value stays.
     */
    private Response.Listener<String> userCovertListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            String lines[] = response.split("\r\n");
            String id;

            HashMap<String,String> map = new HashMap<>();
            for (int i = 0; i < lines.length; i++) {
                // split("=") keeps only the text between the first and second '='. A line without
                // '=' yields one element and is skipped.
                String keyValue[] = lines[i].split("=");
                if(keyValue.length >1){
                    if(keyValue[0].contains("usrid")||keyValue[0].contains("covert")){
                        map.put(keyValue[0],keyValue[1]);
                    }
                }
            }
                // Only indexes 0 to 7 are checked. An absent usrid gives null, which equals()
                // treats as no match.
                for(int i=0;i<8;i++){
                    id="usrid"+i;
                    if(ITX.userName.equals(map.get(id))){
                        CovertConfigure.info_cam_for_IPX =  map.get("covert"+i);
                        Log.e("UserCovertRequser",CovertConfigure.info_cam_for_IPX);
                        break;
                    }
                }
        }
    };

    /**
     * nfAuthChecker keeps the parsed authority map. hasAuthority() reads it for the search, log
     * and setup buttons and for checkUserAuthority(int).
     */
    private Response.Listener<String> authListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            Map<String,String> map = NfApiStringRequest.parseString(response);
            logger.info("{} SUCCESS {}", "Auth", map.get("return_code"));
            nfAuthChecker.update(map);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
            init();
        }
    };
    /**
     * The parsed time-zone manager replaces the one that onResume put into ITX.mytzman.
     */
    private Response.Listener<String> tzListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String,String> map = NfApiStringRequest.parseString(response);
            logger.info("{} SUCCESS {}", "TZ", map.get("return_code"));
            ITX.mytzman = NfApiTimezoneRequest.procTimeZone(map);
            httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), 1);
            init();
        }
    };
    /**
     * On a connection or server error while still on http, sets ITX.SSL to "https" and retries
     * system-info over https. Any other error leaves this job at 0, so init() does not run in this
     * session.
     */
    private Response.ErrorListener getMacAddrErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            logger.warn("Http Error : {}", error.toString());
            if ((error instanceof NoConnectionError || error instanceof ServerError) && sysInfoRequest.getUrl().startsWith("http:")) {
                retryOnSSL();
            }
        }
         private void retryOnSSL() {
            try {
               ITX.SSL = "https";
               sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), getMacAddrListener, getMacAddrErrorListener);
               sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
               sysInfoRequest.setTag(this);
                if (mRequestQueue != null) {
                   mRequestQueue.add(sysInfoRequest);
                }
            }catch( MalformedURLException e){
                e.printStackTrace();
            }
		}
    };
    /**
     * Stores the recorder's macaddr and swver in ITX, derives PTZ support from swver through
     * enableContPTZ(), then marks the job and tries init(). startRTSPTask() later sends
     * ITX.macaddr.
     */
    private Response.Listener<String> getMacAddrListener= new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String,String> map = NfApiStringRequest.parseString(response);
             ITX.macaddr = map.get("macaddr");
             ITX.swver = map.get("swver");
             softwareVersion = ITX.swver;
            Log.e("swver",""+ITX.swver);
            enableContPTZ();
            httpInitJobs.put(NfApiSystemInfoRequest.class.getSimpleName(), 1);
            init();
        }
    };
    /**
     * Shared by the info, auth and time-zone requests. The first connection or server error while
     * infoJsRequest is still on http rebuilds and queues all three over https. Later errors see an
     * https URL and are only logged, and a failed rebuild is ignored.
     */
    protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            retryOnSSL(error);
            logger.warn("Http Error : {}", error.toString());
        }

        private void retryOnSSL(VolleyError error) {
            if ((error instanceof NoConnectionError || error instanceof ServerError) && infoJsRequest.getUrl().startsWith("http:")) {
                try {
                    infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), infoJsListener, httpLiveErrorListener, handler);
                    infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    infoJsRequest.setTag(this);
                    authRequest = new NfApiAuthRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), authListener, httpLiveErrorListener);
                    authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    authRequest.setTag(this);
                    tzRequest = new NfApiTimezoneRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), tzListener, httpLiveErrorListener);
                    tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    tzRequest.setTag(this);
                    if (mRequestQueue != null) {
                        mRequestQueue.add(infoJsRequest);
                        mRequestQueue.add(authRequest);
                        mRequestQueue.add(tzRequest);
                    }
                } catch (MalformedURLException e) {
                }
            }
        }
    };
    /**
     * Retries the user-covert request over https only on NoConnectionError, passing the failed
     * request into the new one's constructor.
     */
    private Response.ErrorListener userCovertErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                retryOnSSL(error);
            } catch (TimeoutError e) {
            }
            logger.info("LOGGER FAIL");
        }

        private void retryOnSSL(VolleyError error) throws TimeoutError {
            try {
                if (error instanceof NoConnectionError && mUserCovertRequest.getUrl().startsWith("http:")) {
                    mUserCovertRequest = new NfApiUserCovertRequest(mUserCovertRequest, Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), userCovertListener, userCovertErrorListener);
                    mUserCovertRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    mUserCovertRequest.setTag(this);
                    mRequestQueue.add(mUserCovertRequest);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles the control buttons. View-count buttons set the view count, first channel and
     * ITX.maxFrame, then push the new channel mask and replay. Search, log and setup open another
     * activity after an authority check, and disconnect goes through onBackPressed().
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.live_view_1ch) {
                ITX.current_view_cnt = 1;
                // Aligns to the first channel of its four-channel group, e.g. channel 7 →
                // (6/4)*4+1 = 5, which is then shown alone.
                ITX.current_view_channel = (ITX.current_view_channel - 1) / 4 * 4 + 1;
                ITX.maxFrame = 15;
                mRtspTask.setChMask(setChannelMask());
                try {
                    mRtspTask.play();
                } catch (ITXRTSPTask.CannotTransitStateException e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.live_view_4ch) {
                ITX.current_view_cnt = 4;
                // Same alignment as above. With four views, channel 5 gives the mask 0xF0, which
                // covers channels 5 to 8.
                ITX.current_view_channel = (ITX.current_view_channel - 1) / 4 * 4 + 1;
                ITX.maxFrame = 3;
                mRtspTask.setChMask(setChannelMask());
                try {
                    mRtspTask.play();
                } catch (ITXRTSPTask.CannotTransitStateException e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.live_view_9ch) {
                ITX.current_view_cnt = 9;
                // Nine and sixteen views always restart at channel 1.
                ITX.current_view_channel = 1;
                ITX.maxFrame = 0;
                mRtspTask.setChMask(setChannelMask());
                try {
                    mRtspTask.play();
                } catch (ITXRTSPTask.CannotTransitStateException e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.live_view_16ch) {
                ITX.current_view_cnt = 16;
                ITX.current_view_channel = 1;
                ITX.maxFrame = 0;
                mRtspTask.setChMask(setChannelMask());
                try {
                    mRtspTask.play();
                } catch (ITXRTSPTask.CannotTransitStateException e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.live_view_disconnect) {
                onBackPressed();
            } else if (v.getId() == R.id.live_view_logview) {
                if (nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
                    // The live stream is stopped before the log screen starts, and that screen
                    // gets the same Connection.
                    chkPause = 1;
                    doTearDown();
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), SearchByLogActivity.class);
                    intent.putExtra("conn", conn);
                    startActivity(intent);
                } else if (!tNoPermission.getView().isShown()) {
                    tNoPermission.show();
                }
            } else if (v.getId() == R.id.live_view_search) {
                if (nfAuthChecker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY)) {
                    chkPause = 1;
                    doTearDown();
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
                    intent.putExtra("conn", conn);
                    startActivity(intent);
                } else if (!tNoPermission.getView().isShown()) {
                    tNoPermission.show();
                }
            } else if (v.getId() == R.id.live_view_setup) {
                if (nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY)) {
                    chkPause = 1;
                    doTearDown();
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), DVRSetupActivity.class);
                    intent.putExtra("conn", conn);
                    startActivity(intent);
                } else if (!tNoPermission.getView().isShown()) {
                    tNoPermission.show();
                }
            } else if (v.getId() == R.id.title_btn_back) {
            }
        }
    };
    /**
     * Runs to completion at most once per resume. It returns early until isPrepared() sees every
     * job done, and it sets isInit at the end. If checkUserAuthority() fails, it posts
     * PERMISSION_DIALOG instead of streaming and leaves isInit false.
     */
    private void init(){
        if(isInit==false && isPrepared()){
            if (!checkUserAuthority()) {
                logger.error("Permission Error");
                Message msg = handler.obtainMessage();
                msg.what = PERMISSION_DIALOG;
                msg.arg2 = 0;
                msg.obj = null;
                handler.sendMessage(msg);
            } else{
                // Order matters here. The decoder must exist before startRTSPTask() hands its
                // input queue to the RTSP task, and the drawer is then pointed at the decoder's
                // bitmap output queue.
                startDecoder();
                mVideoView.getDrawer().setHandler(handler);

                Log.e("rtspstart","initcomplete rtspstart");
                startRTSPTask(0, conn.getHost()+":"+conn.getRtspPort() ,conn.getUserId(),conn.getUserPw(),ITX.macaddr);
                // Of these callbacks, only frameCntReceived and receiveEOF act. The first resets
                // the task's FPS, and the second posts RTSP_END_OF_FRAME so that the handler shows
                // the no-data toast.
                mRtspTask.setS1SDKHandler(new ITXRTSPTask.s1SDKhandler() {
                    @Override
                    public void sendStatusMessageHandler() {

                    }
                    @Override
                    public void responseHandler(com.dallaria.stream.rtsp.Response response) {

                    }
                    @Override
                    public void frameCntReceived(int[] frameCnt) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                        mRtspTask.setFPSDefault();
                    }

                    @Override
                    public void receiveEOF(byte eof) {
                        handler.sendEmptyMessage(RTSP_END_OF_FRAME);
                    }
                });
                mVideoView.getDrawer().setQueue(mDecoder.getOutput_queue_bmdata());
                doPlay();

                // Setting isInit releases the waiting poll task and enables swipes.
                isInit = true;
                Log.e("model",""+ITX.infoModel);
                // ITX.usableHD ends up decided by the model string. "ATM_XH" or "ANF_xh" contain H
                // after upper-casing and allow HD, while "ATM_X" does not. UTM_ and OTM_ models
                // never allow it, and any other model does.
                ITX.SDK_VERSION = Build.VERSION.SDK_INT;
                if(ITX.SDK_VERSION<Build.VERSION_CODES.HONEYCOMB){
                    ITX.usableHD = false;
                }
                if(ITX.infoModel.contains("ATM_")){
                    ITX.usableHD = false;
                    if(ITX.infoModel.toUpperCase().contains("H")){
                        ITX.usableHD = true;
                    }
                }else if(ITX.infoModel.contains("ANF_")){
                    ITX.usableHD = false;
                    if(ITX.infoModel.toUpperCase().contains("H")){
                        ITX.usableHD = true;
                    }
                }else if(ITX.infoModel.contains("UTM_")){
                    ITX.usableHD = false;
                }else if(ITX.infoModel.contains("OTM_")){
                    ITX.usableHD = false;
                }else{
                    ITX.usableHD = true;
                }
                hideHDControl();

                Log.e("init Complete","init Complete");
            }
        }else{
            logger.info("not ready to init");

        }

    }
    /**
     * Called at the end of init(), after ITX.usableHD has been set.
     */
    abstract void hideHDControl();
    /**
     * The base version only tracks zoom state: false (zoom started) sets currentModeZoom, and true
     * (default screen) clears it. An override must keep this for onFling and onKeyUp to work.
     */
    protected void setVisibleControls(boolean visible){
        currentModeZoom = !visible;
    }

    /**
     * Returns true only when every job in httpInitJobs holds 1. The first pending entry logs and
     * returns false, and an empty map returns true.
     */
    private boolean isPrepared(){
        for(Map.Entry<String, Integer> job : httpInitJobs.entrySet()){
            if(job.getValue()==1){
                if(job.getValue()==1){
                        logger.info("Job {} complete",job.getKey());
                }else{
                    logger.info("Job {} error {}",job.getKey(),job.getValue());
                        return false;
                }
            }else{
                logger.info("Job {} is not ready",job.getKey());
                return false;
            }
        }
        logger.info("Job all Completed");
        return true;
    }
    /**
     * Derives enablePTZ from softwareVersion split on dots. A first part longer than two
     * characters gives modelcode from its first two characters, and codes of 39 and up enable PTZ.
     * Lower codes enable it when the third part parses to 1, or for the listed codes when a
     * six-character third part has characters 2-3 at or above the threshold. Null or short
     * versions disable it, and changePTZVisibility() runs afterwards.
     */
    public void enableContPTZ(){

        if(softwareVersion!=null){
            String model[] = softwareVersion.split("\\.");

            if(model.length > 0){
                if (model[0].length() > 2) {
                    int modelcode = Integer.parseInt(model[0].substring(0, 2));
                    if(modelcode >= 39){
                        enablePTZ = true;
                    }else if (modelcode < 39 ){
                        enablePTZ = false;

                        // Lower codes need at least three dot-separated parts with numeric text,
                        // because model[2] is indexed and parsed directly. For "3512.0.126501",
                        // modelcode is 35, the third part is not 1 and substring(2,4) is "65" ≥
                        // 61, so PTZ is enabled. "3512.0.120501" gives "05" and stays disabled.
                        if(model[2]!=null && Integer.parseInt(model[2])==1){
                            enablePTZ = true;
                        }else if(modelcode==33||modelcode==35||modelcode==36){
                            if(model[2]!=null && model[2].length()==6 && Integer.parseInt(model[2].substring(2, 4)) >= 61 ){
                                enablePTZ = true;
                            }
                        }else if(modelcode==31||modelcode==32||modelcode==29){
                            if(model[2]!=null && model[2].length()==6 && Integer.parseInt(model[2].substring(2, 4)) >= 21 ){
                                enablePTZ = true;
                            }
                        }

                    }

                }else{
                    enablePTZ = false;

                }

            }else{
                enablePTZ = false;

            }
        }else{
            enablePTZ = false;

        }
        changePTZVisibility();
    }

    /**
     * Empty hook called after enablePTZ is recomputed; subclasses override it to show or hide PTZ
     * controls.
     */
    protected void changePTZVisibility(){

    }
    /**
     * All streaming, polling and HTTP work ends here, which is why onResume rebuilds it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * closeActivity() runs here through onPause(), before the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        this.onPause();
        super.onBackPressed();
    }

    /**
     * Routes touches. Two or more pointers outside PTZ mode drive pinch zoom on a playing single
     * view, and one pointer while the drawer mode is 2 pans. Everything else goes to
     * gestureScanner. Returns true unless the gesture detector declines the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean rtn = true;
        if(event.getAction() == event.ACTION_UP)
        {
            mVideoView.getDrawer().touchingFlag = false;
        }

        if (event.getPointerCount() > 1 && !isPtzMode)
        {
            // Pinch zoom needs a single view whose channel is marked playing in videoPlaying. In
            // multi-view the pinch is consumed and ignored.
            if(mVideoView.getDrawer().videoPlaying[ITX.current_view_channel-1] == 1 && ITX.current_view_cnt == 1) {
                Log.e("videoPlaying",""+mVideoView.getDrawer().videoPlaying[ITX.current_view_channel-1]);
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);


                float length = (float)Math.hypot(x, y);
                // pinch starts zoom mode (1)
                if(mVideoView.getDrawer().mode != 1)
                {
                    mVideoView.getDrawer().mode = 1;
                    setVisibleControls(false);
                    zoomingStartLength = length;
                    mVideoView.getDrawer().touchingFlag = true;
                    mVideoView.getDrawer().viewCenterX = (event.getX(0) + event.getX(1)) / 2;
                    mVideoView.getDrawer().viewCenterY = (event.getY(0) + event.getY(1)) / 2;
                }
                float ratio = length / zoomingStartLength;
                // ratio is the change since the previous event, amplified threefold around 1.
                // Spreading the fingers from 200 px to 220 px gives 1.1, then 1.1 + 0.2 = 1.3;
                // pinching to 180 px gives 0.9 → 0.7.
                ratio += (ratio - 1) * 2;
                mVideoView.getDrawer().ratio = ratio;

                // Storing the current distance makes the next ratio relative to this event, not to
                // the start of the pinch.
                zoomingStartLength = length;
            }

        } else
        {

            // mode 2: panning the zoomed picture
            if(mVideoView != null && mVideoView.getDrawer().mode == 2) {
                if(event.getAction() == event.ACTION_DOWN){
                    mVideoView.getDrawer().touchingFlag = true;
                    panningX = event.getX();
                    panningY = event.getY();

                }else if(event.getAction() == event.ACTION_MOVE){
                    // A move whose horizontal change from the last point is 100 px or more is not
                    // applied. The anchor is still updated, so the next small move continues from
                    // here.
                    if(Math.abs(event.getX() - panningX) < 100) {
                        mVideoView.getDrawer().panning(event.getX() - panningX, event.getY() - panningY);
                    }
                    panningX = event.getX();
                    panningY = event.getY();
                } else if(event.getAction() == event.ACTION_UP){
                    mVideoView.getDrawer().touchingFlag = false;
                }
            } else {

                rtn = gestureScanner.onTouchEvent(event);
            }
        }
        return rtn;
    }

    private int convertPxToDP(int size){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,size,getResources().getDisplayMetrics());
    }
    // SWIPE --------------------------------------------------------------------------------
    private static final int SWIPE_MIN_DISTANCE = 60;
    /**
     * Fling thresholds in raw pixels for onFling: at least 60 px of horizontal travel, at most 250
     * px of vertical drift, and more than 200 px/s horizontal speed.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Created during construction on the main thread, so it runs messages there. RTSP callbacks,
     * the reconnect thread and gestures post to it for UI work. Codes 1 and 2 hide and show the
     * progress bar, code 3 reports an error chosen by arg1, and the named constants cover dialogs,
     * zoom, reconnect and stream switching.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case PERMISSION_DIALOG:
                    showDialog(PERMISSION_DIALOG);
                    break;
                // RTSP failure. When LoginModule reports connectedDDNSFlag and the connection's
                // getIsSequrinet() is true, the handler reconnects through reconnectToP2P(). That
                // path clears connectedDDNSFlag in its ConnectController and DDNS-error branches,
                // so a later failure shows the dialog instead.
                case RTSP_DISCONNECT_DIALOG:
                    progressbar.setVisibility(View.GONE);
                    ITX.Receiver_run = false;
                    Log.e("rtsperror","rtsperror occured");

                    if(LoginModule.getInstance().connectedDDNSFlag && conn.getIsSequrinet()){
                        reconnectToP2P();
                    }else{
                        showDialog(RTSP_DISCONNECT_DIALOG);
                    }
                    break;
                case RTSP_END_OF_FRAME:
                    Toast.makeText(VideoPlayBaseActivity.this, getString(R.string.rtsp_no_data), Toast.LENGTH_LONG).show();
                    break;
                case DISCONNECT_DIALOG:
                    progressbar.setVisibility(View.GONE);
                    ITX.Receiver_run = false;
                    ITX.View_run = false;
                    showDialog(DISCONNECT_DIALOG);
                    break;
                // Ignored when I-frame-only is already on and the stream index is not 1. With
                // I-frame-only on, play1stStream(false) is called; with it off, I-frame-only is
                // turned on. Either way play() is sent afterwards.
                case PLAY_IFRAMEONLY:
                {
                    if(mRtspTask.getStreamIndex()!=1 && ITX.isIframeOnly==true){
                        break;
                    }
                    if(ITX.isIframeOnly){
                        play1stStream(false);
                    }else{
                        changeIframeOnly(true);
                    }
                    try {
                        mRtspTask.play();
                    } catch (ITXRTSPTask.CannotTransitStateException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Copies the host and ports of the newly resolved connection into conn, so later
                // requests built from conn use them, then starts or retargets the RTSP task and
                // replays. After reconnectToP2P(), mRtspTask is null, so a fresh task and thread
                // are created.
                case CONNECT_RTSP_BY_P2P:
                {
                    Connection conn_tmp = (Connection)msg.obj;
                    conn.setHost(conn_tmp.getHost());
                    conn.setRtspPort(conn_tmp.getRtspPort());
                    conn.setHttpPort(conn_tmp.getHttpPort());

                    startRTSPTask(0, conn_tmp.getHost()+":"+conn_tmp.getRtspPort() ,conn_tmp.getUserId(),conn_tmp.getUserPw(),conn.getMacAddress());

                    doPlay();
                    break;
                }
                case CHANGE_DEFAULT_SCREEN:
                    setVisibleControls(true);
                    break;
                // Maps the drawer's total zoom to the 0-30 seek bar in even steps. A total of 2.35
                // gives (int)13.5 = 13, which is odd and becomes 14; 3.95 gives 29, which becomes
                // 30; 1.05 gives 0. A negative value stays put because -1 % 2 is -1, and the ≤1
                // clamp then turns it into 0.
                case CHANGE_ZOOM_RATIO:
                    if(mVideoView != null && mVideoView.getDrawer() != null) {
                        int progress = (int) ((mVideoView.getDrawer().getTotalRatio() - 1) * 10);
                        if(progress % 2 == 1)
                            progress++;
                        if(progress >= 29){
                            progress = 30;
                        } else if(progress <= 1){
                            progress = 0;
                        }
                        zoom_seekbar.setProgress(progress);
                    }
                    break;
                case REQUEST_USER_CAMAUTH:
                {
                    if(mRequestQueue!=null)
                        mRequestQueue.add(mUserCovertRequest);
                    break;
                }
                // Resets the saved HD choice to "NOTHD", so the next onCreate sets
                // SendRequestMsg.HD to "2", then asks the user to retry and closes the screen.
                case TRY_AGAIN_AFTER_END:
                    SharedPreferences pref = context.getSharedPreferences("PrefName", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("HD", "NOTHD");
                    edit.commit();

                    Log.e("ERROR","TRY_AGAIN_AFTER_END");
                    Toast.makeText(context, "Try Again please", Toast.LENGTH_LONG).show();

                    context.finish();
                    break;

                // Code 2 shows the progress bar while a new stream starts and suppresses the
                // no-signal display. onRtspTaskFrameReceived() posts code 1 on the next frame to
                // hide it again.
                case 2:
                    progressbar.setVisibility(View.VISIBLE);
                    ITX.checkDisplayNosignal = false;

                    if(mVideoView.getDrawer() != null) {
                        mVideoView.getDrawer().progressbarIsShown = true;
                    }

                    break;
                case 1:
                    progressbar.setVisibility(View.GONE);
                    ITX.checkDisplayNosignal = true;
                    break;
                // Code 3 carries its text in obj. arg1 0 stops receiving and shows the RTSP dialog
                // unless isShowDialog is set; 1 stops receiving and pauses the task; 2 or any
                // other value only toasts the text.
                case 3:

                    if(progressbar.isShown())
                        progressbar.setVisibility(View.GONE);
                    if(msg.arg1 ==0)
                    {
                        ITX.Receiver_run = false;
                        ITX.PlaybackView_run = false;
                        dialogTitle = (String)msg.obj;
                        if(isShowDialog==false){
                            showDialog(RTSP_DISCONNECT_DIALOG);
                        }
                    }else if(msg.arg1 ==1){
                        ITX.Receiver_run = false;
                        ITX.PlaybackView_run = false;
                        dialogTitle = (String)msg.obj;
                        doPause();
                        progressbar.setVisibility(View.GONE);
                    }
                    else if(msg.arg1 ==2){
                        Toast.makeText(VideoPlayBaseActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(VideoPlayBaseActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                    }

                    break;

                default:
                    break;

            }
        }

    };


    /**
     * Finger distance at the previous pinch event, in pixels. panningX and panningY hold the last
     * pan point.
     */
    float zoomingStartLength = 1f;
    float zoomingLastLength = 1f;
    float panningX = 0;
    float panningY = 0;

    /**
     * In drawer mode 0, a double tap on a multi-view opens the tapped tile as a single view; on a
     * single view it only refreshes the view-count icons. Other drawer modes return false.
     */
    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() { // mode changing
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // The tap's y is shifted up by 25 px before the tile is computed.
            int yOffset = 25;
            int width = mVideoView.getWidth();
            int height = mVideoView.getHeight();
            float x = event.getX();
            float y = event.getY() - yOffset;

            ITX.maxFrame = 15;
            // mode 0: normal touch mode
            if (mVideoView.getDrawer().mode == 0) {
                if (ITX.current_view_cnt == 16) {
                    // The tile index is column + row*4, taken from the tap position. On an 800x480
                    // view, a tap at x=600, y=145 (120 after the offset) gives column 3, row 1 and
                    // tile 7, so from channel 1 the view opens channel 8.
                    int tile = (int) ((x / width) * 4) + (int) ((y / height) * 4) * 4;
                    ITX.current_view_channel = ITX.current_view_channel + tile;

                    ITX.current_view_cnt = 1;
                    showHideControls(true);

                    mRtspTask.setChMask(setChannelMask());
                    // In this path, audio follows the opened channel.
                    ITX.current_audio_channel = ITX.current_view_channel;
                    mRtspTask.setAudioChMask(setAudioChannelMask());
                } else if (ITX.current_view_cnt == 9) {
                    // Same rule on a 3x3 grid: column + row*3.
                    int tile = (int) ((x / width) * 3) + (int) ((y / height) * 3) * 3;
                    ITX.current_view_channel = ITX.current_view_channel + tile;
                    ITX.current_view_cnt = 1;
                    showHideControls(true);
                    mRtspTask.setChMask(setChannelMask());
                    mRtspTask.setAudioChMask(setAudioChannelMask());
                } else if (ITX.current_view_cnt == 4) {
                    int tile = (int) ((x / width) * 2) + (int) ((y / height) * 2) * 2;
                    ITX.current_view_channel = ITX.current_view_channel + tile;
                    ITX.current_view_cnt = 1;
                    showHideControls(true);

                    mRtspTask.setChMask(setChannelMask());

                } else {
                    changeIconOn(ITX.current_view_cnt);
                    return true;
                }
                // After switching to a single view, I-frame-only is turned off and the stream
                // choice follows SendRequestMsg.HD.
                changeIframeOnly(false);

                if (SendRequestMsg.HD.equals("1")) {
                    play1stStream(true);
                } else {
                    play1stStream(false);
                }
                // The play position carries over from the last drawn frame's timestamp divided by
                // 1000. Forward uses it as the start time with end 0, and backward uses start 0
                // with it as the end time.
                if(mRtspTask.isForward()) {
                    mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager
                            .getLastFrameTimeStamp() / 1000);
                    mRtspTask.setPbEndTime(0);
                } else {
                    mRtspTask.setPbStartTime(0);
                    mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager
                            .getLastFrameTimeStamp() / 1000);
                }
                try {
                    mRtspTask.play();
                } catch (ITXRTSPTask.CannotTransitStateException e) {
                    e.printStackTrace();
                }
                changeIconOn(ITX.current_view_cnt);
            } else {
                return false;
            }
            return true;
        }
    };
    protected abstract void showHideControls(boolean show);
    protected abstract void changeIconOn(int p);
    /**
     * Builds the mask of channels to request, with bit n-1 for channel n, from the static view
     * count and current channel. 16 views give 0xFFFF, 9 and 4 views shift nine or four bits to
     * the channel's group, and 1 view gives the single bit. Channel 10 in 9 views gives (9/9)*9 =
     * 9, so 0x1FF * 2^9 = 0x3FE00 (channels 10-18); channel 3 in 1 view gives 4. Any other count
     * falls back to 0xFFFF.
     */
    protected static int setChannelMask() {
        int channel_mask = 0xFFFF;
        if (ITX.current_view_cnt == 16) {
            channel_mask = 0xFFFF;
        } else if (ITX.current_view_cnt == 9) {
            channel_mask = (int) (0x01FF * Math.pow(
                    2,
                    ((ITX.current_view_channel-1) / ITX.current_view_cnt) * ITX.current_view_cnt));
        } else if (ITX.current_view_cnt == 4) {
            channel_mask = (int) (0x000F * Math.pow(
                    2,
                    ((ITX.current_view_channel-1) / ITX.current_view_cnt) * ITX.current_view_cnt));
        } else if (ITX.current_view_cnt == 1) {
            channel_mask = (int) (Math.pow(2, ITX.current_view_channel-1));
        }
        return channel_mask;
    }

    /**
     * Returns the single bit of ITX.current_audio_channel, e.g. 16 for channel 5. Channel 0 gives
     * 0.
     */
    protected int setAudioChannelMask() {
        if (ITX.current_audio_channel == 0) {
            return 0;
        } else {
            return (int) Math.pow(2, (ITX.current_audio_channel-1));
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }
    protected void setLimitFunctionForP2P(){
    }

    /**
     * In drawer mode 0, horizontal swipes page through channel groups. Before init() finishes, and
     * while zoomed, flings are ignored and true is returned.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if(!isInit)
            return true;
        if(currentModeZoom)
            return true;

        final ViewConfiguration vc = ViewConfiguration.get(this);
        if (mVideoView.getDrawer().mode == 0)
        {
            logger.debug("Delta X : {}-{}x{}-{} ({},{}x{})",e1.getX(),e2.getX(),e1.getY(),e2.getY(),SWIPE_MIN_DISTANCE,SWIPE_THRESHOLD_VELOCITY,SWIPE_MAX_OFF_PATH);
            // A fling that drifts more than 250 px vertically returns false. Every other fling
            // reaches the replay code below, even when neither direction met the distance and
            // speed thresholds.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
            {
                return false;
            } else
            {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                { // left
                    // A left swipe advances by one page of views and wraps to 1 once past
                    // ITX.infoDVRChannel. With 16 channels in 4 views, channel 13 goes to 17 and
                    // wraps to 1.
                    ITX.current_view_channel += ITX.current_view_cnt;
                    if (ITX.current_view_channel > ITX.infoDVRChannel)
                    {
                        ITX.current_view_channel = 1;
                    }
                    Log.e("touchtest","leftSwipe");

                    if (!progressbar.isShown())
                    {
                        Message msg1 = handler.obtainMessage();
                        msg1.what = 2;
                        msg1.arg2 = 0;
                        msg1.obj = null;
                        handler.sendMessage(msg1);
                    }

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                { // right
                    // A right swipe goes back one page, and below 1 it wraps to the last page: 16
                    // channels in 4 views gives 1 - 4 = -3 → 16 - 4 + 1 = 13. In 9 views the
                    // target is fixed at 10, because 16 - 9 + 1 = 8 would fall inside the first
                    // nine-channel group.
                    ITX.current_view_channel -= ITX.current_view_cnt;
                    if (ITX.current_view_channel <= 0)
                    {
                        ITX.current_view_channel = ITX.infoDVRChannel
                                - ITX.current_view_cnt + 1;
                        if(ITX.current_view_cnt == 9){
                            ITX.current_view_channel = 10;
                        }

                    }
                    Log.e("touchtest","rightSwipe");
                    if (!progressbar.isShown())
                    {
                        Message msg1 = handler.obtainMessage();
                        msg1.what = 2;
                        msg1.arg2 = 0;
                        msg1.obj = null;
                        handler.sendMessage(msg1);
                    }
                }

                // Code 2 is posted again unconditionally, so the progress bar stays up until
                // onRtspTaskFrameReceived() hides it.
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.arg2 = 0;
                msg.obj = null;
                handler.sendMessage(msg);
                mRtspTask.setChMask(setChannelMask());

                // In playback, forward sets the last frame's timestamp/1000 as the start and
                // replays. Backward reissues playback to that timestamp at ITX.speed, then clears
                // queued data and tells the decoder to skip a frame.
                try {
                    // play_mode 2: playback
                    if(ITX.play_mode == 2) {
                        if(mRtspTask.isForward()) {
                            mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager
                                            .getLastFrameTimeStamp() / 1000
                            );
                            Log.e("dropFrameLastTimestamp", ""+mVideoView.getDrawer().mSyncManager
                                    .getLastFrameTimeStamp() / 1000);
                            mRtspTask.play();
                        } else {
                            mRtspTask.playback(0,(int)(mVideoView.getDrawer().mSyncManager
                                    .getLastFrameTimeStamp() / 1000), 0, ITX.speed);
                            clearQueueAfterStream();
                            mDecoder.setSkipFrame();

                        }
                    } else {
                        mRtspTask.play();
                    }
                } catch (ITXRTSPTask.CannotTransitStateException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        return false;
    }

    /**
     * A single tap toggles the control panel, except while the progress bar is shown. It returns
     * false, so the tap is not reported as consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!progressbar.isShown()) {
            showControlPanel = !showControlPanel;
            showHideControls(showControlPanel);

        }
        return false;
    }

    protected boolean checkUserAuthority(int what){
        return nfAuthChecker.hasAuthority(what);
    }

    protected abstract void initControlItems();

    /**
     * The subclass decides whether streaming may start; init() shows PERMISSION_DIALOG when this
     * returns false.
     */
    protected abstract boolean checkUserAuthority();

    protected abstract void setLayout();

    /**
     * Empty hook that subclasses override to pick the stream; the argument is true when
     * SendRequestMsg.HD is "1". doPlay(), onDoubleTap() and the PLAY_IFRAMEONLY message call it.
     */
    protected void play1stStream(boolean isMainResolution) {
    }

    /**
     * Prepares a play of the current channels. It checks the ITX.actVloss flags of the shown
     * channels, resets the RTSP auth flag and sequence counter, sets the channel mask and then
     * calls play1stStream().
     */
    public void doPlay() {
        int nSelectChannel = ITX.current_view_channel - 1;

        logger.debug("[Debug] doPlay...................");

        // Single view with the channel's actVloss entry at "1": the first call puts one blank
        // 800x480 bitmap into the decoder's output queue, which the drawer reads. Later calls tear
        // the stream down and post code 1 without playing, and the live and playback branches
        // share isFirstFrame.
        if (ITX.current_view_cnt == 1) {

            // play_mode 1: live
            if (ITX.play_mode == 1
                    && ITX.actVloss[nSelectChannel].equals("1")) {
                if(isFirstFrame == false) {
                    doTearDown();

                    Message msg1 = handler.obtainMessage();
                    msg1.what = 1;
                    msg1.arg2 = 0;
                    msg1.obj = null;
                    handler.sendMessage(msg1);
                    return;
                } else {
                    isFirstFrame = false;
                    BitmapData bmdata = new BitmapData(800, 480, 16);
                    ITXCodecHeader header = new ITXCodecHeader();
                    bmdata.setItxHeader(header);
                    try {
                        mDecoder.getOutput_queue_bmdata().put(bmdata);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            // play_mode 2: playback
            if (ITX.play_mode == 2
                    && ITX.actVloss[nSelectChannel].equals("1")) {
                if(isFirstFrame == false) {
                    doTearDown();

                    Message msg1 = handler.obtainMessage();
                    msg1.what = 1;
                    msg1.arg2 = 0;
                    msg1.obj = null;
                    handler.sendMessage(msg1);
                    return;
                } else {

                    isFirstFrame = false;
                    BitmapData bmdata = new BitmapData(800, 480, 16);
                    ITXCodecHeader header = new ITXCodecHeader();
                    bmdata.setItxHeader(header);
                    try {
                        mDecoder.getOutput_queue_bmdata().put(bmdata);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else
        {
            // Multi-view counts the shown channels within ITX.infoDVRChannel whose actVloss entry
            // is "0". In live mode, a group with none tears the stream down and returns; e.g.
            // channels 13-16 of 16, all "1", give 0.
            int SignalCount = 0;
            for (int i = 0; i < ITX.current_view_cnt; ++i) {
                if (i + nSelectChannel < ITX.infoDVRChannel) {
                    if (ITX.actVloss[i + nSelectChannel].equals("0")) {
                        ++SignalCount;
                    }
                }
            }
            if (ITX.play_mode == 1 && SignalCount == 0) {
                doTearDown();
                return;
            }
        }
        // Resets the shared RTSP auth flag and sequence counter before the next request.
        ITX.isRtspAuth = false;
        ITX.RTSPSeqNb = 10;

        logger.debug("receiver.state = " + mRtspTask.getCurrentState());
        Log.e("setChannelMask",""+setChannelMask());
        mRtspTask.setChMask(setChannelMask());
        if (SendRequestMsg.HD.equals("1")) {
            play1stStream(true);
        } else {
            play1stStream(false);
        }
    }

    /**
     * Stops the RTSP task if one exists. A state that cannot move to stopped is only logged.
     */
    public void doTearDown() {
        try {
            if(mRtspTask!=null){
                mRtspTask.stop();
            }
        } catch (ITXRTSPTask.CannotTransitStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the progress bar, sets ITX.command to "PAUSE" and pauses the task; mRtspTask must be
     * non-null.
     */
    public void doPause() {
        progressbar.setVisibility(View.VISIBLE);
        ITX.command = "PAUSE";

        try {
            mRtspTask.pause();
        } catch (ITXRTSPTask.CannotTransitStateException e) {
            e.printStackTrace();
        }
    }



    /**
     * Maps showDialog() ids to fixed alert texts, and id 3 also sets isShowDialog. Unknown ids
     * return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PERMISSION_DIALOG:
                dialog = displayAlertDialog(this, "No permission",
                        "User authority setting has been changed by administrator.");
                break;
            case DISCONNECT_DIALOG:
                dialog = displayAlertDialog(this, "HTTP Connection lost",
                        "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;
            case RTSP_DISCONNECT_DIALOG:
                dialog = displayAlertDialog(this, "RTSP Connection lost",
                        "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;
            case 3:
                isShowDialog = true;
                dialog = displayAlertDialog(this, "HTTP Connection lost",
                        "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;
        }
        return dialog;
    }

    /**
     * Builds a non-cancelable alert whose only button stops the shared receive and view flags and
     * finishes the activity, so each of these dialogs ends the screen.
     */
    public Dialog displayAlertDialog(Context context, String title,
                                            String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                ITX.Receiver_run = false;
                ITX.View_run = false;
                finish();
            }

        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Drops the current RTSP task and thread, which needs the task's client and transport to
     * exist, and shows progress. A new thread then re-reads DDNS data over HTTP (input mode "a"
     * and ddnsModified still false) or asks ConnectController for a connection. Success ends in
     * CONNECT_RTSP_BY_P2P, and a null connection posts RTSP_DISCONNECT_DIALOG.
     */
    public void reconnectToP2P(){

        if(mRtspTask!=null){
            Log.e("RTSPTASKSTOP","RTSPTASKSTOP");
            mRtspTask.getClient().getTransport().disconnect();
            mRtspTask.getClient().getTransport().stopTransport(false);
            mRtspTask.setRunning(false);
            mRTSPThread.interrupt();
            mRtspTask = null;
            mRTSPThread = null;
        }
        if (!progressbar.isShown())
        {
            Message msg1 = handler.obtainMessage();
            msg1.what = 2;
            msg1.arg2 = 0;
            msg1.obj = null;
            handler.sendMessage(msg1);
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The progress dialog is created on the UI thread. onRtspTaskFrameReceived() or
                // getDDNSListener dismisses it.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        prg = new ProgressDialog(context);
                        prg = prg.show(context, "Please wait", getString(R.string.reconnect_live), false);
                    }
                });
                if(conn.getInputMode().equals("a") && ddnsModified==false){
                    getDDNSInfo();
                }else{
                    // Runs on the worker thread, and the result reaches the UI only through
                    // handler messages.
                    connCtrl = ConnectController.getInstance(context);
                    Connection conn_tmp = connCtrl.setConnectionForSecurynet(conn.getRowId(), conn.getMacAddress(),
                            conn.getDvrServerName(),conn.getUserId(),conn.getUserPw(),conn.getAutoLogin(),conn.getSequrinetCamIdx(),conn.getInputMode(),1);
                    if(conn_tmp==null){
                        handler.sendEmptyMessage(RTSP_DISCONNECT_DIALOG);
                    }else{
                        Message msg = Message.obtain();
                        msg.what = CONNECT_RTSP_BY_P2P;
                        msg.obj = conn_tmp;
                        handler.sendMessage(msg);

                        LoginModule.getInstance().connectState = 1005;
                        LoginModule.getInstance().connectedDDNSFlag = false;

                        ITX.usableHD=true;
                    }
                }
            }
        });

        thread.start();
    }
    /**
     * Posts a system-info request whose listeners read the DDNS ports instead of the MAC address;
     * mRequestQueue must be non-null.
     */
    protected void getDDNSInfo(){
        try {
            sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.POST, "http", conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), getDDNSListener, getDDNSErrorListener);
            sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            sysInfoRequest.setTag(this);
            mRequestQueue.add(sysInfoRequest);

        }catch(MalformedURLException e){
            e.printStackTrace();
        }
    }

    /**
     * Takes netclntport as the new RTSP port; a missing or non-numeric value makes parseInt throw.
     * It then reconnects with conn itself, publishes the updated connection through editDVRinfo(),
     * and sets ddnsModified so the next reconnect uses ConnectController.
     */
    private Response.Listener<String> getDDNSListener= new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String,String> map = NfApiStringRequest.parseString(response);
            String ddnsdomain = map.get("ddnsdomain");
            String netclntport = map.get("netclntport");
            String webservport = map.get("webservport");
            Log.e("GetDDNS", "rtspport" + netclntport);
            Log.e("GetDDNS",""+conn.getSequrinetCamIdx());

            conn.setRtspPort(Integer.parseInt(netclntport));

            Message msg = Message.obtain();
            msg.what = CONNECT_RTSP_BY_P2P;
            msg.obj = conn;
            handler.sendMessage(msg);

            editDVRinfo(conn);

            ddnsModified = true;
            if(prg!=null && prg.isShowing())
                prg.dismiss();
        }
    };

    /**
     * A NoConnectionError on http retries over https. Any other error, or a failure on https,
     * reconnects with the unchanged conn and clears connectedDDNSFlag.
     */
    private Response.ErrorListener getDDNSErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            logger.warn("Http Error : {}", error.toString());
            if (error instanceof NoConnectionError && sysInfoRequest.getUrl().startsWith("http:"))
                retryOnSSL();
            else{
                Message msg = Message.obtain();
                msg.what= CONNECT_RTSP_BY_P2P;
                msg.obj = conn;
                handler.sendMessage(msg);

                LoginModule.getInstance().connectState = 1005;
                LoginModule.getInstance().connectedDDNSFlag = false;
            }

        }

        private void retryOnSSL() {
            try {
                ITX.SSL = "https";
                sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), getDDNSListener, getDDNSErrorListener);
                sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                sysInfoRequest.setTag(this);

                if (mRequestQueue != null) {
                    mRequestQueue.add(sysInfoRequest);
                }
            }catch( MalformedURLException e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps ITX.isIframeOnly and the RTSP task's I-frame setting in step; both branches store the
     * same value.
     */
    public void changeIframeOnly(boolean iFrameOnly){
        if(iFrameOnly == true) {
            Log.e("iframeonly", "Play IframeOnly ........!");
            ITX.isIframeOnly = iFrameOnly;
        } else {
            Log.e("iframeonly", "Play fullFrame........!");
            ITX.isIframeOnly = iFrameOnly;
        }

        mRtspTask.setIFrameOnly(iFrameOnly);
    }
    /**
     * Switches between the buffered queue (the decoder's own after startDecoder()) and the
     * one-slot queue. Both the RTSP output and the decoder input are pointed at the same cleared
     * queue, and buffered mode also resets the sync manager's first frame. The drawer timer and
     * the decoder are then interrupted, and nothing happens before startDecoder().
     */
    public void doBuffering(boolean b) {
        if(mDecoder!=null) {

            mDecoder.setQueueSizeToStart(b);
            ITX.doBuffering = b;
            if(b) {
                inputqueue_decoder.clear();
                mRtspTask.setOutputQueue(inputqueue_decoder);
                mDecoder.setInput_queue(inputqueue_decoder);
                mVideoView.getDrawer().setQueue(mDecoder.getOutput_queue_bmdata());
                mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
            } else {
                inputqueue_decoder_nobuffer.clear();
                mRtspTask.setOutputQueue(inputqueue_decoder_nobuffer);
                mDecoder.setInput_queue(inputqueue_decoder_nobuffer);
                mVideoView.getDrawer().setQueue(mDecoder.getOutput_queue_bmdata());
            }
            mVideoView.getDrawer().timer.interrupt();
            mDecoder.interruptDecoder();
            Toast.makeText(context, "DoBuffering", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While zoomed, Back leaves zoom and restores the default screen instead of closing the
     * activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean rtn = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && currentModeZoom) {
            setVisibleControls(true);
            mVideoView.getDrawer().setDefaultScreen();
        } else {
            rtn = super.onKeyUp(keyCode, event);
        }
        return rtn;
    }

    /**
     * A long press on Back while the control panel is shown toggles the FPS and resolution
     * overlay.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean rtn = true;
        if (showControlPanel && keyCode == KeyEvent.KEYCODE_BACK) {
            toggleInfoDraw = !toggleInfoDraw;
            mVideoView.getDrawer().setbFpsDraw(toggleInfoDraw);
            mVideoView.getDrawer().setbResolutionDraw(toggleInfoDraw);
        } else {
            rtn = super.onKeyLongPress(keyCode, event);
        }
        return rtn;
    }

    /**
     * Creates the RTSP task only when none exists, wiring it to the decoder's input queue and the
     * audio queue with this activity as its listener. Connection info is applied on every call,
     * and a daemon thread is started when there is none or the task is not running.
     */
    private void startRTSPTask(int opt, String url,String userId,String password,String macAddress) {
        if(mRtspTask==null) {
            url="rtsp://"+url;
            mRtspTask = new ITXRTSPTask(url, userId, password, opt, macAddress,mDecoder.getInput_queue(),audio.getAudioQueue());
            mRtspTask.setTaskListener(this);
            // After closeActivity() or reconnectToP2P() clears mRtspTask, the sync source falls
            // back to forward at speed 0.
            mVideoView.getDrawer().mSyncManager.setSyncSource(new SyncManager.SyncSource() {
                @Override
                public boolean isForward() {
                    return mRtspTask != null ? mRtspTask.isForward() : true;
                }
                @Override
                public int getSpeed() {
                    return mRtspTask != null ? mRtspTask.getSpeed() : 0;
                }
            });
        }
        try {
            mRtspTask.setConnInfo(url, userId, password, macAddress, opt);
        }catch(URISyntaxException e){
            e.printStackTrace();
        }
        if(mRTSPThread == null || mRtspTask.isRunning() == false) {
            mRTSPThread = new Thread(mRtspTask,"RTSPTASK");
            mRTSPThread.setDaemon(true);
            mRTSPThread.start();
        }
    }

    @Override
    public void onRtspTaskCallback(Object obj) {

    }

    /**
     * Status responses are passed to the onRtspTaskCallback() hook, which is empty here.
     */
    @Override
    public void onRtspTaskResponse(int rtspStatusCode, Object obj) {
        onRtspTaskCallback(obj);
    }

    /**
     * The first frame after a switch hides the progress bar through code 1 and closes the
     * reconnect dialog.
     */
    @Override
    public void onRtspTaskFrameReceived(int size, Object obj) {
        if(progressbar.isShown()){
            Message msg1 = handler.obtainMessage();
            msg1.what = 1;
            msg1.arg2 = 0;
            msg1.obj = null;
            handler.sendMessage(msg1);
        }
        if(prg!=null && prg.isShowing())
            prg.dismiss();
    }


    /**
     * Any RTSP task exception becomes RTSP_DISCONNECT_DIALOG, which can lead to reconnectToP2P().
     */
    @Override
    public void onRtspTaskException(Exception e, Object o) {
        Message msg = handler.obtainMessage();
        msg.what = RTSP_DISCONNECT_DIALOG;
        msg.arg2 = 0;
        msg.obj = null;
        handler.sendMessage(msg);
    }

    /**
     * Sends the connection's name, MAC, host, ports and camera index as JSON, with camInfoIdx
     * fixed at 1, in a PUT to /service/ucg/info carrying the saved X-AUTH-TOKEN. It uses its own
     * request queue, then writes the same values and the saved SequriID to the local database.
     */
    private void editDVRinfo(Connection con){
        SharedPreferences pref = context.getSharedPreferences("PrefName", MODE_PRIVATE); //AuthToken
        final String authToken = pref.getString("X-AUTH-TOKEN", "");
        JSONObject jParam = new JSONObject();

        try {
            jParam.put("camName", con.getDvrServerName());
            jParam.put("camMacAddress", con.getMacAddress());
            jParam.put("camInfoIdx", 1);
            jParam.put("url", con.getHost());
            jParam.put("camIdx", con.getSequrinetCamIdx());

            jParam.put("httpPort", con.getHttpPort());
            jParam.put("rtspPort", con.getRtspPort());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        IpexApiRequest request = new IpexApiRequest(Request.Method.PUT, "/service/ucg/info", jParam, update_deviceListener, update_deviceErrorListener);
        Map<String,String> map;
        try {
            map = request.getHeaders();
            map.put("X-AUTH-TOKEN", authToken);
            request.setHeaders(map);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        HttpStack httpstack = new NfOkHttpStack();
        RequestQueue requestQueue = MyVolley.newRequestQueue(this.context, httpstack);
        requestQueue.add(request);

        final String sequriId = pref.getString("SequriID", "");
        DBAdapter mDBAdapter = DBAdapter.getInstance(this.context);
        mDBAdapter.open();
        mDBAdapter.updateConnection_SequrinetIdx(con.getDvrServerName(),con.getHost(),con.getHttpPort(),
                con.getRtspPort(),con.getUserId() ,con.getUserPw(),con.getAutoLogin(),con.getMacAddress(),sequriId,
                con.getSequrinetCamIdx());
        mDBAdapter.close();
    }
    /**
     * Code 200 needs nothing. Code 401 logs in again through SequrinetLoginModule and then repeats
     * editDVRinfo with the activity's conn, and a failed login shows a logout notice. A reply
     * without a code keeps 0 and is ignored.
     */
    private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            int code=0;
            try {
                code = response.getInt("code");
            }catch(Exception e){

            }

            if(code==200){

            }else if(code==401){
                SequrinetLoginModule module = new SequrinetLoginModule(context,new SequrinetLoginModule.AfterLogin(){

                    @Override
                    public void funcAfterLogin() {

                        editDVRinfo(conn);
                    }

                    @Override
                    public void failToLogin() {
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(getString(R.string.logout))
                                .setMessage(getString(R.string.logoutnetworkerror))
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {

                                            }
                                        })
                                .create()
                                .show();

                    }

                });
                module.sequrinetLogin();
            }

        }
    };
    /**
     * Errors from the device update are ignored.
     */
    private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

}
