/*
 * Shows a recorder's camera setup web page inside a WebView, after logging in over HTTP so the
 * page loads with the right credentials. onResume picks one of two logins by
 * ITX.infoSupportWebra2. One is a JSON POST whose session fields become cookies on the setup URL
 * before the page reloads. The other is an authenticated GET whose parsed reply updates
 * nfAuthChecker and asks for a permission dialog when setup authority is missing. Network
 * callbacks reach dialogs through mHandler and onCreateDialog. The chkPause flag is set by each
 * path that opens another screen and controls what onPause does.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiWebra2Login;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DVRSetupActivity extends Activity {
	
	/**
	 * Negative ids serve both as showDialog ids and as mHandler message codes, so a network
	 * callback can ask for a dialog by sending one empty message.
	 */
	private static final int DISCONNECT_DIALOG = -5;
	private static final int PERMISSION_DIALOG = -4;
	
	/**
	 * Holds the activity itself, so the inner listeners and WebView clients can build AlertDialogs
	 * with an activity context.
	 */
	public Context app;
	
	Connection conn;

	private Button btnLiveView;
	private ImageView btnRefresh;

	
	ActivityManager am;
	
	/**
	 * Stays 0 until the user chooses to go to another screen; onPause restarts the package only
	 * while it is still 0.
	 */
	int chkPause;
	URL url;
	 
	/* http plugin to check authority */		
	protected NfApiAuthRequest authRequest; 
	protected RequestManager mRequestManager;
	protected RequestQueue mRequestQueue;
	protected NfApiWebra2Login webra2LoginRequest;
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
	
	MyTimeZoneManager mytzman;
	
	/* for web viewer */
	String setupUrl;
	
	Timer timer = new Timer();
	
	/**
	 * The Handler is created during construction on the main thread, so showDialog runs on the UI
	 * thread; codes other than the two dialog ids are ignored.
	 */
	public  Handler mHandler = new Handler(){
		@Override  
		  public void handleMessage(Message msg){  
		  switch (msg.what) {
		  case PERMISSION_DIALOG:
			  showDialog(PERMISSION_DIALOG);
			  break;
		  case DISCONNECT_DIALOG:
			  showDialog(DISCONNECT_DIALOG);
			  break;
		  default:
			  break;
		  }
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		app = this;
		
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setup);
		
		// Must exist before onResume calls CookieSyncManager.getInstance().startSync().
		CookieSyncManager.createInstance(this);	
		Bundle extras = getIntent().getExtras();
		
		// The caller must pass the connection as a Parcelable extra named "conn"; an intent
		// without extras makes getExtras() return null and this line throw.
		conn = extras.getParcelable("conn");
        mytzman = ITX.mytzman;

	}
	
	
	/* Progress of the initial http requests, by request class name */
	protected  Map<String,Integer> httpInitJobs  = new HashMap<String, Integer>();

	@Override
	protected void onResume() {
		
		super.onResume();
		// The queue is fetched again on every resume because RequestManager is initialised here
		// and not in onCreate.
		RequestManager.init(getBaseContext());
	    mRequestManager = RequestManager.getInstance();
	    mRequestQueue = mRequestManager.getRequestQueue();

		CookieSyncManager.getInstance().startSync();
		// cookieManager has to be set before any login reply arrives, because webra2Listener
		// writes the session cookies through it.
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// A MalformedURLException skips the login request, but the buttons and web view below are
		// still set up and the page still loads.
		try {
			url = new URL("http", conn.getHost(), conn.getHttpPort(), "");
			if(ITX.infoSupportWebra2) {
				JSONObject params = new JSONObject();
				JSONObject jparam = new JSONObject();
				try {
					jparam.put("userid", ITX.userName);
					jparam.put("passwd", ITX.userPass);
					jparam.put("maxage", "86400");
					params.put("login",jparam);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Posts the body {"login":{"userid","passwd","maxage"}} with scheme ITX.SSL.
				// setupUrl uses the same scheme and host, so the cookies set from the reply match
				// the page being loaded.
				webra2LoginRequest = new NfApiWebra2Login( Request.Method.POST, ITX.SSL, conn.getHost(), conn.getHttpPort(), params, NfApiWebra2Login
	                               .makeParam(), webra2Listener, webra2ErrorListener);
				try {
					Map<String, String> map = webra2LoginRequest.getHeaders();
					webra2LoginRequest.setHeaders(map);
					webra2LoginRequest.setTag(this);
					// Marks the login job as started with 0; only the auth path's listener later
					// sets its entry to 1.
					httpInitJobs.put(NfApiWebra2Login.class.getSimpleName(),0);
					mRequestQueue.add(webra2LoginRequest);
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
			} else {
				// Starts over plain http; httpLiveErrorListener builds an https copy when this one
				// cannot connect.
				authRequest = new NfApiAuthRequest(Request.Method.GET,  "http",  conn.getHost(), conn.getHttpPort(),  authListener, httpLiveErrorListener);
				
				authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				authRequest.setTag(this);
		        
				httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(),0);
				mRequestQueue.add(authRequest); 
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		btnLiveView = findViewById(R.id.title_btn_liveview);
		btnRefresh = findViewById(R.id.title_btn_refresh);
		am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

		chkPause = 0;
		btnLiveView.setOnClickListener(clickListener);
		btnRefresh.setOnClickListener(clickListener);

		setupUrl="";
		if(ITX.infoSupportWebra2) {
			// The three URLs differ only in path: webra2 devices use a fragment route, and the
			// others pick a page by model name.
			setupUrl = ITX.SSL+"://"+conn.getHost()+":"+conn.getHttpPort()+"/#/setup/camera/title?no_frame";
		} else {
			// Pattern.matches must match the whole string, so the leading and trailing ".*" make
			// this a test for "IPX" anywhere in modelName.
			if(Pattern.matches(".*IPX.*", ITX.modelName)) {
				setupUrl = ITX.SSL+"://"+conn.getHost()+":"+conn.getHttpPort()+"/html/setup_cam_title.htm?no_frame";
			} else {
				setupUrl = ITX.SSL+"://"+conn.getHost()+":"+conn.getHttpPort()+"/html/setup_cam_cam.htm?no_frame";
			}
		}
		
		String realm = "SmartView";
		
		mWebView = findViewById(R.id.setup_webview);
		mWebView.setWebChromeClient(new SetupWebChromeClient());
	    mWebView.setWebViewClient( new SetupWebViewClient());
	    mWebView.getSettings().setJavaScriptEnabled(true);
		
	    // Stores credentials for this URL and realm, while onReceivedHttpAuthRequest answers every
	    // challenge with the same pair whatever the realm.
	    mWebView.setHttpAuthUsernamePassword(setupUrl, realm, conn.getUserId(), conn.getUserPw());
		// The page loads before the login reply arrives; the webra2 path reloads it once the
		// session cookies are set.
		mWebView.loadUrl(setupUrl);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
	
		
	}
	
    
	
	
	
    /**
     * Cookie store shared with the web view
     */
    private CookieManager cookieManager;
    /**
     * HTTP - RESPONSE PROCESSOR - auth response process
     */
    private Response.Listener<String> authListener = new Response.Listener<String>() {
 
        public void onResponse(String response) {
            // The reply is parsed into key/value pairs that nfAuthChecker keeps, so the later
            // hasAuthority check answers from this login.
            Map<String, String> nfreturn = NfApiStringRequest
                    .parseString(response);
            nfAuthChecker.update(nfreturn);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
            if (!checkUserAuthority()) mHandler.sendEmptyMessage(PERMISSION_DIALOG);
        }
    };
 
    
	private Response.Listener<JSONObject> webra2Listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// Expects data._session with four string fields; if any is missing, the
				// JSONException is only logged and the page stays without session cookies.
				JSONObject session = response.getJSONObject("data").getJSONObject("_session");

				String userid = session.getString("userid");
				String grpid = session.getString("grpid");
				String ISESSIONID = session.getString("ISESSIONID");
				String permission = session.getString("permission");

				Map<String,String> cookie = new HashMap<String, String>();
				cookie.put("ISESSIONID",ISESSIONID);
				cookie.put("userid",userid);
				cookie.put("grpid",grpid);
				cookie.put("permission",permission);
				// Each field goes in as its own cookie on setupUrl, so the reload sends the
				// session with the page request.
				cookieManager.setCookie(setupUrl, "ISESSIONID=" + ISESSIONID);
				cookieManager.setCookie(setupUrl, "userid=" + userid);
				cookieManager.setCookie(setupUrl, "grpid=" + grpid);
				cookieManager.setCookie(setupUrl, "permission=" + permission);
				mWebView.reload();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};	
	
	
	protected Response.ErrorListener webra2ErrorListener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			if(error instanceof AuthFailureError) {}
		}
	};
	
	

	
	
	
    /**
     * HTTP ERROR PROCESSOR - auth error process
     */
    protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
            // Retries only while the failed request's URL starts with "http:"; the replacement is
            // built with "https", so it does not trigger this again.
            if (error instanceof NoConnectionError && authRequest.getUrl().startsWith("http:")) retryOnSSL();
        }
 
        private void retryOnSSL() {
            try {
                // Reuses the same credentials and listeners; replacing the authRequest field lets
                // the check above see the new request's URL.
                authRequest = new NfApiAuthRequest(Request.Method.GET, "https",
                        conn.getHost(), conn.getHttpPort(),  authListener, httpLiveErrorListener);
                 authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                 authRequest.setTag(this); 
                mRequestQueue.add(authRequest); 
            } catch (MalformedURLException e) {
            }
        }
    };

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if(v.getId()==R.id.title_btn_liveview) {	// live view button
				
				// Set before leaving, so the onPause that follows does not restart the package.
				chkPause	= 1;
				
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);				
				intent.putExtra("conn" , conn);
				
				// If LiveViewActivity is already in the task, the activities above it are finished
				// instead of a new copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
	
			} else if(v.getId()==R.id.title_btn_refresh) {	// refresh button
								
				mWebView.reload();
								
			}
		}
	};
	
	
	@Override
	protected void onPause() {		
		timer.cancel();
		CookieSyncManager.getInstance().stopSync();
			
		// Only a pause that no deliberate navigation caused restarts the package.
		if(chkPause==0)
			am.restartPackage(getPackageName());
				
		// The activity finishes on every pause, so coming back to setup needs a new intent
		// carrying "conn".
		finish(); 
		
		super.onPause();
	}
	
	
	private boolean checkUserAuthority() {
	     return nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY);
	 }
	
	@Override
	protected Dialog onCreateDialog(int id) {					
		
		Dialog dialog = null;
		
		switch(id) {
		// Managed dialogs are created once per id and then reused; an unknown id returns null.
		case	PERMISSION_DIALOG		:	dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator."); 
														break;
		case  DISCONNECT_DIALOG	:	dialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
														break;
		}		
		return dialog;
	}
	
	
	// Create dialog
	public Dialog displayAlertDialog(Context context, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		// OK goes back to the connection list when ITX.loginGroup is null, and otherwise to live
		// view for this connection; setCancelable(false) forces one of these.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { 
				chkPause	= 1;
				Intent intent = new Intent();
				if(ITX.loginGroup == null){
         intent.setClass(getBaseContext(), ConnectionListActivity.class);				
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				}else{
         intent.setClass(getBaseContext(), LiveViewActivity.class);				
         intent.putExtra("conn" , conn);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				}
				startActivity(intent); 
				finish();
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}

	
	// for web viewer
	private WebView mWebView;


	
	private class SetupWebViewClient extends WebViewClient {

			/**
			 * Every link is loaded in this WebView, so navigation stays inside the setup page.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				view.loadUrl(url);
				return true;
			}


		    @Override 
		    public void onReceivedHttpAuthRequest (WebView view,HttpAuthHandler handler , String host, String realm) {
		    	handler.proceed(conn.getUserId(), conn.getUserPw());
		    }

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				
				// Cancel aborts the load and returns to live view; Ok lets the WebView continue
				// the load despite the certificate error.
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setIcon(R.drawable.alert_dialog_icon);
				builder.setTitle(R.string.ssl_error_title);
				builder.setMessage(R.string.ssl_error_message);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
						chkPause	= 1;
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), LiveViewActivity.class);				
						intent.putExtra("conn" , conn);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						startActivity(intent);
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
				builder.show();
			}
	}
	
	
	private class SetupWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url,
				String message, final JsResult result) {
	 
			// Replaces the page's alert with a dialog that cannot be cancelled; result.confirm()
			// must run or the page's script stays blocked, and returning true tells the WebView
			// the alert was handled.
			new AlertDialog.Builder(app)
			.setTitle("Setup")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					result.confirm();
				}
			})
			.setCancelable(false)
			.create()
			.show();
	 
			return true;
		}		
	}
	
}
