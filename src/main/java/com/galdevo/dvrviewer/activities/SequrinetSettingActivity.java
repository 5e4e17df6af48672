/*
 * Shows whether the user is logged in to the remote service account and runs the logout chain,
 * with all login state held in the "PrefName" SharedPreferences. onResume rebuilds the layout from
 * those prefs and builds the Volley queue that every request here uses. A logout touch calls
 * deleteToken, which deletes the stored push-token index on the server. Its listeners then call
 * sequrinet_logout, whose listeners call logoutComplete to clear the stored keys and reset the
 * layout. When no token index is stored, getMobilePushToken fetches one and selectTokenListener
 * saves it for a later logout.
 */
package com.galdevo.dvrviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.google.android.gcm.GCMRegistrar;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetSettingActivity extends Activity {
	/**
	 * Every request in this class is added to this queue, so sending requests relies on onResume
	 * having built it.
	 */
	protected RequestQueue requestQueue;
	HttpStack httpstack = new NfOkHttpStack();
	/**
	 * 200 is used both as the server's JSON "code" for success and as the result code passed on to
	 * the calling activity.
	 */
	private static final int LOGIN_SUCCESS = 200;
	/**
	 * The request codes are never checked in onActivityResult; only the result code decides what
	 * happens.
	 */
	private static final int OPEN_LOGIN_SEQURI = 102;
	private static final int PRIVACY_PROTECTION = 300;
	private Activity activity;

	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	/**
	 * Shown by deleteToken before its request is queued, and dismissed by the logout listeners or
	 * by the 401 branch of deleteTokenListener.
	 */
	ProgressDialog prg;
	
	private WebView privacy;
	private String url;

	private DBAdapter mDBAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sequrinetsetting);
		// Kept so the anonymous listeners below can use the activity as their Context.
		activity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("testestt", "" + GCMRegistrar.getRegistrationId(this));
		Log.e("testest", "" + GCMRegistrar.isRegistered(this));
		Log.e("testest", "" + GCMRegistrar.isRegisteredOnServer(this));

		// The request queue is built on the first resume and kept. The layout below is rebuilt from
		// prefs, so returning from the login screen shows the current state.
		try {
			RequestManager.init(getBaseContext());
			if (requestQueue == null)
				requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mDBAdapter = DBAdapter.getInstance(activity);

		// shared 파일 오픈
		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);

		// 시큐리넷 로그인 정보 가져옴
		boolean Sequri_login = prefs.getBoolean("SequriAutologin", false);
		// The ID shown falls back to "1" when no ID is stored.
		String IPEX_login = prefs.getString("SequriID", "1");
		prefs.getString("X-AUTH-TOKEN", "none");

		if (Sequri_login) {
			findViewById(R.id.securinet_setting_login_layout)
					.setVisibility(View.GONE);
			findViewById(R.id.securinet_setting_logout_layout)
					.setVisibility(View.VISIBLE);
			TextView txt_id = findViewById(R.id.txt_id_info);
			txt_id.setText(IPEX_login);
			ImageButton sequrinet_used_check_easyip = findViewById(R.id.sequrinet_used_check_easyip);
			sequrinet_used_check_easyip
					.setImageResource(R.drawable.sequrinet_used_check);
			ImageButton sequrinet_used_check_push = findViewById(R.id.sequrinet_used_check_push);
			if (prefs
					.getBoolean(
							"enablePush",
							false))
				sequrinet_used_check_push
						.setImageResource(R.drawable.sequrinet_used_check);
			else
				sequrinet_used_check_push
						.setImageResource(R.drawable.sequrinet_unused_check);
			// An index of -1 means none is stored, so one is fetched now and logout has an index
			// to delete later.
			if(prefs.getInt("mobileTokenIDX", -1) == -1){
				getMobilePushToken();
			}

			// In both states the two check icons get their images and are then hidden.
			sequrinet_used_check_easyip.setVisibility(android.view.View.GONE);
			sequrinet_used_check_push.setVisibility(android.view.View.GONE);
		} else {
			findViewById(R.id.securinet_setting_login_layout)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.securinet_setting_logout_layout)
					.setVisibility(View.GONE);

			ImageButton sequrinet_used_check_easyip = findViewById(R.id.sequrinet_used_check_easyip);
			sequrinet_used_check_easyip
					.setImageResource(R.drawable.sequrinet_unused_check);
			ImageButton sequrinet_used_check_push = findViewById(R.id.sequrinet_used_check_push);
			sequrinet_used_check_push
					.setImageResource(R.drawable.sequrinet_unused_check);
			
			sequrinet_used_check_easyip.setVisibility(android.view.View.GONE);
			sequrinet_used_check_push.setVisibility(android.view.View.GONE);
		}

		// 개인정보 처리 방침
		Button btn_privacy = findViewById(R.id.btn_privacy);
		btn_privacy.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the policy screen only when the finger lifts; returning true consumes the
				// event.
				if (event.getAction() == MotionEvent.ACTION_UP){
					Intent intent = new Intent();
					intent.setClass(activity, PrivacyProtectionPolicyActivity.class);
					startActivityForResult(intent,PRIVACY_PROTECTION);

				}
				return true;
			}
		});
		
		// 시큐리넷 로그인
		Button btn_login = findViewById(R.id.btn_securinet_login);
		btn_login.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(activity,
							SequrinetLoginActivity.class);
					startActivityForResult(intent, OPEN_LOGIN_SEQURI);
				}
				// Unlike the other two listeners this returns false, so the touch still goes on to
				// the button's default handling.
				return false;
			}
		});

		// 시큐리넷 로그아웃
		// IPEX 로그아웃을 해야하며, / 로그인 할때 발생한 토큰 정보를 삭제해 주면 된다.
		Button btn_logout = findViewById(R.id.btn_securinet_logout);
		btn_logout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					deleteToken();
				}
				return true;
			}
		});
	}
	
	/**
	 * First step of logout. With a stored index of 7 it sends DELETE "/service/user/token/info/7"
	 * carrying the auth token. With no index it starts a fetch and reports failure, so the user
	 * has to tap again once the index is stored.
	 */
	private void deleteToken(){
		JSONObject jParam = new JSONObject();
		int idx = prefs.getInt("mobileTokenIDX", -1);
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		if(idx == -1){
			getMobilePushToken();
			Toast.makeText(activity, getString(R.string.ipex_logout_failed), Toast.LENGTH_SHORT).show();
		}else{
			IpexApiRequest request = new IpexApiRequest(Request.Method.DELETE, "/service/user/token/info/" + idx, jParam, deleteTokenListener, deleteTokenErrorListener);
			try {
				// An AuthFailureError while adding the header is only logged, and the request is
				// still queued.
				Map<String,String> map = request.getHeaders();
				map.put("X-AUTH-TOKEN", authToken);
				request.setHeaders(map);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			
			// The dialog is shown before queueing so the response listeners can dismiss it.
			prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waitlogout), true);
			requestQueue.add(request);
		}
	}

	/**
	 * Reads "code", which stays 0 when missing and so ends in the network-error toast. On 200 it
	 * stores the "tokenIdx" of the first element of "data"; a malformed body there is only logged.
	 */
	private Response.Listener<JSONObject> selectTokenListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			int code = 0;

			try {
				code = response.getInt("code");
			} catch (Exception e) {
			}
			if (code == LOGIN_SUCCESS) {
				try {
					int idx = response.getJSONArray("data").getJSONObject(0)
							.getInt("tokenIdx");
					
					SharedPreferences prefs = activity.getSharedPreferences("PrefName",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("mobileTokenIDX", idx);
					edit.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (code == 400) {
				Toast.makeText(activity,
						getString(R.string.parametererror), Toast.LENGTH_SHORT)
						.show();
			} else if(code == 500){
				Toast.makeText(activity,
						getString(R.string.servererror), Toast.LENGTH_SHORT)
						.show();
			}else if(code == 501){
				Toast.makeText(activity,
						getString(R.string.macaddrerror), Toast.LENGTH_SHORT)
						.show();
			}else {
				Toast.makeText(activity,
						getString(R.string.networkerror), Toast.LENGTH_SHORT)
						.show();
			}

		}
	};

	private Response.ErrorListener selectTokenErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(activity, getString(R.string.networkerror),
					Toast.LENGTH_SHORT).show();
		}
	};
	

	/**
	 * Second step of logout: posts to the logout path with the stored auth token. Any exception
	 * while building or queueing is logged and no request is sent.
	 */
	private void sequrinet_logout() {
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		
		try {
			JSONObject jParam = new JSONObject();
			IpexApiRequest request = new IpexApiRequest(
									"/j_spring_security_logout", 
									jParam, 
									logoutListener,
									logoutErrorListener);
			try {
				Map<String,String> map = request.getHeaders();
				map.put("X-AUTH-TOKEN", authToken);
				request.setHeaders(map);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// The dialog is dismissed and the local login state cleared before the code is read,
			// so the screen shows logged-out even when the server reports an error.
			prg.dismiss();
			logoutComplete();
			try {
				int code = response.getInt("code");
				if (LOGIN_SUCCESS == code) {
					mDBAdapter.open();
					// On success each saved connection whose column 6 is not an empty string is
					// deleted by the integer in column 5. A null in column 6 also counts as not
					// empty. For example, a row with "abc" in column 6 and 12 in column 5 leads to
					// deleteConnection_SequrinetIdx(12).
					Cursor mDBCursor = mDBAdapter.fetchAllConnectionInfo_for_sequri();
					
					while(mDBCursor.moveToNext()){
						if(!"".equals(mDBCursor.getString(6))){
							mDBAdapter.deleteConnection_SequrinetIdx(mDBCursor.getInt(5));
						}
					}
					mDBAdapter.close();
					
				} else if (code ==400) {
					Toast.makeText(activity,
							getString(R.string.parametererror),
							Toast.LENGTH_SHORT).show();
				} else if(code == 500){
					Toast.makeText(activity,
							getString(R.string.servererror), Toast.LENGTH_SHORT)
							.show();
				}else if(code == 501){
					Toast.makeText(activity,
							getString(R.string.macaddrerror), Toast.LENGTH_SHORT)
							.show();
				}else {
					Toast.makeText(activity,
							getString(R.string.networkerror), Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * A transport failure still clears the local login state, just as a server reply does.
	 */
	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			prg.dismiss();
			logoutComplete();
		}
	};
	
	/**
	 * Lists the user's tokens with the stored auth token; selectTokenListener saves the index that
	 * deleteToken needs. Called from onResume and from deleteToken when no index is stored.
	 */
	public void getMobilePushToken(){
		JSONObject jParam = new JSONObject();
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		
		IpexApiRequest request = new IpexApiRequest("/service/user/token/infos", jParam,
													selectTokenListener, selectTokenErrorListener);
		try {
			Map<String,String> map = request.getHeaders();
			map.put("X-AUTH-TOKEN", authToken);
			request.setHeaders(map);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		
		requestQueue.add(request);
	}
	
	private Response.Listener<JSONObject> deleteTokenListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {

			int code = 0;
			try {
				code = response.getInt("code");
			} catch (Exception e) {
				
			}

			// A response without a code leaves it as 0 and goes on to the server logout.
			if (code == LOGIN_SUCCESS) {
				// Only on 200 are the token index and push flag removed before moving on to the
				// server logout.
				edit = prefs.edit();
				edit.remove("mobileTokenIDX");
				edit.remove("enablePush");
				edit.commit();
				
				sequrinet_logout();

			} else if (code == 401) {
				// 401 means the auth token was rejected. The dialog is closed and a fresh login is
				// tried; on success deleteToken runs again and shows a new dialog. On failure only
				// an alert is shown, and the stored login state is kept.
				prg.dismiss();
				SequrinetLoginModule module = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {

					@Override
					public void funcAfterLogin() {
						deleteToken();
					}
					@Override
					public void failToLogin() {
						new AlertDialog.Builder(activity)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(getString(R.string.logout))
						.setMessage(getString(R.string.logoutnetworkerror))
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {}
								}).create().show();
					}
				});
				module.sequrinetLogin();
			} else {
				// Any other code still goes on to the server logout, so a failed token delete does
				// not block it.
				sequrinet_logout();
			}
		}
	};
	
	/**
	 * A transport error on the token delete still goes on to the server logout.
	 */
	private Response.ErrorListener deleteTokenErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			sequrinet_logout();
		}
	};
	
	/**
	 * Removes every stored login key, including the auth token and token index, and resets the
	 * views to the same logged-out look that onResume builds.
	 */
	private void logoutComplete(){
		edit = prefs.edit();
		edit.remove("SequriID");
		edit.remove("SequriIDPWSave");
		edit.remove("SequriAutologin");
		edit.remove("mobileTokenIDX");
		edit.remove("mobileToken");
		edit.remove("X-AUTH-TOKEN");
		edit.commit();

		// 시큐리넷 로그아웃 성공시 아래 설정
		LinearLayout loginLayout = findViewById(R.id.securinet_setting_login_layout);
		loginLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.securinet_setting_logout_layout)
		.setVisibility(View.GONE);
		ImageButton sequrinet_used_check_easyip = findViewById(R.id.sequrinet_used_check_easyip);
		sequrinet_used_check_easyip
		.setImageResource(R.drawable.sequrinet_unused_check);
		ImageButton sequrinet_used_check_push = findViewById(R.id.sequrinet_used_check_push);
		sequrinet_used_check_push
		.setImageResource(R.drawable.sequrinet_unused_check);
		Toast.makeText(activity, getString(R.string.ipex_logged_out),
		Toast.LENGTH_SHORT).show();
	}
	
	//시큐리넷 로그인 성공시 메인 액티비티로 정보 넘겨줌
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result of 200 from either child screen finishes this activity with 200 as well.
		if (resultCode == LOGIN_SUCCESS) {
			setResult(LOGIN_SUCCESS);
			finish();
		}
	}
}
