/*
 * Takes a `Connection` from the launching intent and checks it against the device before handing
 * it back to the caller. `onResume` starts the process once per instance. It either sends the
 * request right away or first asks for an ID and password in a dialog. The live-status request
 * goes over http through the shared `RequestManager` queue. When no connection can be made, it is
 * retried once over https. The response listener turns the parsed reply into a result code. On
 * success it marks `http_login` and `returnOK` sends the connection back with `RESULT_OK`; other
 * outcomes show a toast and finish. Every request carries the "login" tag, so the error paths and
 * `onDestroy` can cancel whatever is still queued.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends Activity{
	final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Connection being checked; it is replaced by a rebuilt copy when the user types credentials
	 * or the RTSP port is not positive, and it is the object returned in the result intent.
	 */
	Connection conn;
	TimezoneController connTz;
	private RequestManager mRequestManager;
	private RequestQueue mRequestQueue;
	/**
	 * Row id passed to every rebuilt `Connection`; nothing in this class assigns it, so it holds
	 * the default 0.
	 */
	private long rowId;
	/**
	 * Makes `onResume` act only once per instance, even though it runs again each time the
	 * activity comes back from a dialog or pause.
	 */
	private boolean bIsConnectStart;
	
	/**
	 * Status per step: 0 pending, 1 success, -1 failure. `returnOK` and `return_NOK` read only
	 * "http_login".
	 */
	private Map<String, Integer> http_goal = new HashMap<String, Integer>();
	
	/**
	 * Dialog ids handled by `onCreateDialog`; `showDialog` builds each one on first use.
	 */
	private static final int CONNECTING_PROGRESS_DIALOG = 0;
	private static final int LOG_IN_DIALOG = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);
		// The caller must supply a parcelable extra named "conn"; an intent without extras makes
		// `getExtras()` return null and this line throw.
		conn = getIntent().getExtras().getParcelable("conn");
		bIsConnectStart = false;
	    initVars(conn);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!bIsConnectStart){
			bIsConnectStart = true;
			
			// Checked in order: a valid connection is sent at once; an empty or missing ID or
			// password opens the login dialog; a Sequrinet connection is sent anyway; anything
			// else ends with a toast. For example, an invalid connection with ID set but an empty
			// password opens the dialog.
			if(conn.isValid()){
				connect(conn);
				return;
			} else if(conn == null ||
					conn.getUserId() == null || conn.getUserId().equals("") ||
					conn.getUserPw() == null || conn.getUserPw().equals("")){
				showDialog(LOG_IN_DIALOG);
				return;
			} else if(conn.getIsSequrinet()){
				connect(conn);
			} else{
				Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Resets both step flags to pending; the `conn` argument is not read.
	 */
	private void initVars(Connection conn){
	    http_goal.put("http_login", 0);  // if 1, the live status request succeeded
	    http_goal.put("http_auth", 0);
	}
	
	private void connect(Connection conn){
		// The progress dialog is shown first; cancelling it returns `RESULT_CANCELED` through
		// `returnError`.
		showDialog(CONNECTING_PROGRESS_DIALOG);

		// Initialises the shared manager and installs an `NfOkHttpStack` on it before its queue is
		// fetched.
		RequestManager.init(getBaseContext());
		HttpStack httpstack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(httpstack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
		try {
			// The first attempt uses plain http on the connection's HTTP port, with the stored
			// credentials.
			NfApiLiveStatusRequest request = new NfApiLiveStatusRequest(Request.Method.GET, 
	        		"http", conn.getHost(), conn.getHttpPort(), 
	        		liveStatusListener, liveStatusErrorListener);
			request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			request.setTag("login");
			mRequestQueue.add(request);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a result code to an outcome the way `liveStatusListener` does, but it never sets
	 * `http_login` to 1, so its `returnOK` call only closes the progress dialog.
	 */
	private void connect(Connection conn, int resultChkConn){
    	logger.debug("Try connect");
        
        switch(resultChkConn){
            case NfApiStringRequest.SUCCESS_TO_CONNECT:
            	if(conn.getRtspPort() <= 0){
            		// Assigns the parameter, not the field, so the `conn` later put in a result
            		// intent is unchanged by this rebuild.
            		conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(),
            				conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(),
            				conn.getIsSequrinet(), "", -1, "m");
            	}
                
                returnOK();

                logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());
                break;
            case NfApiStringRequest.DEVICE_RESOURCE_FULL:
                Toast.makeText(this, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.DEVICE_INTERNAL_ERR:
                Toast.makeText(this, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.REQ_PARAMETER_ERR:
                Toast.makeText(this, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.AUTHENTICATION_ERR:
                Toast.makeText(this, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case NfApiStringRequest.FAIL_TO_CONNECT:
                Toast.makeText(this, "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultChkConn), Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }
	
	/**
	 * Always dismisses the progress dialog and removes it, so the next `showDialog` builds a fresh
	 * one with the current server text. It finishes with `RESULT_OK` only when `http_login` is 1.
	 */
	private void returnOK(){
		dismissDialog(CONNECTING_PROGRESS_DIALOG);
		removeDialog(CONNECTING_PROGRESS_DIALOG);

		if(http_goal.get("http_login") == 1){
			Intent intent = new Intent();
	        intent.putExtra("conn", conn);
	        setResult(Activity.RESULT_OK, intent);
	        finish();
		}
	}
	
	/**
	 * Reports cancellation only when `http_login` has been marked -1.
	 */
	private void return_NOK(){
		if(http_goal.get("http_login") == -1){
	        returnError();
		}
	}
	
	/**
	 * Used by the progress dialog's cancel and by Back on the login dialog; the caller receives
	 * `RESULT_CANCELED` with an empty intent.
	 */
	private void returnError(){
		Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);            
        finish();
	}
	
	@Override
	protected void onDestroy() {
		// The manager is null if the user left before any request was made. Cancelling the "login"
		// tag stops Volley from delivering responses into a destroyed activity.
		if (mRequestManager != null) {
			mRequestManager.getRequestQueue().cancelAll("login");
		}

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CONNECTING_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);                
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage("Connecting to " + conn.getDvrServerName() + ".\n" + 
                		"(" + conn.getHost() + ":" + conn.getHttpPort() + ")\nPlease wait...");
                // A touch outside cancels the dialog, which runs the cancel listener below.
                pd.setCanceledOnTouchOutside(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	returnError();
                    }
                });
                dialog = pd;
            	break;
            case LOG_IN_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                View textEntryView = factory.inflate(R.layout.login_dialog, null);
                final EditText input_id = textEntryView.findViewById(R.id.input_id);
                final EditText input_pw = textEntryView.findViewById(R.id.input_password);
                
                // Fields are prefilled from the current connection so only the missing value needs
                // typing.
                input_id.setText(conn.getUserId());
                input_pw.setText(conn.getUserPw());

                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle("Input ID & Password")
                    .setView(textEntryView)
                    .setMessage("Connect to " + conn.getDvrServerName() + "\n(http://" + conn.getHost() + ":" + conn.getHttpPort() + ")")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// Rebuilds the connection with the typed credentials, copying the
                        	// other fields; `connect` then uses this new field value.
                        	conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(),
                        			conn.getHttpPort(), conn.getRtspPort(), input_id.getText().toString(), input_pw.getText().toString(), conn.getAutoLogin(),
                        			conn.getIsSequrinet(), "", -1, "m");
                        	connect(conn);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back reports cancellation; returning false leaves the key
							// unconsumed, so the dialog's own Back handling still runs.
							if(keyCode==KeyEvent.KEYCODE_BACK) returnError();
							return false;
						}
                    })
                    .create();
            	break;
        }
        return dialog;
    }

	private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        	// The reply is parsed to a map, reduced to one result code, and passed with that code
        	// to `procLiveStatus` before the branch below.
        	Map<String, String> parsedResponse = NfApiStringRequest.parseString(response);
            int resultChkConn = NfApiStringRequest.checkResponse(parsedResponse);
            NfApiLiveStatusRequest.procLiveStatus(parsedResponse, resultChkConn);
            
            switch(resultChkConn){
            	case NfApiStringRequest.SUCCESS_TO_CONNECT:
            		if(conn.getRtspPort() <= 0){
                		conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(),
                				conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(),
                				conn.getIsSequrinet(), "", -1, "m");
                	}
                    
            		// Marked before `returnOK` so its check passes and the connection is returned.
            		http_goal.put("http_login", 1);
            		returnOK();
                    
            		logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());
            		break;
            	case NfApiStringRequest.DEVICE_RESOURCE_FULL:
                    Toast.makeText(LoginActivity.this.getBaseContext(), "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case NfApiStringRequest.DEVICE_INTERNAL_ERR:
                    Toast.makeText(LoginActivity.this.getBaseContext(), "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case NfApiStringRequest.REQ_PARAMETER_ERR:
                    Toast.makeText(LoginActivity.this.getBaseContext(), "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case NfApiStringRequest.AUTHENTICATION_ERR:
                    Toast.makeText(LoginActivity.this.getBaseContext(), "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case NfApiStringRequest.FAIL_TO_CONNECT:
                    // The device's "return_msg" value is prefixed; if the key is absent, `Map.get`
                    // yields null and the toast starts with "null".
                    Toast.makeText(LoginActivity.this.getBaseContext(),
                    		parsedResponse.get("return_msg") + 
                    		"Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultChkConn),
                    		Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };
    
    private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {
    	@Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError) {
            	// Retry the request over https, once: its failure takes the failure path.
            	try {
            		NfApiLiveStatusRequest request = new NfApiLiveStatusRequest(Request.Method.GET, 
                            "https", conn.getHost(), conn.getHttpPort(),
                            liveStatusListener, infoJsErrorListener);
                    request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    request.setTag("login");
                    mRequestQueue.add(request);
                } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                }
            } else {
            	// Any other Volley error marks `http_infojs` as failed, cancels the remaining
            	// "login" requests and finishes.
            	http_goal.put("http_infojs", -1);
            	Toast.makeText(LoginActivity.this.getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
                mRequestManager.getRequestQueue().cancelAll("login");
                return_NOK();
                finish();
            }
        }
    };
    
    /**
     * Parses an info.js reply, applies it to the DVR info, marks `http_infojs` as done and then
     * calls `returnOK`, which returns only if `http_login` is already 1.
     */
    private Response.Listener<String> infojsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            http_goal.put("http_infojs", 1);
            
            Map<String, String> parsedInfoJs = NfApiInfoJsRequest.parseInfoJs(response);
            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(parsedInfoJs);
            
            returnOK();
        }
    };
    
    /**
     * Handles failure of the https retry with the same steps as the non-connection error branch
     * above.
     */
    private Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
    	@Override
        public void onErrorResponse(VolleyError error) {
    		http_goal.put("http_infojs", -1);
    		Toast.makeText(LoginActivity.this.getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
            mRequestManager.getRequestQueue().cancelAll("login");
            return_NOK();
            finish();
        }
    };
}
