/*
 * Shows a paged list of push notifications fetched from a server, and opens playback at the camera
 * and moment that a tapped notification refers to. onResume sets up the HTTP stack and requests
 * page 0. An endless-scroll listener requests further pages, and one shared response listener
 * appends each page to the JSONArray data behind the adapter. A tap builds a Connection from the
 * row's fields and stored credentials, records ch and timestamp, and passes the connection to
 * LoginModule. The outcome comes back through mHandler, which starts PlaybackActivity, offers a
 * retry dialog, or (message 109) sends camera info to the server and the local database.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.EndlessScrollListener;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.NotificationCenterAdapter;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetPushNotificationCenterActivity extends Activity {
	Activity activity;
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;
	NotificationCenterAdapter adapter;
	private RequestManager mRequestManager;
	private RequestQueue mRequestQueue;
	private ProgressDialog prg;
	private ListView list;
	private Connection conn;
	/**
	 * Channel passed to playback as chId; set on each item tap before connecting.
	 */
	private int ch;
	/**
	 * The notification's unixtimestamp as a string; it is parsed only when mHandler gets
	 * CONNECT_SUCCESS.
	 */
	private String timestamp;
	
	/**
	 * Every row loaded so far. It is null until the first successful page after each resume, which
	 * makes the listener bind a new adapter instead of appending.
	 */
	JSONArray data = null;
    /**
     * Page most recently requested, kept so that a 401 retry asks for the same page again.
     */
    private int pageNo = 0;

    /**
     * Handles every push-list reply; the dialog is dismissed first because each branch ends the
     * wait.
     */
    private Response.Listener<JSONObject> getPushListListener = new Response.Listener<JSONObject>() {
    	
        @Override
        public void onResponse(JSONObject response) {
        	prg.dismiss();
        	// code stays 0 when the reply has no integer "code", which falls through to the final
        	// else and the generic network error toast.
        	int code = 0;
        	try{
            	code = response.getInt("code");
            }
        	catch(Exception e){
        		
        	}
        	if(code==200){
        		JSONArray jarray = null;
				try {
					jarray = response.getJSONArray("data");
				
	        		// Later pages are appended item by item to the existing array and the adapter
	        		// is told to refresh; the click handler reads this same array by row position.
	        		if(data!=null){
	        			for (int i = 0; i < jarray.length(); i++) {
	                        data.put(jarray.get(i));
	                    }
	        			adapter.notifyDataSetChanged();
	        		}
	        		else
	        		{
	        			// First page after a resume: the reply array becomes data and a new
	        			// adapter is bound to the list.
	        			data = jarray;
	        			adapter = new NotificationCenterAdapter(activity, data);
	        			list.setAdapter(adapter);
	        			list.invalidate();
	        		}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
        	}
        	else if(code==401){
        		// Session refused: log in to the service again. On success a new progress dialog
        		// is shown and the page is fetched again; on failure an alert whose OK closes this
        		// screen.
        		SequrinetLoginModule seLoginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
							
							@Override
							public void funcAfterLogin() {
								prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
								// retries the page that was refused (getPushList keeps it in pageNo)
								getPushList(pageNo);
							}
							
							@Override
							public void failToLogin() {
								new AlertDialog.Builder(activity).setIcon(R.drawable.alert_dialog_icon).setTitle(getString(R.string.logout))
				    				.setMessage(getString(R.string.logoutnetworkerror))
				    				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    					public void onClick(DialogInterface dialog, int whichButton) {
				    						finish();
				    					}
				    				})
				    				.create().show();
								
							}
						});
						seLoginModule.sequrinetLogin();
        	}
        	else if(code==400){
        		// The known error codes map to specific toasts; any other value, including 0, gets
        		// the generic network error.
        		Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
        	}
        	else if(code==500){
        		Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
        	}
        	else if(code==501){
        		Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
        	}
        	else{
        		Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        	}
            return;
        }
    };
    private Response.ErrorListener getPushListErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError arg0) {
        	// Transport failures close the dialog and show the network error, with no retry.
        	prg.dismiss();
        	Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and its layout set
		// after it, or the title bar is not replaced.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.notificationcenter);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);		
		activity = this;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();

		// The map button of the shared custom title is hidden on this screen.
		ImageButton btnMap = this.getWindow().findViewById(R.id.btnMap);
		btnMap.setVisibility(View.GONE);
		
		//데이터 불러오는 부분,,
		RequestManager.init(activity);
		// The shared RequestManager's HTTP stack is replaced before any request is queued.
		HttpStack stack;
		stack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(stack);
    	
    	// prefs must be set before getPushList, which reads the auth token from it.
    	prefs = activity.getSharedPreferences("PrefName", MODE_PRIVATE);
    	edit = prefs.edit();
    	// The last argument makes the dialog cancelable, so the user can dismiss the wait early.
    	prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
        getPushList(0);
        
        Button img_title_back = this.getWindow().findViewById(R.id.img_title_back);
        img_title_back.setVisibility(View.VISIBLE);
        img_title_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					onBackPressed();	
				}
				return true;
			}
		});
        
        list = findViewById(R.id.noticenter_listview);
        // A new dialog is opened only when none is showing, so a visible one is not replaced
        // during scrolling loads.
        list.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            	if(!prg.isShowing())
            		prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
                getPushList(page);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The list position indexes data directly, so rows and array entries must stay
					// in the same order.
					JSONObject obj = (JSONObject) data.get(position);
					String msgstr = obj.getString("message");
					// "message" holds JSON text that is parsed a second time to read type,
					// unixtimestamp and params.
					JSONObject msg = new JSONObject(msgstr);
					String ipaddr = obj.getString("camUrl");
					int httpport = Integer.parseInt(obj.getString("camHttpPort"));
					int rtspport = Integer.parseInt(obj.getString("camRtspPort"));
					String mac = obj.getString("camMacAddress");
					
					msg.getString("type");
					String inputMode = obj.getString("camAdvanced");
					int camIdx = obj.getInt("camIdx");
					if(inputMode==null){
						inputMode = "a";
					}
					
					TextView serverName = view.findViewById(R.id.noticenter_servername);
					// Stored user id, password and auto-login flag for this camIdx come from
					// columns 2 to 4; with no row they stay null, null and 0.
					DBAdapter mDBAdapter= DBAdapter.getInstance(activity);
					mDBAdapter.open();
			    	Cursor c = mDBAdapter.fetchConnection_for_Sequri(1L, camIdx);
			    	
					String userId = null;
					String userPw = null;
					int autoLogin = 0;
					
			    	if(c.getCount() != 0){
			    		userId = c.getString(2);
			    		userPw = c.getString(3);
			    		autoLogin = c.getInt(4);
			    	}
			    	c.close();
					mDBAdapter.close();
					
					
					// The connection gets id 0 and takes its display name from the tapped row's
					// view.
					conn = new Connection(0L, serverName.getText().toString(), ipaddr, httpport, rtspport, userId, userPw, autoLogin, true, mac, camIdx, inputMode);
					timestamp = msg.getString("unixtimestamp");
					
					JSONArray params = msg.getJSONArray("params");
					// Channel is derived from the first param: an Integer is zero-based and gets 1
					// added (0 gives channel 1); a numeric string is used as is ("3" gives 3);
					// non-numeric text or an empty params array give 1.
					if(params.length()>=1){
						Object tempObject = params.get(0);
						if(tempObject instanceof Integer){
							ch = Integer.parseInt(tempObject.toString())+1; //0부터 시작
						}
						else{
							try {
								ch = Integer.parseInt(tempObject.toString());
							} catch (NumberFormatException e) {
								ch = 1;	// a text param (no channel): the first, as with no params
							}
						}
					}
					else{
						ch = 1;
					}
					// The handler is registered before doConnect so that the connection outcome
					// reaches mHandler.
					LoginModule.getInstance().setActivity_before_doConnect(activity,mHandler);
					LoginModule.getInstance().doConnect(conn);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
        
    }
    
    /**
     * Records the page, then POSTs {pageNo, pageSize: 100} with the stored X-AUTH-TOKEN header
     * ("none" when absent). The reply goes to getPushListListener. It also sets mRequestQueue,
     * which editDVRinfo later uses.
     */
    private void getPushList(int pageNo) {
        this.pageNo = pageNo;
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
        String authToken = prefs.getString("X-AUTH-TOKEN", "none");
        
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("pageNo",pageNo);
            jParam.put("pageSize",100);
            
            IpexApiRequest request = new IpexApiRequest(Request.Method.POST,
                    "/service/v2/push/list", jParam, getPushListListener,
                    getPushListErrorListener);
            try {
                // The token is added by reading the request's header map, inserting into it, and
                // writing the map back.
                Map<String, String> map = request.getHeaders();
                map.put("X-AUTH-TOKEN", authToken);
                request.setHeaders(map);
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            mRequestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Clearing data means the page-0 reply after the next onResume builds a fresh adapter
    	// instead of appending to the old rows.
    	data=null;
    }
    
    Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LoginModule.CONNECT_SUCCESS: // 라이브 또는 재생으로 이동하는 부분
			{
				conn = (Connection) msg.obj;
				// 핸들러 에서 보낸메세지로 부터 처리해야할 동작을 수행한다.
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				// Playback starts three seconds before the notification, in milliseconds: a
				// timestamp of 1000 gives 997000.
				intent.putExtra("selTime", (Long.parseLong(timestamp)-3)*1000L);
				intent.putExtra("chId", ch);
				intent.putExtra("back", 3);
				intent.putExtra("message", 0);
				intent.putExtra("IsSequrynet", conn.getIsSequrinet());
				startActivity(intent);
			}
			break;
			case LoginModule.CONNECT_FAIL: //로그인 실패한 경우 Popup창을 다시 띄우는 부분
				// 핸들러 에서 보낸메세지로 부터 처리해야할 동작을 수행한다.
				conn = (Connection) msg.obj;
				// Auto-login is set to 1 before the retry dialog is shown with the stored
				// credentials.
				conn.setAutoLogin(1);
				LoginFailConfirmDialog dialog = new LoginFailConfirmDialog(activity, activity.getString(R.string.failtologintitle), activity.getString(R.string.failtologinmsg), 
						conn.getUserId(), conn.getUserPw(),
						new LoginFailConfirmDialog.RetryLogin() {
						
						@Override
						public void retryLogin() {
							// Before reconnecting, LoginModule's flags are reset; null or empty
							// credentials only show a toast.
							LoginModule.connectedDDNSFlag = true;
							LoginModule.getInstance().connectState = LoginModule.NOCONNECT;
							
							if(conn.getUserId()==null || conn.getUserPw()==null || conn.getUserId().equals("") || conn.getUserPw().equals("") ){
								Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
							}
							else{
								LoginModule.getInstance().doConnect(conn);
							}
							
						}
						@Override
						public void failLogin() {
							
						}
				});
				dialog.show();
				break;
			case 109:
				// Message 109 carries a Connection whose details are sent to the server and saved
				// locally.
				conn = (Connection) msg.obj;
				editDVRinfo(conn);
				break;
			default:
				break;
			}
		}
    };
    
    /**
     * PUTs the camera name, MAC, URL, camIdx and ports with the auth token ("" when absent). It
     * then updates the local row, including the stored SequriID, right after queueing, without
     * waiting for the reply. It relies on mRequestQueue having been set by getPushList.
     */
    private void editDVRinfo(Connection con) {
		SharedPreferences prefs = activity.getSharedPreferences("PrefName", MODE_PRIVATE);
		//네트워크 함수 시작
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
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
        try {
			Map<String, String> map = request.getHeaders();
			map.put("X-AUTH-TOKEN", authToken);
			request.setHeaders(map);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
        mRequestQueue.add(request);
        
        
        String sequriId = prefs.getString("SequriID", "");
        DBAdapter mDBAdapter= DBAdapter.getInstance(activity);
    	mDBAdapter.open();
    	mDBAdapter.updateConnection_SequrinetIdx(con.getDvrServerName(), 
    			con.getHost(), 
    			con.getHttpPort(), 
    			con.getRtspPort(), 
    			con.getUserId(), 
    			con.getUserPw(), 
    			con.getAutoLogin(),
    			con.getMacAddress(),
    			sequriId,
    			con.getSequrinetCamIdx());

    	mDBAdapter.close();
	}
    
	/**
	 * Only a 401 reply triggers action: log in again and repeat editDVRinfo with the current conn;
	 * if login fails, an alert appears whose OK just closes it. Other codes are ignored.
	 */
	private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
        	int code = 0;
        	try{
            	code = response.getInt("code");
            }
        	catch(Exception e){
        		
        	}
        	if(code==200){
        		
        	}
        	else if(code==401){
        		SequrinetLoginModule seLoginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
							
							@Override
							public void funcAfterLogin() {
								editDVRinfo(conn);
							}
							
							@Override
							public void failToLogin() {
								new AlertDialog.Builder(activity).setIcon(R.drawable.alert_dialog_icon).setTitle(getString(R.string.logout))
			    				.setMessage(getString(R.string.logoutnetworkerror))
			    				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int whichButton) {
			    					}
			    				})
			    				.create().show();
							}
						});
						seLoginModule.sequrinetLogin();
        	}
        }
    };
    /**
     * Transport errors for the camera update are dropped without any message.
     */
    private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError arg0) {
        }
    };
}
