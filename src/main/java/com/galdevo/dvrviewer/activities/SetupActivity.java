/*
 * Shows a camera's web setup page in a WebView for the Connection passed in the launching intent,
 * while a REST auth request checks that the user holds setup authority. onResume queues the auth
 * request over http on the shared Volley queue; if it fails with no connection, the error listener
 * sends it again over https. The response updates nfAuthChecker, and if setup authority is missing
 * it posts PERMISSION_DIALOG to mHandler, whose Ok button leaves this screen. chkPause tells
 * onPause whether leaving was a navigation started here. onPause skips restartPackage only when
 * chkPause is 1, and it finishes the activity either way.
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
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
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

public class SetupActivity  extends Activity  {

    /**
     * Each negative id serves both as the Message.what posted to mHandler and as the showDialog id
     * that onCreateDialog turns into a dialog.
     */
    private static final int PERMISSION_DIALOG = -4;
    private static final int DISCONNECT_DIALOG = -5;
    private WebView        mWebView;
    private Button         btnLiveView;
    private ImageView      btnRefresh;
    /**
     * 0 means the screen is being left some other way; it is set to 1 just before this activity
     * starts another one, so onPause skips restartPackage. onResume resets it to 0.
     */
    int                    chkPause;
    MyTimeZoneManager      mytzman;
    ActivityManager        am;
    Connection             conn;
    public Context app;
    URL url;
    Timer timer = new Timer();
    
    /* RequestQueue */
    protected RequestQueue     mRequestQueue;
    protected RequestManager   mRequestManager;
    protected NfApiAuthRequest authRequest;
    

    /* Authority Checking */
    protected NfAuthChecker nfAuthChecker    = new NfAuthChecker();

	/**
	 * Dialogs are shown by posting a message here rather than calling showDialog directly, so the
	 * Volley callback only has to send an empty message.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case PERMISSION_DIALOG:		showDialog(PERMISSION_DIALOG);				break;
                case DISCONNECT_DIALOG:     showDialog(DISCONNECT_DIALOG);              break;
			}
		}	
	};
	
  /* REST API Listener */
    protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();
    
    /**
     * Parses the response string into a map, feeds it to nfAuthChecker and marks the auth job
     * done. The permission dialog is posted only when the checker lacks setup authority.
     */
    private Response.Listener<String> authListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String, String> authMap = NfApiStringRequest.parseString(response);
            nfAuthChecker.update(authMap);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
            if (!checkUserAuthority()) mHandler.sendEmptyMessage(PERMISSION_DIALOG);
        }
    };
    
    protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Retry over https when the connection over http failed
            if (error instanceof NoConnectionError && authRequest.getUrl().startsWith("http:"))
                retryOnSSL();
        }
        
        // Replaces the authRequest field, so the next error check sees the https URL. A
        // MalformedURLException leaves no retry queued.
        private void retryOnSSL() {
            try {
                authRequest = new NfApiAuthRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), 
                		                                  authListener, httpLiveErrorListener);
                authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                authRequest.setTag(this);
                mRequestQueue.add(authRequest);
            } catch (MalformedURLException me) { }
        }
    };

    /**
     * The launching intent must carry a Connection parcelable under "conn"; every later step reads
     * it. The screen is kept on while this activity is showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        app = this;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.setup);
        Bundle bundle = this.getIntent().getExtras();
        conn = bundle.getParcelable("conn");
        mytzman    = ITX.mytzman;
    }
    
    protected void onResume() {
    	super.onResume();

        /* REST API Init */
        RequestManager.init(getBaseContext());
        // The queue comes from the RequestManager singleton after init has been given the base
        // context.
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
        try {
            url = new URL("http", conn.getHost(), conn.getHttpPort(), "");
            authRequest = new NfApiAuthRequest(Request.Method.GET, "http", conn.getHost(), conn.getHttpPort(), authListener,  httpLiveErrorListener);
            authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            authRequest.setTag(this);
            // The job is marked pending before it is queued, so the map reads 0 until authListener
            // sets it to 1.
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
            mRequestQueue.add(authRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    	
        btnLiveView = findViewById(R.id.title_btn_liveview);
        btnRefresh  = findViewById(R.id.title_btn_refresh);
		am   = (ActivityManager)getSystemService(ACTIVITY_SERVICE);	
        chkPause = 0;

        btnLiveView.setOnClickListener(clickListener);
        btnRefresh.setOnClickListener(clickListener);

    	String url, realm = "SmartView";
    	if (Pattern.matches(".*IPX.*", ITX.modelName)) {
    		url = ITX.SSL + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/html/setup_cam_title.htm?no_frame";
    	} else {
    		url = ITX.SSL + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/html/setup_cam_cam.htm?no_frame";
    	}
    	
     	mWebView = this.findViewById(R.id.setup_webview);
     	mWebView.setWebChromeClient(new SetupWebChromeClient());
     	mWebView.setWebViewClient(new SetupWebViewClient());
     	mWebView.getSettings().setJavaScriptEnabled(true);
     	// The credentials for realm "SmartView" are stored before loadUrl, so they are in place
     	// when the first page request is made.
     	mWebView.setHttpAuthUsernamePassword(url, realm, conn.getUserId(), conn.getUserPw());
     	mWebView.loadUrl(url);
     	mWebView.getSettings().setBuiltInZoomControls(true);
     	mWebView.getSettings().setSupportZoom(true);		
    }
  
    /**
     * onPause finishes this activity every time, so a later return builds a new instance through
     * onCreate and onResume.
     */
    @Override
    protected void onPause() {
    	timer.cancel();
 		if (chkPause == 0) {
    		am.restartPackage(getPackageName());
    	}
    	finish();

    	super.onPause();
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Check Authority
    ///////////////////////////////////////////////////////////////////////
    private boolean checkUserAuthority() {
        if (!nfAuthChecker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY)) {
            return false;
        }
        
        return true;
    }
    
    ///////////////////////////////////////////////////////////////////////
    // WebView Client
    ///////////////////////////////////////////////////////////////////////
    private class SetupWebViewClient extends WebViewClient {
    	/**
    	 * Returning true after loading the URL itself keeps every link inside this WebView instead
    	 * of handing it to another app.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		view.loadUrl(url);
    		return true;
    	}
    	/**
    	 * Credentials go only to the connection's own host, compared without case. A null or
    	 * different host has its challenge cancelled.
    	 */
    	@Override
    	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    		if (host != null && host.equalsIgnoreCase(conn.getHost())) {
    			handler.proceed(conn.getUserId(), conn.getUserPw());
    		} else {
    			handler.cancel();
    		}
    	}
    	/**
    	 * Leaves the choice to the user. Cancel aborts the load and moves to live view, with
    	 * chkPause set so onPause does not restart the package. Ok proceeds despite the
    	 * certificate error.
    	 */
    	@Override
    	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(app);
    		builder.setIcon(R.drawable.alert_dialog_icon);
    		builder.setTitle(R.string.ssl_error_title);
    		builder.setMessage(R.string.ssl_error_message);
    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
    				handler.cancel();
     		 		chkPause = 1;
     		 		Intent intent = new Intent();
     		 		intent.setClass(getBaseContext(), LiveViewActivity.class);
     		 		intent.putExtra("conn", conn);
     		 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		 		startActivity(intent);
    			}
    		}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { 
    				handler.proceed();
    			}
    		});
    		builder.show();
    	}
    }

    /**
     * The live view button opens LiveViewActivity with the same connection and
     * FLAG_ACTIVITY_CLEAR_TOP. The refresh button only reloads the current page.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){
     	public void onClick(View v) {
     		if (v.getId() == R.id.title_btn_liveview) {
     		 	chkPause = 1;
     		 	Intent intent = new Intent();
     		 	intent.setClass(getBaseContext(), LiveViewActivity.class);
     		 	intent.putExtra("conn", conn);
     		 	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		 	startActivity(intent);
     		} else if (v.getId() == R.id.title_btn_refresh) {
     		 	mWebView.reload();
     		}
     	}
     };

    
    ///////////////////////////////////////////////////////////////////////
    // Dialog
    ///////////////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog (int id) {
    	 
        // Builds the dialog for the two ids posted through mHandler; any other id yields null.
        Dialog dialog;
        switch(id) {
        	case DISCONNECT_DIALOG:
        		dialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
        		break;
        	case PERMISSION_DIALOG:
        		dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
        		break;
        	default:
        		dialog = null;
        		break;
        }
        return dialog;
    }
     
    /**
     * The dialog cannot be cancelled, so the only way out is Ok. Ok sets chkPause, then opens the
     * connection list when ITX.loginGroup is null, or else live view with this connection, and
     * finishes this activity.
     */
    public Dialog displayAlertDialog(Context context, String title, String msg) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(context);        
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	chkPause = 1;
            	Intent intent = new Intent();
     		 	if(ITX.loginGroup == null) {
                    intent.setClass(getBaseContext(), ConnectionListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		 	}
     		 	else {
                    intent.setClass(getBaseContext(), LiveViewActivity.class);
     		 		intent.putExtra("conn", conn);
     		 		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     		 		
     		 	}        		 				
                startActivity(intent);
     		 	finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
    
 // Chrome client that shows JavaScript alerts in a dialog.
    private class SetupWebChromeClient extends WebChromeClient {   
        /**
         * Returning true tells the WebView the alert is handled here. result.confirm() on Ok lets
         * the page's script continue, and because the dialog cannot be cancelled, the page resumes
         * only through Ok.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(app)         
               .setTitle("Setup")
               .setMessage(message)
               .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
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
