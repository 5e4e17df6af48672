/*
 * Opens playback of a camera event from a notification link. After login, the link's msgidx query
 * value is posted to the push list service, and the first returned entry supplies the camera
 * address, ports, channel and event time. A Connection is built from these plus locally stored
 * credentials and passed through LoginModule, whose results arrive on mHandler. Success starts
 * PlaybackActivity shortly before the event; failure offers a retry dialog. The fields conn, ch
 * and timestamp carry state from the server reply to the playback launch.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends Activity {
	Activity activity;
	private Connection conn;
	String macaddr;
	
	/**
	 * Used twice on success: as seconds subtracted from the event time and as the "back" extra
	 * passed to PlaybackActivity.
	 */
	private final int PREV_STEP_PUSH_ACTIVITY = 3; 
	final int CONNECT_FAIL = 101;
	
	/**
	 * Cleared just before PlaybackActivity starts, so the next resume's login finishes this
	 * activity instead of requesting the push list again.
	 */
	private boolean playbackNotStarted = true;
		
	int ch = 1;
	long timestamp = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = PushActivity.this;
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pushloginbackground);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);	        
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Login runs on every resume, including the return from PlaybackActivity, so playbackNotStarted decides
		// what happens after it.
		SequrinetLoginModule sequrinetmodule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin(){              	
        	@Override
        	public void funcAfterLogin() {
        		if(playbackNotStarted)
        		{
         			Intent intent = PushActivity.this.getIntent();
    				onRequest(intent);
        		} 		
        		else
        		{         		
        			finish();
        		}
        	}
        	
        	@Override
        	public void failToLogin() {                 		   
        		new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(getString(R.string.logout))
                .setMessage(getString(R.string.logoutnetworkerror))
                .setPositiveButton("Ok", 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	activity.finish();                    	
                    }
                })         
                .create().show();
        	}
		});		
		
		sequrinetmodule.sequrinetLogin();       	
	}
	
	/**
	 * Acts only when the intent's action is VIEW or equals the app's scheme string, or when its
	 * URI scheme equals that string; the msgidx query parameter is then forwarded to getPushList.
	 */
	private void onRequest(Intent intent){
		String action = intent.getAction();
		Uri uri = intent.getData();
		// The action is replaced with "nvidecon", which passes the action test below only if the
		// scheme string is exactly that text; otherwise the URI scheme comparison decides.
		if(getString(R.string.scheme).contains("nvidecon")){
			action = "nvidecon";
		}
		String scheme = intent.getScheme();
        String type = intent.getType();
        
		if(action.equals(Intent.ACTION_VIEW) || action.equals(getString(R.string.scheme)) || scheme.equals(getString(R.string.scheme))){
			String msgIdx = uri.getQueryParameter("msgidx");
			// retrieving msgIdx done. Now let's get contents from SERVER
			getPushList(msgIdx);
		}
	}
	  
	private void getPushList(String msgIdx){
		//Instantiate the RequestQueue.
		RequestManager.init(activity);
		HttpStack httpStack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(httpStack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
				
		SharedPreferences settings = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
		// Token read from "PrefName"; if none is stored, the literal "none" is sent.
		final String xAuthToken = settings.getString("X-AUTH-TOKEN", "none");	
			
		try{	
			JSONObject jParam = new JSONObject();
			jParam.put("msgIdx",msgIdx);		
			IpexApiRequest jsObjRequest = new IpexApiRequest(Request.Method.POST,
				"/service/v2/push/list",
				jParam,
				getPushListListener,
				getPushListErrorListener);
			
			try {
				// The request's own header map is fetched, extended with the token and set back,
				// so headers IpexApiRequest already adds are kept.
				Map<String, String> headers2 = jsObjRequest.getHeaders();
				headers2.put("X-AUTH-TOKEN", xAuthToken);
				jsObjRequest.setHeaders(headers2);    
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			
			mRequestQueue.add(jsObjRequest);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Reads the first element of "data", where "alert" and "message" are themselves JSON text that
	 * is parsed again. A missing key throws JSONException, which is printed and stops before
	 * openPlayback; any code other than 200 also does nothing.
	 */
	private Response.Listener<JSONObject> getPushListListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
        	String macaddr = null;
        	String host = null;
        	String httpPort = null;
        	String rtspPort = null;
        	String dvrServerName = null;
        	String camAdvanced = null;
        	int camIdx = 1;
        	String type = null;
        	JSONObject messageObj;
        	String camChannel = null;
        	int unixtimestamp = 0;
        	
        	
        	int code = 0;
        	try {
        		// A missing or non-numeric code leaves 0, which falls outside the 200 branch.
        		code = jsonObject.getInt("code");
        	}catch(Exception e){
        	}
        	if(code == 200){
            	JSONObject data;
				try {
					data = jsonObject.getJSONArray("data").getJSONObject(0);
					JSONObject notiMsg = new JSONObject(data.getString("alert"));
					messageObj = new JSONObject(data.getString("message"));
					
					host = data.getString("camUrl");
					httpPort = data.getString("camHttpPort");
					rtspPort = data.getString("camRtspPort");
					macaddr = data.getString("camMacAddress");
					type = messageObj.getString("type");
					camAdvanced = data.getString("camAdvanced");
					camIdx = data.getInt("camIdx");
					if(camAdvanced == null){
						camAdvanced = "a";
					}
								
					int ch = 1;
					JSONArray params = messageObj.getJSONArray("params");
					// Example: params [0, ...] gives camChannel "0" and ch 1, so server channels
					// count from zero and the app's from one; empty params or a non-integer first
					// element keeps ch at 1.
					if(params.length() >= 1){
						Object chObj = params.get(0);
						if(chObj instanceof Integer){
							camChannel = chObj.toString();
							ch = Integer.parseInt(camChannel)+1;
						}
					}
					unixtimestamp = messageObj.getInt("unixtimestamp");
					dvrServerName = data.getString("camName");
					// camAdvanced is passed as openPlayback's type parameter; the message type
					// read above is not passed on.
					openPlayback(macaddr, host, httpPort, rtspPort, ch, unixtimestamp, camAdvanced, camIdx, dvrServerName);				
				} catch (JSONException e) {
					e.printStackTrace();
    			}				
        	}
        }
 	};
	
	private Response.ErrorListener getPushListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };
	private RequestQueue mRequestQueue;
	private RequestManager mRequestManager;
	
	/**
	 * Combines the server data with credentials stored for camIdx, records ch and timestamp,
	 * builds conn, then posts to handler so the connect call runs from the main looper's queue.
	 */
	private void openPlayback(String macaddr,String host, String httpPort, String rtspPort, int ch, int sec, String type, int camIdx, String dvrServerName){
		// Ports arrive as strings; a non-numeric value throws NumberFormatException here, before
		// any field is changed.
		int httpPortInt = Integer.parseInt(httpPort);
		int rtspPortInt = Integer.parseInt(rtspPort);
		  
		String userId = null;
		String userPw = null;
		int auto_login = 0;
		// The Connection is given row ID -1.
		Long rowId = new Long(-1);            	    	
            	
		DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
     
		mDBAdapter.open();
   	 	// Looks up the saved row for camIdx with the first argument fixed at 1; columns 2, 3 and 4
   	 	// are read as user ID, password and auto-login. With no row, the credentials stay null and
   	 	// auto-login 0.
   	 	Cursor c = mDBAdapter.fetchConnection_for_Sequri(1L, camIdx);
   		if(c.getCount()!=0) {
   			userId = c.getString(2);
   			userPw = c.getString(3);    			
   			auto_login = c.getInt(4);
   		}  
   		c.close();
	
		mDBAdapter.close();

		// Static value shared through ITX, set before the connection attempt.
		ITX.macaddr = macaddr;
		
		this.ch = ch;
		this.timestamp = sec;		
    	conn = new Connection(rowId, dvrServerName, host, httpPortInt,rtspPortInt, userId, userPw, auto_login, true, macaddr, camIdx, type);
    	
        // Only the dispatch matters: handler's handleMessage does not read what, arg1 or obj.
        Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = ch;
		msg.obj = sec;
		handler.sendMessage(msg);   	    
	}	
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Registers mHandler so LoginModule reports CONNECT_SUCCESS, CONNECT_FAIL,
			// CLOSE_ACTIVITY or 109 back to this activity.
			LoginModule.getInstance().setActivity_before_doConnect(activity, mHandler);
			LoginModule.getInstance().doConnect(conn);
		}		
	};	
	
	/**
	 * In each case that carries a Connection, msg.obj replaces conn, so later steps use
	 * LoginModule's copy.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LoginModule.CONNECT_SUCCESS:
				conn = (Connection)msg.obj;
									
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				// Start time in milliseconds, three seconds before the event: timestamp 1000 gives
				// (1000 - 3) * 1000 = 997000.
				intent.putExtra("selTime", (timestamp-PREV_STEP_PUSH_ACTIVITY)*1000);
				intent.putExtra("chId",ch);
				intent.putExtra("back", PREV_STEP_PUSH_ACTIVITY);
				intent.putExtra("message", 0);
				intent.putExtra("IsSequrynet", conn.getIsSequrinet());
				
				// Must be set before startActivity so that returning here finishes the activity in
				// onResume rather than repeating the request.
				playbackNotStarted = false; 	    	  
				startActivity(intent);    			
				break;
			case LoginModule.CONNECT_FAIL:
				conn = (Connection)msg.obj;
				// Auto-login is forced on for the connection shown in the retry dialog.
				conn.setAutoLogin(1);
				LoginFailConfirmDialog confirmationDialog = new LoginFailConfirmDialog(activity, activity.getString(R.string.failtologintitle), activity.getString(R.string.failtologinmsg), conn.getUserId(), conn.getUserPw() ,new LoginFailConfirmDialog.RetryLogin() {

        			@Override
        			public void retryLogin() {
        				// Resets LoginModule's connection state before retrying; the retry runs
        				// only if both user ID and password are non-empty, otherwise a toast is
        				// shown.
        				LoginModule.getInstance().connectedDDNSFlag = true;  
        				LoginModule.getInstance().connectState = LoginModule.NOCONNECT;     			        			           			
        				
        				if(conn.getUserId() != null && conn.getUserPw() != null && conn.getUserId().equals("") == false && conn.getUserPw().equals("") == false)
        					LoginModule.getInstance().doConnect(conn);
        				else
        					Toast.makeText(activity, activity.getString(R.string.failtoconnect) , Toast.LENGTH_SHORT).show();			        			
        			}    			    	
        			@Override
        			public void failLogin() {
        				finish();			
        			}
    		        });
    		        confirmationDialog.show();
				break;
			case LoginModule.CLOSE_ACTIVITY:
				finish();
				break;
			// Code 109 from LoginModule triggers a server and local database update of this
			// camera's details.
			case 109:
				conn = (Connection)msg.obj;
				editDVRinfo(conn);
				break;
			}			
		}
	}; 
	
	/**
	 * On 200 nothing happens; on 401 a new login is made and, if it succeeds, editDVRinfo is sent
	 * again with the current conn. Other codes are ignored.
	 */
	private Response.Listener<JSONObject>  update_deviceListener = new Response.Listener<JSONObject>() {
        @Override
    	public void onResponse(JSONObject jsonObject) {
        	int code = 0;
        	try {
    			code = jsonObject.getInt("code");
    		}catch(Exception e){
    			
    		}   
        	if(code == 200){        		
        	}
        	else if(code == 401){
        		SequrinetLoginModule sequrinetmodule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin(){              	
                	@Override
                	public void funcAfterLogin() {
                		editDVRinfo(conn);
                	}
                	
                	@Override
                	public void failToLogin() {                 		   
                		new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getString(R.string.logout))
                        .setMessage(getString(R.string.logoutnetworkerror))
                        .setPositiveButton("Ok", 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })         
                        .create().show();
                	}
                }); 
        		sequrinetmodule.sequrinetLogin();    		
        	}
        }        
 	};
 	
 	private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
        @Override
    	public void onErrorResponse(VolleyError error) {
        }
    };	
	
	/**
	 * Sends the camera details with PUT on a newly created request queue, then writes them, with
	 * the stored SequriID, to the local database without waiting for the server reply. A missing
	 * token is sent here as an empty string.
	 */
	private void editDVRinfo( Connection con ) {
		SharedPreferences settings = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
		String xAuthToken = settings.getString("X-AUTH-TOKEN", "");
		
        JSONObject jParam = new JSONObject();
        try{    
        	jParam.put("camName", con.getDvrServerName());
        	jParam.put("camMacAddress", con.getMacAddress());
        	// camInfoIdx is always sent as 1.
        	jParam.put("camInfoIdx", 1);
        	jParam.put("url", con.getHost());
        	jParam.put("camIdx", con.getSequrinetCamIdx()); 
        	jParam.put("httpPort", con.getHttpPort());         	
        	jParam.put("rtspPort", con.getRtspPort());           
        	
		}catch(JSONException e1){
			e1.printStackTrace();
		}
		
		IpexApiRequest  jsObjRequest= new IpexApiRequest(Request.Method.PUT,"/service/ucg/info",jParam,update_deviceListener, update_deviceErrorListener);               
        try {
           Map<String, String> headers = jsObjRequest.getHeaders();
           headers.put("X-AUTH-TOKEN", xAuthToken);
           jsObjRequest.setHeaders(headers);    
        } catch (AuthFailureError e) {
           e.printStackTrace();
        }
        HttpStack httpStack = new NfOkHttpStack();	
        try{
        	RequestManager.init(activity);        
			RequestQueue requestQueue = MyVolley.newRequestQueue(activity, httpStack);
			requestQueue.add(jsObjRequest);
        }catch (Exception e) {
			e.printStackTrace();
        }             
        
        DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
        String sequri_id = settings.getString("SequriID", "");
         		   
      	mDBAdapter.open();
        mDBAdapter.updateConnection_SequrinetIdx(con.getDvrServerName(), con.getHost(), con.getHttpPort(), con.getRtspPort(), con.getUserId(), con.getUserPw(), con.getAutoLogin(), con.getMacAddress(), sequri_id, con.getSequrinetCamIdx());                    
        mDBAdapter.close();
	}
}
