/*
 * Lets a user request password recovery by ID. Touching the find button posts the ID with type "e"
 * and language "en" to the find-password endpoint and shows a progress dialog until a reply
 * arrives. A 200 reply swaps the request panel for a result panel showing the returned email;
 * other codes and network errors show a toast and leave the request panel up. onResume resets the
 * panels, registers the touch listeners and creates the shared request queue once.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class SequrinetFindPasswordActivity extends Activity{
	
	Activity activity;
	EditText edt_id;
	protected RequestQueue requestQueue;
	/**
	 * One HTTP stack reused by the queue built in onResume.
	 */
	private HttpStack httpstack = new NfOkHttpStack();
	/**
	 * Created on each find tap and dismissed by whichever listener answers, so both listeners
	 * depend on it having been set.
	 */
	ProgressDialog prg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.findpassword);
		activity = this;
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		
		
		// Each resume restores the request panel, so a previously shown result is hidden again on
		// return.
		LinearLayout req = findViewById(R.id.layout_findpasswd_request);
		req.setVisibility(View.VISIBLE);
		LinearLayout result = findViewById(R.id.layout_findpasswd_result);
		result.setVisibility(View.GONE);
		
		// The queue is built on the first resume and kept (each one starts its own threads).
		try {
			RequestManager.init(getBaseContext());
			if (requestQueue == null)
				requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Button btn_find = findViewById(R.id.btn_findpasswd);
		btn_find.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_UP; returning false leaves the event unconsumed.
				if(event.getAction() == MotionEvent.ACTION_UP){
					EditText id = findViewById(R.id.edt_findpasswd_id);
					String userId = id.getText().toString();
					
					JSONObject jParam = new JSONObject();
					try {
						jParam.put("type", "e");
						jParam.put("language", "en");
						jParam.put("userId", userId); 
					} catch (JSONException e) {
						e.printStackTrace();	            
					}
					// An empty ID is still sent; the reply's code decides the outcome.
					IpexApiRequest jsObjRequest = new IpexApiRequest("/service/user/find/password",
							jParam, findpasswdListener, findpasswdErrorListener);
					
					// The last argument makes the dialog cancelable; the title string is also used
					// as its message.
					prg = ProgressDialog.show(activity,
							getString(R.string.waittitle),
							getString(R.string.waittitle), true, true);
					requestQueue.add(jsObjRequest);
				}
				return false;
			}
	    });
		
		Button btn_close = findViewById(R.id.btn_findpasswd_close);
		btn_close.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					finish();
				}
				return false;
			}
	    });
		
		ImageButton findpasswdclose = findViewById(R.id.findpasswdclose);
		findpasswdclose.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					finish();
				}
				// Unlike the two buttons, this image button consumes every touch event.
				return true;
			}
	    });	
		
	}
	
	private Response.Listener<JSONObject> findpasswdListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
        	// Dismissed first, so the dialog closes whatever code comes back.
        	prg.dismiss();
        	int code = 0;
        	try {
    			code = jsonObject.getInt("code");
    		}catch(Exception e){
    			
    		}  
        	// 400, 500 and 501 each have their own toast; any other code, including 0 when "code"
        	// is missing, shows the network error toast.
        	if(code == 200){
        		try {
    				JSONObject data = jsonObject.getJSONObject("data");
    				String email = data.getString("email");
    				TextView txt_email = findViewById(R.id.txt_findpasswd_email);
    				txt_email.setText("[ "+email+" ] "+getString(R.string.findpasswdresult) );
    				txt_email.invalidate();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        		// The panels switch even when parsing the email failed, leaving the text as it
        		// was.
        		LinearLayout req = findViewById(R.id.layout_findpasswd_request);
        		req.setVisibility(View.GONE);
        		LinearLayout result = findViewById(R.id.layout_findpasswd_result);
        		result.setVisibility(View.VISIBLE);
        	}
        	else if(code == 400){
        		Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
        	}
        	else if(code == 500){
        		Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
        	}
        	else if(code == 501){
        		Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
        	}else{
        		Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        	}
        }
	};
	 
	private Response.ErrorListener findpasswdErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {  
        	prg.dismiss();
			Toast.makeText(getBaseContext(), R.string.networkerror, Toast.LENGTH_SHORT).show();
        }
    };
}
