/*
 * Signs a user in to a recorder device and reports the outcome to a caller's Handler. The caller
 * first hands over an Activity and Handler with setActivity_before_doConnect, then calls
 * doConnect, which either asks for credentials or picks a route: a direct HTTP live-status check,
 * a relay lookup followed by parallel DDNS and P2P attempts, or a DDNS attempt followed by a
 * MAC-address query. Volley listeners move the shared fields (conn, ddnsconn, p2pconn, p2pflag,
 * retryCount, ITX.SSL) between attempts. Each path ends in returnOK, return_NOK or returnError,
 * which post CONNECT_SUCCESS or CONNECT_FAIL to the caller's Handler.
 */
package com.galdevo.dvrviewer.activities.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.nomad.pdc.Pdc;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.LoginInputDialog;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one sign-in at a time: the fields below are overwritten by each doConnect, so
 * two overlapping sign-ins share them.
 */
public class LoginModule   {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	// --------------------------------------------------------
	// Get instance of Singleton
	// --------------------------------------------------------
	private static LoginModule instance = null;
	/**
	 * Lazily creates the shared instance on first call; later calls return that same object.
	 */
	public static LoginModule getInstance() {
		if (instance == null) {
			instance = new LoginModule();
		}
		return instance;
	}

	// --------------------------------------------------------
	// Constructor of Singleton
	// --------------------------------------------------------
	public LoginModule() {
		super();
	}

	private RequestQueue mRequestQueue;
	private RequestManager mRequestManager;
	/**
	 * Progress flags per step: 0 means pending, 1 succeeded, -1 failed. returnOK reports success
	 * only when "http_login" is 1, and return_NOK reports failure only when it is -1.
	 */
	private Map<String, Integer> http_goal = new HashMap<String, Integer>();
	/**
	 * Static, so the auto-login choice from the credentials dialog outlives the instance and is
	 * applied to conn when the live-status check succeeds.
	 */
	private static boolean AUTO_LOGIN_FLAG = false;

	Context activity;
	private Handler mHandler = null;	// Handler of Main Activity
	public Connection conn;
	Connection conn_input;
	private long rowId;

	// CONNECT STATEs to TELL TO MAIN THREAD..
	public int connectState = NOCONNECT;
	/**
	 * What codes posted to the caller's Handler in msg.what, together with the values held in
	 * connectState.
	 */
	public static final int NOCONNECT = 1000;
	public static final int CONNECT_SUCCESS = 1001;
	public static final int CONNECT_FAIL = 1002;
	public static final int ERR_IPADDR = 1003;
	public static final int ERR_HTTPPORT = 1004;
	public static final int ERR_RTSPPORT = 1005;
	public static final int ERR_AUTH = 1006;
	public static final int CLOSE_ACTIVITY = 1005;

	// Progress Dialog
	private static final int CONNECTING_PROGRESS_DIALOG = 0;
	/**
	 * Selectors passed to showDialog.
	 */
	private static final int LOG_IN_DIALOG = 1;
	private static final int P2P_PROGRESS_DIALOG = 2;
	ProgressDialog progressDialog;

	//
	///////////////////////////////////////////////
	//
	// 	1. doConnect that called from outside is the first called however, There are two cases ( 1) HTTP API  , 2) P2P )
	//
	///////////////////////////////////////////////
	//
	public void setActivity_before_doConnect (Activity activity, Handler handler) {
		// Must be called before doConnect: every dialog, toast and request queue uses this
		// context, and every result goes to this handler.
		this.activity = activity;
		this.mHandler = handler;
		
		
	}


	/**
	 * Entry point. Resets per-attempt state, then shows the credentials dialog when credentials
	 * are missing or auto-login is off; otherwise it picks a route from the Sequrinet flag, MAC
	 * address and contract number.
	 */
	public void doConnect(final Connection conn) {


		this.conn = conn;
		this.conn_input = conn;
		this.rowId = conn.getRowId();
		// Cancel token: for example Math.random() giving 0.4217 yields 4217, stored as "4217"
		// under this row id. connectURLbyP2P compares the token before and after its blocking
		// relay call and goes on only if it is still there and unchanged.
		int rand = (int)(Math.random() * 10000);
		cancel_connect_info.put(conn.getRowId(), Integer.toString(rand));
		// Sets "http_login" back to 0, so neither returnOK nor return_NOK reports an outcome until
		// a listener records one.
		initVars(conn);
		// Every attempt starts on plain HTTP; the error listeners switch to "https" for their
		// retries.
		ITX.SSL = "http";
		// Resets the NoConnectionError retry budget used by liveStatusErrorListener.
		retryCount = 0;



		// An empty ID or password, or auto-login turned off, sends the user to the credentials
		// dialog, whose callback calls doConnect again with auto-login forced to 1.
		if (conn == null || conn.getUserId() == null || conn.getUserId().equals("") ||
				conn.getUserPw() == null || conn.getUserPw().equals("") || conn.getAutoLogin() == 0)
		{
			// 1. User has to type in ID and Password.
			showDialog(LOG_IN_DIALOG);
		} else{
			// 2. CASES TO TYR CONNECTION

			// CONDITION FOR HTTP API
			if (conn.isValid() && conn.getIsSequrinet() == false) {

				// Plain HTTP route for a valid connection that is not Sequrinet.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						((Activity) activity).runOnUiThread(new Runnable() {
							public void run() {
								if(progressDialog == null || !progressDialog.isShowing())
								{
									showDialog(CONNECTING_PROGRESS_DIALOG);
								}
							}
						});
						connect(conn);
					}
				});
				// run() executes the body on the calling thread, so the live-status request is
				// queued before doConnect returns; the progress dialog is posted to the UI thread.
				thread.run();
			}
			else if(!conn.getMacAddress().equals("")&& conn.getIsSequrinet() == true && !conn.getContractNo().equals("null"))
			{
				// Relay route: Sequrinet with a MAC address and a contract number other than the
				// string "null".
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						((Activity) activity).runOnUiThread(new Runnable() {
							public void run() {
								if(progressDialog == null || !progressDialog.isShowing())
								{
									showDialog(CONNECTING_PROGRESS_DIALOG);
								}
							}
						});
						// Resolves the device through ConnectController; a null result ends the
						// attempt with a toast and return_NOK.
						Connection connection = getInfoByRelay(conn);
						if (connection != null)
							LoginModule.this.conn = connection;
						else {
							((Activity) activity).runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
								}
							});
							return_NOK();
							return;	// no way to the device: no DDNS query nor P2P/DDNS tries with the stale connection
						}
						
						// Both attempts start from the relay-resolved connection;
						// liveStatusErrorListener later tells them apart by object identity.
						p2pconn = LoginModule.this.conn;
						ddnsconn = LoginModule.this.conn;
						// A Thread can be started only once, so new p2p and ddns threads are built
						// for each attempt; getDDNSListener starts them.
						p2p = new Thread(new Runnable() { //p2p
							@Override
							public void run() {
								connectURLbyP2P(p2pconn);
							}
						});

						ddns = new Thread(new Runnable() { //ddns
							@Override
							public void run() {
								connectURLbyDDNS(ddnsconn);
							}
						});

						// Queues the system-info request; its listener fills in ddnsconn and
						// starts the threads built above.
						getDDNSInfo();
					}
				});

				// start() runs the relay lookup off the caller's thread, because getInfoByRelay
				// blocks.
				thread.start();
			}
			else if(!conn.getMacAddress().equals("")&& conn.getIsSequrinet() == true && conn.getContractNo().equals("null"))
			{
				// Sequrinet with a MAC address but the contract number "null": a direct HTTP
				// live-status check, as in the first route.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						((Activity) activity).runOnUiThread(new Runnable() {
							public void run() {
								if(progressDialog == null || !progressDialog.isShowing())
								{
									showDialog(CONNECTING_PROGRESS_DIALOG);
								}
							}
						});

						connect(conn);
					}
				});
				thread.run();
			}
			else if ( conn.getMacAddress().equals("") && conn.getIsSequrinet() == true)
			{
				// Sequrinet without a MAC address: try DDNS, then ask the device for its MAC.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						((Activity) activity).runOnUiThread(new Runnable() {
							public void run() {
								if(progressDialog == null || !progressDialog.isShowing())
								{
									showDialog(CONNECTING_PROGRESS_DIALOG);
								}
							}
						});

						// Uses conn_input, the connection as passed in, which connectURLbyDDNS
						// stores as ddnsconn.
						connectURLbyDDNS(conn_input);
						// Queues the system-info query whose setMacListener writes the MAC into
						// ddnsconn and posts it to the caller.
						setMacAddress();
					}
				});
				thread.start();
			} else {
					// No route matched: report the failure and close the progress dialog through
					// return_NOK.
					Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
	
					// Close the connecting dialog
					return_NOK();
			}
		}
	}
	
	private void initVars(Connection conn){
		 this.http_goal.put("http_login", 0);
		 this.http_goal.put("http_auth", 0);
	 }
	
	
	//
	///////////////////////////////////////////////
	//
	// 	2. HTTP connect 
	//
	///////////////////////////////////////////////
	//
	private void connect(Connection conn) {
		// Sets up RequestManager with an OkHttp-based stack and keeps its queue, which the error
		// listeners reuse for their retries.
		RequestManager.init(activity);
		HttpStack httpstack = new NfOkHttpStack();

		RequestManager.getInstance().setHttpStack(httpstack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
		try {
			this.conn = conn;
			NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, ITX.SSL, conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);


			liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			// The "login" tag lets return_NOK and the failure paths drop this request with
			// cancelAll("login").
			liveStatusRequest.setTag("login");
			mRequestQueue.add(liveStatusRequest);

			Log.e("connect", "connect to"+conn.getHost());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Number of https retries spent after NoConnectionError; liveStatusErrorListener allows four
	 * before falling back.
	 */
	private int retryCount = 0;
	public Connection p2pconn;
	/**
	 * Same live-status check as connect, but used for the P2P connection, and its request is
	 * tagged with this object instead of "login".
	 */
	private void p2pconnect(final Connection conn) {
		RequestManager.init(activity);
		HttpStack httpstack = new NfOkHttpStack();

		RequestManager.getInstance().setHttpStack(httpstack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
		try {
			this.conn = conn;
			NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, ITX.SSL, conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
			liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			// Because the tag is this module rather than "login", cancelAll("login") does not drop
			// this request.
			liveStatusRequest.setTag(this);
			mRequestQueue.add(liveStatusRequest);

			Log.e("connect", "connect to"+conn.getHost());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}



	}


	/**
	 * Maps an already computed check result to a success or failure report. The listeners below do
	 * the same mapping inline.
	 */
	private void connect(Connection conn, int resultChkConn){
		logger.debug("Try connect");
		switch (resultChkConn) {
			case NfApiStringRequest.SUCCESS_TO_CONNECT:
				// A non-positive RTSP port gets a fresh Connection built from the same values,
				// carrying this module's rowId.
				if(conn.getRtspPort() <= 0) {
					conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getIsSequrinet(),conn.getMacAddress(),conn.getSequrinetCamIdx(),conn.getInputMode());
				}

				returnOK();
				logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. " + 	"conn.getRtspPort() : " + conn.getRtspPort());
				break;
			case NfApiStringRequest.DEVICE_RESOURCE_FULL:
				Toast.makeText(activity, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
				return_NOK();
				break;
			case NfApiStringRequest.DEVICE_INTERNAL_ERR:
				Toast.makeText(activity, "Fail to Connect.\nDevice Internal Error."	, Toast.LENGTH_SHORT).show();
				return_NOK();
				break;
			case NfApiStringRequest.REQ_PARAMETER_ERR:
				Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
				return_NOK();
				break;
			case NfApiStringRequest.AUTHENTICATION_ERR:
				Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Authentication Error.",	Toast.LENGTH_SHORT).show();
				return_NOK();
				break;
			case NfApiStringRequest.FAIL_TO_CONNECT:
				Toast.makeText(activity, "Fail to Connect.\n" +  NfApiStringRequest.getResponseMessage(resultChkConn) , Toast.LENGTH_SHORT).show();
				return_NOK();
				break;
		}
	}

	//
	///////////////////////////////////////////////
	//
	// 	Listener CASES
	//
	///////////////////////////////////////////////
	//

	private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {

			Log.e("livestatus", "success");

			// Parses the device reply into key/value pairs and turns them into one of the
			// NfApiStringRequest result codes.
			Map<String, String> map = NfApiStringRequest.parseString(response);
			int resultChkConn = NfApiStringRequest.checkResponse(map);
			Log.e("resultchk", ""+ resultChkConn);

			// Passes the parsed status to the library before the result is acted on.
			NfApiLiveStatusRequest.procLiveStatus(map , resultChkConn);

			switch (resultChkConn) {
				case NfApiStringRequest.SUCCESS_TO_CONNECT:
					// Clears the P2P marker so a later error is not treated as a failed DDNS or
					// P2P attempt.
					p2pflag = 0;
					if (conn.getRtspPort() <= 0) {
						conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(),
								conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(),
								conn.getUserPw(), conn.getAutoLogin(), conn.getIsSequrinet(),conn.getMacAddress(),conn.getSequrinetCamIdx(),conn.getInputMode());
					}

					// Must be set before returnOK, which sends CONNECT_SUCCESS only when
					// "http_login" is 1.
					http_goal.put("http_login", 1);

					// ITX.swver is split on dots and its fourth field is used; it must therefore
					// have at least four fields when it is set.
					String swver = "";
					if(ITX.swver != null)
					{
						String[] swver_ = ITX.swver.split("\\.");
						 swver = swver_[3];
					}

					// For a Sequrinet device whose fourth version field is "58", success is
					// reported on the P2P connection, and the DDNS flag is cleared.
					if(conn.getIsSequrinet() == true && swver.equals("58") == true)
					{
						connectedDDNSFlag = false;
						conn = p2pconn;
					}

					// Replaces the auto-login value that the credentials dialog forced to 1 with
					// the user's actual choice.
					if (AUTO_LOGIN_FLAG == true)
						conn.setAutoLogin(1);
					else
						conn.setAutoLogin(0);

					returnOK();
					logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. " + 	"conn.getRtspPort() : " + conn.getRtspPort());
					break;
				case NfApiStringRequest.DEVICE_RESOURCE_FULL:
					Toast.makeText(activity, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
					return_NOK();
					break;
				case NfApiStringRequest.DEVICE_INTERNAL_ERR:
					Toast.makeText(activity, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
					return_NOK();
					break;
				case NfApiStringRequest.REQ_PARAMETER_ERR:

					Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
					return_NOK();
					break;
				case NfApiStringRequest.AUTHENTICATION_ERR:
					Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
					return_NOK();
					break;
				case NfApiStringRequest.FAIL_TO_CONNECT:
					Toast.makeText(activity, map.get("return_msg")+"Fail to Connect.\n" +  NfApiStringRequest.getResponseMessage(resultChkConn), Toast.LENGTH_SHORT).show();
					return_NOK();
					break;
			}
		}
	};

	/**
	 * Set to 1 by connectURLbyP2P; while it is 1, errors are handled by which connection (ddnsconn
	 * or p2pconn) conn currently refers to.
	 */
	private int p2pflag = 0;
	/**
	 * Picks a recovery step by branch order: DDNS-to-P2P fallback, P2P failure, NoConnectionError
	 * retries over https, authentication failure, then the final failure cases.
	 */
	private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("livestatus", "error");

			// The DDNS attempt failed while P2P is active, so the same check is retried on the P2P
			// connection.
			if(p2pflag == 1 &&  conn == ddnsconn )
			{
				connectedDDNSFlag = false;
				conn = p2pconn;
				p2pconnect(conn);
			}else if(p2pflag == 1 &&  conn == p2pconn )
			{
				// The P2P attempt failed as well, so ConnectController's P2P session is closed
				// before failure is reported.
				connCtrl.pdc_finalize();
				Toast.makeText(activity, "Fail to Connect.\nPlease try again later.", Toast.LENGTH_SHORT).show();
				// Close the connecting dialog
				return_NOK();
			}else if(error instanceof NoConnectionError)
			{
				// Retry budget example: retryCount goes 0→1→2→3→4 over four retries; the fifth
				// NoConnectionError finds 4, resets the count and falls back.
				if(retryCount < 4){
					try {
						// Each retry switches the shared scheme to https, which later requests in
						// the same attempt also use.
						ITX.SSL = "https";
						retryCount ++;
						NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, ITX.SSL, conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
						liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
						liveStatusRequest.setTag(this);

						HttpStack httpstack = new NfOkHttpStack();

						RequestManager.init(activity);
						RequestManager.getInstance().setHttpStack(httpstack);
						// Re-initialises the stack, then queues the retry on the queue kept from
						// the first request.
						mRequestQueue.add(liveStatusRequest);
					}catch (MalformedURLException e1) {
						e1.printStackTrace();
					}

				}
				else {
					// Resets the count so a later fallback starts with a full budget.
					retryCount = 0;
					// A Sequrinet device with connectedDDNSFlag still true gets a P2P attempt;
					// otherwise "http_login" is marked -1 so that return_NOK posts CONNECT_FAIL.
					if (connectedDDNSFlag == true && conn.getIsSequrinet() == true) {
						connectURLbyP2P(conn);
					} else {
						http_goal.put("http_login", -1);
						return_NOK();
					}
				}
			}
			else if(error instanceof AuthFailureError) {
				// Wrong credentials: ERR_AUTH is stored, pending "login" requests are dropped, and
				// "http_login" is set to -1 so the failure reaches the caller.
				http_goal.put("http_infojs", -1);
				Toast.makeText(activity, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
				// Close the connecting dialog
				connectState = ERR_AUTH;

				if (mRequestManager != null) mRequestManager.getRequestQueue().cancelAll("login");
				if (progressDialog != null) progressDialog.dismiss();
				http_goal.put("http_login", -1);
				return_NOK();
			}
			else if (!(error instanceof TimeoutError) && !(error instanceof VolleyError))
			{
				http_goal.put("http_infojs", -1);
				Toast.makeText(activity, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();

				if (mRequestManager != null) mRequestManager.getRequestQueue().cancelAll("login");
				return_NOK();
			}
			else if ((error instanceof TimeoutError || error instanceof VolleyError ) && !conn.getIsSequrinet() && ITX.SSL.equals("http"))
			{
				ITX.SSL = "https";
				try {
					NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, ITX.SSL, conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
					liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					liveStatusRequest.setTag("login");
					mRequestQueue.add(liveStatusRequest);
					}catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
			}
			else if(connectedDDNSFlag == false || conn.getIsSequrinet() == false)
			{
				http_goal.put("http_login", -1);
				return_NOK();
			}

		}
	};
	
	/**
	 * Sets "http_infojs" to 1, applies the parsed info response through NfApiInfoJsRequest, then
	 * calls returnOK, which posts only if "http_login" is already 1.
	 */
	private Response.Listener<String> infojsListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
				http_goal.put("http_infojs", 1);

				Map<String, String> map = NfApiInfoJsRequest.parseInfoJs(response);
                NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(map);

                returnOK();
		     }
		};
		
	/**
	 * Marks the info step failed, drops "login" requests and ends the attempt.
	 */
	private Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			http_goal.put("http_infojs", -1);
			Toast.makeText(activity, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();

			if (mRequestManager != null) mRequestManager.getRequestQueue().cancelAll("login");
			return_NOK();
		}
	};

	//
	///////////////////////////////////////////////
	//
	// 	3. Thread  
	//
	///////////////////////////////////////////////
	//
	private HashMap<Long,String> cancel_connect_info = new HashMap<Long,String>();
	/**
	 * Fills in ddnsconn's MAC from the reply's "macaddr" field and posts ddnsconn to the caller's
	 * Handler with what code 109.
	 */
	private Response.Listener<String> setMacListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Map<String, String> map = NfApiStringRequest.parseString(response);
			String macaddr = map.get("macaddr");
			ddnsconn.setMacAddress(macaddr);
			Message msg = Message.obtain();
			msg.obj = ddnsconn;
			msg.what= 109;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Only logs, so a failed MAC query leaves the sign-in result unchanged.
	 */
	private Response.ErrorListener setMacErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
				logger.warn("Http Error : {}", error.toString());
		}
	};

	/**
	 * Static and public. Set to false when reporting success on the P2P connection or when a DDNS
	 * attempt gives way to P2P; return_NOK sets it back to true.
	 */
	public static boolean connectedDDNSFlag = true;
	private Thread ddns; // DDNS
	private Thread p2p; // P2P
	public Connection ddnsconn;

	/**
	 * Message codes for connectHandler and p2pconnectHandler; connectURLbyDDNS and connectURLbyP2P
	 * each send DO_CONNECT.
	 */
	private final int GET_DDNS_MSG = 1021;
	private final int DO_CONNECT = 1022;
	private int connectSequence = 0;


	// DDNS
	private Response.Listener<String> getDDNSListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			//		===============================================================
			//		Parse the response of NVR and write http port & rtsp port into connection.
			//		===============================================================
			Map<String, String> map = NfApiStringRequest.parseString(response);
			// Reads the domain, RTSP port, web port, MAC and software version from the reply; the
			// MAC and version are also stored globally in ITX for later version checks.
			String ddns = map.get("ddnsdomain");
			String rtspport = map.get("netclntport");
			String httpport = map.get("webservport");
			String macaddr = map.get("macaddr");
			ITX.macaddr = macaddr;
			ITX.swver = map.get("swver");
			Log.e("GetDDNS", "" + ddns);
			Log.e("GetDDNS", "" + rtspport);
			Log.e("GetDDNS", "" + httpport);
			Log.e("GetDDNS", "" +conn.getSequrinetCamIdx());

			// Points the DDNS connection at the reported domain and ports; parseInt requires both
			// port fields to be present and numeric.
			ddnsconn.setHost(ddns);
			ddnsconn.setMacAddress(macaddr);
			ddnsconn.setHttpPort(Integer.parseInt(httpport));
			ddnsconn.setRtspPort(Integer.parseInt(rtspport));
			// The relay session from getInfoByRelay has served its purpose once the DDNS data has
			// arrived.
			connCtrl.pdc_finalize();
			// SEND MESSAGE TO HANDLER , POST CONNECT!!
			Message msg = Message.obtain();
			// Posts the updated DDNS connection to the caller with what code 109 before any
			// connection attempt starts.
			msg.obj = ddnsconn;
			msg.what= 109;
			mHandler.sendMessage(msg);
			String swver = "";
			if(ITX.swver != null)
			{
				String[] swver_ = ITX.swver.split("\\.");
				swver = swver_[3];
			}
			// In Sequrinet mode with fourth version field "58", only P2P is tried; otherwise DDNS
			// and P2P run at the same time.
			if(ITX.modeSequrinet == true && swver.equals("58") == true)
				p2p.start();
			else {
				LoginModule.this.ddns.start();
				p2p.start();
			}

		}
	};

	private Response.ErrorListener getDDNSErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			logger.warn("Http Error : {}", error.toString());
			// Retries the system-info request once over https; a second failure ends the attempt.
			if(ITX.SSL == "http")
			{
				ITX.SSL = "https";
				getDDNSInfo();
			}
			else
			{
				Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
				// Close the connecting dialog
				return_NOK();
			}
		}

		// Builds and queues the same system-info request as getDDNSInfo, reusing the current queue
		// when one exists.
		private void retryOnSSL() {
			try {

				NfApiSystemInfoRequest sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.GET,ITX.SSL, conn.getHost(), conn.getHttpPort(),NfApiSystemInfoRequest.makeParam(), getDDNSListener, getDDNSErrorListener);
				sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				sysInfoRequest.setTag(this);
				if (mRequestQueue != null) mRequestQueue.add(sysInfoRequest);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		}
	};


	/**
	 * Drives the DDNS step: any message other than GET_DDNS_MSG starts the live-status check on
	 * ddnsconn.
	 */
	Handler connectHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == GET_DDNS_MSG)
			{
				connectSequence = 2;
			}
			else
			{
				connectSequence = 2;
				connect(ddnsconn);
			}

		}
	};

	/**
	 * DO_CONNECT runs the live-status check on p2pconn; what code 100 closes the ConnectController
	 * session.
	 */
	Handler p2pconnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DO_CONNECT)
			{
				p2pconnect(p2pconn);
			}
			else if(msg.what == 100)
			{
				connCtrl.pdc_finalize();

			}

		}
	};

	TimezoneController connTz;
	private ConnectController connCtrl;


	/**
	 * Performs a blocking relay lookup (last argument 3) that returns a resolved Connection, or
	 * null when the lookup fails.
	 */
	private Connection getInfoByRelay(Connection connection)
	{
		Log.e("getInfoByRelay", "getInfoByRelay");
		this.connCtrl = ConnectController.getInstance(activity);
		// Reads its fields from the shared conn; the connection argument goes unused.
		Connection conn_tmp = connCtrl.setConnectionForSecurynet(conn.getRowId(), conn.getMacAddress(), conn.getDvrServerName(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getSequrinetCamIdx(), conn.getInputMode(), 3);
		if(conn_tmp == null)
			conn_tmp = null;
		return conn_tmp;
	}
	/**
	 * Resolves p2pconn through ConnectController (last argument 1). The result is used only if the
	 * attempt was not cancelled during the blocking call.
	 */
	private void connectURLbyP2P(Connection connection) {
		Log.e("tryP2Pconn", "tryP2Pconn");
		this.connCtrl = ConnectController.getInstance(activity);
		this.p2pconn = connection;
		// A missing token means this attempt was already ended or reported, so the method calls
		// return_NOK at the end.
		String cancel = cancel_connect_info.get(p2pconn.getRowId());
        String swver = "";
        if(ITX.swver != null) {
            String[] swver_ = ITX.swver.split("\\.");
            swver = swver_[3];
        }
		if(p2pconn.getIsSequrinet() == true && cancel != null)
		{
			// From here on liveStatusErrorListener handles errors through its P2P branches.
			this.p2pflag = 1;
			Connection conn_tmp = connCtrl.setConnectionForSecurynet(p2pconn.getRowId(), p2pconn.getMacAddress(), p2pconn.getDvrServerName(), p2pconn.getUserId(), p2pconn.getUserPw(), p2pconn.getAutoLogin(), p2pconn.getSequrinetCamIdx(), p2pconn.getInputMode(), 1);
			// Token reread after the blocking call. Example: if return_NOK removed "4217"
			// meanwhile, cancel2 is null, equals returns false and the result is dropped.
			String cancel2 = cancel_connect_info.get(p2pconn.getRowId());
			if(cancel.equals(cancel2) == true) {
				// SUCCESS
				if (conn_tmp != null) {
					p2pconn = conn_tmp;
					// The P2P check is posted to p2pconnectHandler only in Sequrinet mode with
					// fourth version field "58"; otherwise the resolved connection is only stored.
					if(ITX.modeSequrinet == true && swver.equals("58") == true)
						p2pconnectHandler.sendEmptyMessage(DO_CONNECT);
					// FAIL
				} else {
					// Relay failure: conn is set back to the user's input, the dialog is closed,
					// ERR_AUTH is stored, and CONNECT_FAIL is posted.
					connectSequence = 0;
					conn = conn_input;

					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					connectState = ERR_AUTH;

					if (mRequestManager != null)
						mRequestManager.getRequestQueue().cancelAll("login");

					returnError();
				}
			}
		}else{
			return_NOK();
		}
	}
	/**
	 * Stores the given connection as ddnsconn and, if the cancel token is still there, asks
	 * connectHandler to run the live-status check on it.
	 */
	private void connectURLbyDDNS(Connection connection) {
		Log.e("tryDDNSconn", "tryDDNSconn");
		this.connCtrl = ConnectController.getInstance(activity);
		this.ddnsconn = connection;
		String cancel = cancel_connect_info.get(ddnsconn.getRowId());
		// Without a Sequrinet flag or a cancel token there is nothing to try, so return_NOK ends
		// the attempt.
		if(ddnsconn.getIsSequrinet() == true && cancel != null)
		{
			String cancel2 = cancel_connect_info.get(ddnsconn.getRowId());
			if(cancel.equals(cancel2) == true) {
				// SUCCESS
				if (ddnsconn != null) {
					connectHandler.sendEmptyMessage(DO_CONNECT);
					// FAIL
				} else {
					connectSequence = 0;
					ddnsconn = conn_input;

					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					connectState = ERR_AUTH;

					if (mRequestManager != null)
						mRequestManager.getRequestQueue().cancelAll("login");

					returnError();
				}
			}
		}else{
			return_NOK();
		};
	}

	//
	///////////////////////////////////////////////
	//
	// 	4. Return Result
	//
	///////////////////////////////////////////////
	//

	/**
	 * This function is called when the HTTP connection has succeeded.
	 * It closes the Connecting... Progress Dialog and notifies main that the login is completed by sending a message.
	 *
	 */
	private void returnOK() {
		// Before posting, records which route succeeded in ITX.eNT_Network_Connection by comparing
		// conn to p2pconn and ddnsconn by identity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if(conn == p2pconn){
			// On P2P, the value from Pdc.pdc_get_int(3) is copied when it is 2 or 3; any other
			// value is stored as 0.
			int network_type = Pdc.pdc_get_int(3);
			switch(network_type) {
				case 2 :
					ITX.eNT_Network_Connection = 2;
					break;
				case 3 :
					ITX.eNT_Network_Connection = 3;
					break;
				default :
					ITX.eNT_Network_Connection = 0;
			}

		}
		else if (conn == ddnsconn)
		{
			// The DDNS route is stored as 4; a plain HTTP connection leaves the previous value
			// unchanged.
			ITX.eNT_Network_Connection = 4;
		}

		String s = cancel_connect_info.get(conn.getRowId());

		// Posts only after the live-status step succeeded, so an info reply arriving first posts
		// nothing. The token is removed so that pending P2P work drops its result.
		if(http_goal.get("http_login") == 1) {
			Message msg = Message.obtain();
			msg.obj = conn;
			msg.what = CONNECT_SUCCESS;
			cancel_connect_info.remove(conn.getRowId());
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Ends an attempt: closes the dialog, resets the DDNS flag, removes the cancel token and drops
	 * "login" requests. CONNECT_FAIL is posted only if "http_login" was set to -1.
	 */
	private void return_NOK() {
		if (progressDialog != null)
			progressDialog.dismiss();
		connectedDDNSFlag = true;
		// Removing the token makes a P2P lookup still in progress discard its result, as traced in
		// connectURLbyP2P.
		cancel_connect_info.remove(conn.getRowId());
		if(http_goal.get("http_login") == -1 )
			returnError();

		if (mRequestManager != null)
			mRequestManager.getRequestQueue().cancelAll("login");
	}
	
	// When it needed to show error on the main activity or there are nothing we can do..
	private void returnError() {
		// Always posts CONNECT_FAIL, carrying conn_input so the caller gets back the connection as
		// the user entered it rather than a relay-resolved one.
		Message msg = Message.obtain();
		msg.what = CONNECT_FAIL;
		msg.obj = conn_input;
		cancel_connect_info.remove(conn.getRowId());
		mHandler.sendMessage(msg);
	}
	
	//
	///////////////////////////////////////////////
	//
	// 	 ETC
	//
	///////////////////////////////////////////////
	//
	//Progress Dialog handler
	public	void showDialog(int func){
		// Runs on the UI thread: doConnect posts the progress dialog through runOnUiThread.
		switch(func){

		//CONNECTING PROGRESS DIALOG
		case CONNECTING_PROGRESS_DIALOG:
			
			// A new dialog replaces the field each time; callers check isShowing first to avoid
			// stacking dialogs.
			progressDialog = new ProgressDialog(activity);
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Connecting to " + conn.getDvrServerName()+ "\nPlease wait...");
			// Touching outside or pressing back cancels the dialog, and the cancel listener ends
			// the attempt and posts CLOSE_ACTIVITY.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				 return_NOK();
			
				 mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
				}
			});
			// show() can throw, for example when the activity's window is gone; the attempt then
			// continues without a visible dialog.
			try {
				progressDialog.show();
			} catch (Exception e) {
				// Failure to show the dialog is ignored
			}
			
			
			
			break;

		// INPUT ID/PW DIALOG
		case LOG_IN_DIALOG:
			// The prompt names the device and shows its host and HTTP port.
			final String msg = activity.getString(R.string.inputdialogmsg) + " "
						+ conn.getDvrServerName()
						+ "\n(http://" + conn.getHost() + ":"
						+ conn.getHttpPort() + ")";

			new LoginInputDialog(activity, activity.getString(R.string.inputdialogtitle),	msg,
					conn.getUserId(), conn.getUserPw(),
					new LoginInputDialog.TryLogin() {
						@Override
						public void tryLogin(String id, String pw, int auto) {
							// Rebuilds the connection with the typed credentials, keeping the
							// other fields and this module's rowId.
							conn = new Connection(rowId, conn.getDvrServerName(),	conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), id, pw, conn.getAutoLogin(), conn.getIsSequrinet(), conn.getMacAddress(), conn.getSequrinetCamIdx(), conn.getInputMode());
							// The checkbox value is kept in the static flag and applied only when
							// the live-status check succeeds.
							if (auto == 1)
								AUTO_LOGIN_FLAG = true;
							else
								AUTO_LOGIN_FLAG = false;
							
							if (conn.getUserId() != null && conn.getUserPw() != null && !conn.getUserId().equals("") && !conn.getUserPw().equals("") )
							{
								conn_input = conn ;
							   // Forces auto-login to 1 so the recursive doConnect skips the
							   // credentials check instead of reopening this dialog.
							   conn.setAutoLogin(1);
							   doConnect(conn);
							} else {
								Toast.makeText(activity,	activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
							}
							
						}

						// Abandoning the dialog ends the attempt and asks the caller to close the
						// activity.
						@Override
						public void failLogin() {
							return_NOK();
							mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
						}
					}).show();
			break;
			
			
			
		}
	}
	
	/**
	 * Posts a system-info request for the current conn on a freshly initialised queue;
	 * setMacListener handles the reply.
	 */
	private void setMacAddress(){
		try {
			NfApiSystemInfoRequest sysInfoRequest = new NfApiSystemInfoRequest( Request.Method.POST,ITX.SSL, conn.getHost(), conn.getHttpPort(),NfApiSystemInfoRequest.makeParam(), setMacListener, setMacErrorListener  );
			sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			sysInfoRequest.setTag(this);
			RequestManager.init(activity);
			HttpStack httpstack = new NfOkHttpStack();
			RequestManager.getInstance().setHttpStack(httpstack);
			mRequestManager = RequestManager.getInstance();
			mRequestQueue = mRequestManager.getRequestQueue();
			mRequestQueue.add(sysInfoRequest);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Same system-info request as setMacAddress, but handled by getDDNSListener, which reads the
	 * DDNS data and starts the DDNS and P2P threads.
	 */
	private void getDDNSInfo(){
		try {
			NfApiSystemInfoRequest sysInfoRequest = new NfApiSystemInfoRequest(  Request.Method.POST,ITX.SSL, conn.getHost(), conn.getHttpPort(),NfApiSystemInfoRequest.makeParam(), getDDNSListener, getDDNSErrorListener );
			sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			sysInfoRequest.setTag(this);
			RequestManager.init(activity);
			HttpStack httpstack = new NfOkHttpStack();
			RequestManager.getInstance().setHttpStack(httpstack);
			mRequestManager = RequestManager.getInstance();
			mRequestQueue = mRequestManager.getRequestQueue();
			mRequestQueue.add(sysInfoRequest);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
	}

}
