/*
 * Logs in to the Sequrinet account using the id and password stored in the "PrefName" preferences,
 * sending them as JSON through a Volley queue. A response with code 200 stores the returned
 * X-AUTH-TOKEN, turns auto-login on and calls funcAfterLogin. A non-200 code and a network error
 * share one retry rule: the login is sent again while retryCount is below 2, so at most three
 * requests go out. After that the token, id and auto-login flag are removed and failToLogin is
 * called.
 */
package com.galdevo.dvrviewer.activities.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.galdevo.dvrviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetLoginModule {

	public interface AfterLogin{
		public void funcAfterLogin();
		public void failToLogin();
		
	}

	private Context activity;
	private AfterLogin afterfunc;
	/**
	 * Only the two listeners increment this and nothing shown resets it, so the retry budget
	 * belongs to the instance, not to one sequrinetLogin call.
	 */
	private int retryCount = 0;
	
	public SequrinetLoginModule(
			Context con,
			AfterLogin func
			)
	{
		activity = con;
		afterfunc = func;		
	}

	public void sequrinetLogin(){
		try {
			HttpStack stack = new NfOkHttpStack();
			// Each call, retries included, builds its own request queue over a fresh OkHttp-based
			// stack.
			RequestQueue requestQueue = MyVolley.newRequestQueue(activity, stack);
			SharedPreferences pref = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);;
			
			userId = pref.getString("SequriID","");
			userPwd = pref.getString("SequriPW","");
			
			// If no id is stored, nothing is sent and neither callback runs, so the caller never
			// hears back.
			if(!userId.equals(""))
			{
				
				String url ="/j_spring_security_check";
				JSONObject jParam = new JSONObject();
				jParam.put("j_username", userId);
				jParam.put("j_password", userPwd);
				
				IpexApiRequest jsobReq = new IpexApiRequest(url, jParam, loginListener, loginErrorListener);
				requestQueue.add(jsobReq);
			}
		} catch (Exception e) {

			e.printStackTrace();
			
		}
	}

	/**
	 * The id and password are filled by sequrinetLogin just before sending; prefs and edit are
	 * reused by both listeners for writing results.
	 */
	String userId;
	String userPwd;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	// 로그인 리스너.
	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>(){

		public void onResponse(JSONObject response){
			try {
				
				int nCode = response.getInt("code");
				
				if(200 == nCode){
					Toast.makeText(activity, R.string.ipex_logged_in, Toast.LENGTH_SHORT).show();
					// If "data" or the token is missing, the JSONException goes to the catch
					// below, so neither callback is called.
					String token = response.getJSONObject("data").getString("X-AUTH-TOKEN");
					
					prefs = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
					edit = prefs.edit();
					edit.putString("X-AUTH-TOKEN", token);
					edit.putBoolean("SequriAutologin", true);
					edit.commit();
					afterfunc.funcAfterLogin();
				}else{
					
					// Trace: first failure at 0 resends and becomes 1, second resends and becomes
					// 2, third takes the failure branch.
					if(retryCount<2){
						sequrinetLogin();
						retryCount++;
					}else{
						Toast.makeText(activity, R.string.ipex_login_failed, Toast.LENGTH_SHORT).show();
						prefs = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
						edit = prefs.edit();
						edit.remove("X-AUTH-TOKEN");
						edit.remove("SequriID");
						edit.remove("SequriAutologin");
						edit.commit();
						afterfunc.failToLogin();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// 로그인 실패 리스너
	private Response.ErrorListener loginErrorListener = new Response.ErrorListener(){

		public void onErrorResponse(VolleyError response) {

			// This applies the same retry count and cleanup as a non-200 response, so timeouts and
			// bad codes use one shared budget.
			if(retryCount<2){
				sequrinetLogin();
				retryCount++;
			}else{
				Toast.makeText(activity, R.string.ipex_login_failed, Toast.LENGTH_SHORT).show();
				prefs = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
				edit = prefs.edit();
				edit.remove("X-AUTH-TOKEN");
				edit.remove("SequriID");
				edit.remove("SequriAutologin");
				edit.commit();
				afterfunc.failToLogin();
			}
		}
	};
}
