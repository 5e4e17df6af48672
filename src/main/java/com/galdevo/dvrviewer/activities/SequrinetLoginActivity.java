/*
 * Signs in to the cloud account by posting the typed ID and password as JSON to
 * "/j_spring_security_check" through a Volley queue built on NfOkHttpStack. The answer's "code"
 * decides the outcome. With 200, the ID, password, token and auto sign-in flag are stored in
 * "PrefName", the result is set to 200 and the screen closes. 401, 500 and any other code show a
 * message and leave the screen open. Network errors only show a message. The sign-up and
 * find-password buttons open their own screens.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud account sign-in screen, started for a result by the cloud settings. A sign-in saves the ID,
 * password and token in "PrefName" (read by SequrinetLoginModule and the cloud screens) and returns 200.
 */
public class SequrinetLoginActivity extends Activity {
	private static final int LOGIN_SUCCESS = 200;
	private Activity activity;
	protected RequestQueue requestQueue;
	private HttpStack httpstack = new NfOkHttpStack();
	ProgressDialog prg;
	String userId;
	String userPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sequrinet_login);
		activity = this;

		try {
			RequestManager.init(getBaseContext());
			requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.btn_sequrinet_login_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.btn_sequrinet_signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, SignupAgreementActivity.class));
			}
		});
		findViewById(R.id.btn_sequrinet_findpasswd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(activity, SequrinetFindPasswordActivity.class));
			}
		});
	}

	private void login() {
		userId = ((EditText) findViewById(R.id.edt_sequrinet_login_id)).getText().toString();
		userPwd = ((EditText) findViewById(R.id.edt_sequrinet_login_pw)).getText().toString();
		// An empty ID or password stops here with a message, before any request is sent.
		if (userId.length() < 1 || userPwd.length() < 1) {
			Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("j_username", userId);
			jParam.put("j_password", userPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog is dismissed by whichever listener answers, success or error.
		prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waittitle), true);
		requestQueue.add(new IpexApiRequest("/j_spring_security_check", jParam, loginListener, loginErrorListener));
	}

	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			prg.dismiss();
			// code stays 0 when the answer has no integer "code", which falls through to the
			// generic failure message.
			int code = 0;
			try {
				code = response.getInt("code");
			} catch (Exception e) {
			}
			if (code == LOGIN_SUCCESS) {
				try {
					// If "data" or its token is missing, the JSONException is thrown before the
					// editor is made, so nothing is saved and a server error is shown.
					String token = response.getJSONObject("data").getString("X-AUTH-TOKEN");
					SharedPreferences.Editor edit = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit();
					edit.putString("SequriID", userId);
					edit.putString("SequriPW", userPwd);
					edit.putString("X-AUTH-TOKEN", token);
					edit.putBoolean("SequriAutologin", true);
					// commit writes the values before the screen finishes, so the opener can read
					// them when the result arrives.
					edit.commit();
				} catch (JSONException e) {
					Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(activity, getString(R.string.ipex_logged_in), Toast.LENGTH_SHORT).show();
				// The same 200 is returned as the result code, which the starting screen can
				// check.
				setResult(LOGIN_SUCCESS);
				finish();
			} else if (code == 401) {
				Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
			} else if (code == 500) {
				Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, getString(R.string.ipex_login_failed), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			prg.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	};
}
