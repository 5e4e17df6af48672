/*
 * Collects a camera's name, MAC address, login, address and ports in a form, registers or updates
 * the camera with a JSON web request, and on success stores it in the local database and in the
 * shared ITX.serverList. onResume reads the "funcNum" extra to pick add, edit or QR-prefilled
 * mode, fills the form and wires every touch handler. Saving from the DDNS tab first asks the
 * device for its MAC through tryRenewMacAddress, whose success listener fills the MAC field and
 * calls editCam; the MAC tab calls editCam directly. editCam checks the input and sends an add
 * request or a PUT update, and the matching listener saves the result or, on code 401, logs in
 * again and reruns editCam. Fields such as mac, userId, userPw, camIdx, the ports and autologin
 * are written by editCam and read later by the listeners, so editCam must run before a response
 * arrives.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.CheckPermissionDialog;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule.AfterLogin;
import com.galdevo.dvrviewer.activities.util.ServerInfo;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response listeners are field initialisers, so they see the same field values that editCam
 * and tryRenewMacAddress last wrote.
 */
public class AddConnectionForSequrinet extends Activity {
	/**
	 * insertMAC and insertDDNS act as two tabs, and the touch handlers keep exactly one of them
	 * checked. insertMAC starts checked in onCreate, so the MAC layout shows first.
	 */
	private ToggleButton insertMAC;
	private ToggleButton insertDDNS;
	/**
	 * Shown before each network request and dismissed by the listeners. It is built in onResume,
	 * which runs before any save tap can reach pgd.show().
	 */
	ProgressDialog pgd;
	private Activity activity;
	
	private DBAdapter   mDBAdapter = null;
    /**
     * Values of the "funcNum" intent extra. Without that extra the screen runs as a plain add.
     */
    private final int ADD_SERVER_SEQURI = 103;
    private final int EDIT_SERVER_SEQURI = 104;
    private final int ADD_SERVER_BY_QRCODE = 108;
    private String mac;
    private String url;
    private String userId;
    private String userPw;
    /**
     * Stored as 1 or 0 in the database rows and in ServerInfo.
     */
    private int autologin = 0;
    private String serverName;
    /**
     * Comes from the "idx" extra in edit mode or from "data.camIdx" in an add response. The PUT
     * body sends it as camIdx.
     */
    private int camIdx;
    /**
     * Both ports are overwritten only when their field holds text, so an empty field keeps the
     * previous value, which starts at 0.
     */
    private int rtspPort;
    private int httpPort;
    final private int CAMERA_PERMISSION = 1000;
    /**
     * Kept so the update listener can read "idx" again and onActivityResult can write scanned
     * values back as extras.
     */
    private Intent intent;
    private int funcNum = ADD_SERVER_SEQURI;

    /**
     * editCam sends its requests through this queue; tryRenewMacAddress uses RequestManager's
     * queue instead.
     */
    protected RequestQueue requestQueue;
    private HttpStack httpstack = new NfOkHttpStack();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, and the custom title layout
		// can be set only after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_connection_to_sequrinet);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		activity = this;
		insertMAC = findViewById(R.id.MAC);
		insertDDNS = findViewById(R.id.DDNS);
		insertMAC.setChecked(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageButton btnMap = getWindow().findViewById(R.id.btnMap);
		btnMap.setVisibility(View.GONE);
		
		// funcNum is read again on every resume, so the mode always follows the launching intent.
		intent = getIntent();
		funcNum = intent.getIntExtra("funcNum",ADD_SERVER_SEQURI);
		mDBAdapter = DBAdapter.getInstance(activity);
		
		CheckBox chk_manually = findViewById(R.id.chk_manually);
		// Edit mode fills every field from the extras. Ports arrive as int extras defaulting to 0,
		// so a missing "rtspport" shows as "0" rather than an empty field.
		if(funcNum==EDIT_SERVER_SEQURI) {
			camIdx = intent.getIntExtra("idx",0);
			url = intent.getStringExtra("url");
	        int rtspport = intent.getIntExtra("rtspport", 0);
	        int httpport = intent.getIntExtra("httpport", 0);
	        serverName = intent.getStringExtra("serverName");
	        userId = intent.getStringExtra("userId");
	        userPw = intent.getStringExtra("userPw");
	        mac = intent.getStringExtra("mac");
	        autologin = intent.getIntExtra("autologin", 0);
	        intent.getStringExtra("inputmode");
	        
	        EditText edt_serverName = findViewById(R.id.dvr_server_name_for_sequrinet);
	        EditText edt_macaddr = findViewById(R.id.macaddr_add);
	        EditText edt_userId = findViewById(R.id.user_id_for_sequrinet);
	        EditText edt_userPw = findViewById(R.id.user_pw_for_sequrinet);
	        EditText edt_url = findViewById(R.id.ipaddr_add);
	        EditText edt_rtspport = findViewById(R.id.rtspport_add);
	        EditText edt_httpport = findViewById(R.id.httpport_add);
	        CheckBox chk_autologin = findViewById(R.id.chk_auto_login_for_sequrinet);
	        
	        edt_serverName.setText(serverName);
	        edt_macaddr.setText(mac);
	        edt_userId.setText(userId);
	        edt_userPw.setText(userPw);
	        edt_url.setText(url);
	        edt_rtspport.setText(Integer.toString(rtspport));
	        edt_httpport.setText(Integer.toString(httpport));
	        if (autologin == 1) {
	            chk_autologin.setChecked(true);
	        } else {
	            chk_autologin.setChecked(false);
	        }
	        
	        chk_manually.setVisibility(View.GONE);
		}
		
		// QR mode reads the ports as String extras, unlike edit mode, and copies them into the
		// fields unchanged.
		if(funcNum==ADD_SERVER_BY_QRCODE) {
			EditText edt_macaddr = findViewById(R.id.macaddr_add);
			EditText text = findViewById(R.id.ipaddr_add);
			EditText edt_rtspport = findViewById(R.id.rtspport_add);
			EditText edt_httpport = findViewById(R.id.httpport_add);
			url = intent.getStringExtra("url");
			String rtspport = intent.getStringExtra("rtspport");
			String httpport = intent.getStringExtra("httpport");
			mac = intent.getStringExtra("mac");
			
			edt_macaddr.setText(mac);
			text.setText(url);
			edt_rtspport.setText(rtspport);
			edt_httpport.setText(httpport);
		}
		
		try { 
            RequestManager.init(activity);
            if (requestQueue == null)	// built once: each queue starts its own threads
                requestQueue = MyVolley.newRequestQueue(activity, httpstack);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		chk_manually.setVisibility(View.GONE);
		LinearLayout layout_mac = findViewById(R.id.Mac);
		LinearLayout layout_ddns = findViewById(R.id.layout_connectinfo);
		// Brings the layouts in line with whichever tab is checked. onResume also runs on return
		// from the scanner, so the chosen tab stays visible.
		if(insertMAC.isChecked()) {
			insertMAC.setTextColor(Color.WHITE);
			layout_mac.setVisibility(View.VISIBLE);
			layout_ddns.setVisibility(View.GONE);
		}
		if(insertDDNS.isChecked()) {
			insertDDNS.setTextColor(Color.WHITE);
			layout_mac.setVisibility(View.GONE);
			layout_ddns.setVisibility(View.VISIBLE);
		}
		// Returning true consumes every touch, so the ToggleButton never runs its own toggle. The
		// handler sets both states itself, so tapping the tab that is already checked leaves it
		// checked.
		insertMAC.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP) {
					insertDDNS.setChecked(false);
		    		insertMAC.setChecked(true);
		    		insertMAC.setTextColor(Color.parseColor("#FFFFFF"));
					insertDDNS.setTextColor(Color.parseColor("#555D69"));
					LinearLayout layout_mac = findViewById(R.id.Mac);
		    		LinearLayout layout_ddns = findViewById(R.id.layout_connectinfo);
		    		
		    		layout_mac.setVisibility(View.VISIBLE);
		    		layout_ddns.setVisibility(View.GONE);
		    		
		    		// The newly shown layout fades in over 1200 ms.
		    		Animation ani = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
					ani.setDuration(1200);
					layout_mac.startAnimation(ani);
				}
				return true;
			}
		});
		insertDDNS.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP) {
					insertDDNS.setChecked(true);
		    		insertMAC.setChecked(false);
		    		insertDDNS.setTextColor(Color.parseColor("#FFFFFF"));
		    		insertMAC.setTextColor(Color.parseColor("#555D69"));
		    		LinearLayout layout_mac = findViewById(R.id.Mac);
		    		LinearLayout layout_ddns = findViewById(R.id.layout_connectinfo);
		    		layout_mac.setVisibility(View.GONE);
		    		layout_ddns.setVisibility(View.VISIBLE);
		    		
		    		Animation ani = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
					ani.setDuration(1200);
					layout_ddns.startAnimation(ani);
				}
				return true;
			}
		});
		
		pgd = new ProgressDialog(activity);
        pgd.setMessage("Please wait");
        pgd.setCancelable(true);
		
        Button save_add_sequrinet_server = findViewById(R.id.save_add_sequrinet_server);
        // The DDNS tab resets ITX.SSL to "http" before each lookup, so every save first tries
        // plain http and the error listener can fall back to https once. The MAC tab sends the
        // typed MAC straight to editCam.
        save_add_sequrinet_server.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(insertDDNS.isChecked()) {
						ITX.SSL="http";
						tryRenewMacAddress();
					} else {
						editCam();
					}
				}
				return true;
			}
		});
        Button cancel_add_sequrinet_server = findViewById(R.id.cancel_add_sequrinet_server);
        // Returning false lets the button still run its normal press handling after finish() is
        // called.
        cancel_add_sequrinet_server.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP) {
					finish();
				}
				return false;
			}
		});
        
        RelativeLayout btnQrcode = findViewById(R.id.conn_add_by_qrcode_for_sequrinet);
        // Acts on ACTION_DOWN, unlike the other buttons. A runtime CAMERA check is needed only
        // above API 22 (LOLLIPOP_MR1), where camera access must be granted at run time.
        btnQrcode.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED ){
                        String title = getString(R.string.qr_permission_title);
                        String msg = getString(R.string.qr_permission_msg);
                        // proceed() asks the system for CAMERA with request code 1000, which
                        // onRequestPermissionsResult matches; back() leaves the screen unchanged.
                        final CheckPermissionDialog permissiondialog = new CheckPermissionDialog(activity,CAMERA_PERMISSION,title,msg,new CheckPermissionDialog.TryCheckPermission() {
                            @Override
                            public void proceed() {
                                ActivityCompat.requestPermissions(activity,new String[]{android.Manifest.permission.CAMERA},CAMERA_PERMISSION);
                            }

                            @Override
                            public void back() {

                            }
                        });
                        permissiondialog.show();
                    }
                    else {
                        Intent intent = new Intent("com.dallaria.zxing.client.android.SCAN");
                        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                        // Request code 3008 is the one onActivityResult checks to read the scan.
                        startActivityForResult(intent, 3008);
                    }

                }
                return true;
            }
        });

        // Starts the looping hint animation on the finger image.
        finger_appear();
        // This listener runs before the CheckBox's own click handling toggles it, so isChecked is
        // the state from before this tap. A box that was checked and is now being cleared hides
        // the connection layout. Its final state also sets "advanced" in editCam: "m" when
        // checked, "a" when not.
        chk_manually.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP) {
					CheckBox chk_manually = findViewById(R.id.chk_manually);
					LinearLayout layout_connectinfo = findViewById(R.id.layout_connectinfo);
					
					if (chk_manually.isChecked()) {
						layout_connectinfo.setVisibility(View.GONE);
					} else {
						layout_connectinfo.setVisibility(View.VISIBLE);
						Animation ani = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
						ani.setDuration(1200);
						layout_connectinfo.startAnimation(ani);
					}
				}
				return false;
			}
		});
	}

    @Override
    public void onRequestPermissionsResult(int resultCode, String[] permissions, int[] grantResult){
        // The first parameter carries the request code. A grant starts the same scanner intent as
        // the direct path in onResume.
        if(resultCode== CAMERA_PERMISSION){
            if(grantResult[0]==PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent("com.dallaria.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, 3008);
            }
            else
                Log.e("QRCODE","Permission error");
        }
    }
	
	/**
	 * Fades the finger hint out over 2500 ms, then sets it to GONE so it does not snap back once
	 * the animation ends.
	 */
	private void finger_fadeout() {
		ImageView imageView = findViewById(R.id.finger);
	
		Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		ani.setDuration(2500);
		ani.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ImageView imageView = findViewById(R.id.finger);
				imageView.setVisibility(View.GONE);
			}
		});
		imageView.startAnimation(ani);
	}
	
    /**
     * Installs a new NfOkHttpStack in the RequestManager singleton and sends through that
     * manager's queue. The credentials are saved to the fields so the later editCam and any retry
     * use the same values.
     */
    private void tryRenewMacAddress() {
        RequestManager.init(this);
        HttpStack httpstack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(httpstack);
        RequestManager mRequestManager = RequestManager.getInstance();
        RequestQueue mRequestQueue = mRequestManager.getRequestQueue();

        EditText ipaddress_add = findViewById(R.id.ipaddr_add);
        EditText edt_userId = findViewById(R.id.user_id_for_sequrinet);
        EditText edt_userPw = findViewById(R.id.user_pw_for_sequrinet);
        EditText edt_httpport = findViewById(R.id.httpport_add);
        userId = edt_userId.getText().toString();
        userPw = edt_userPw.getText().toString();

        //query the device for its mac address; setMacListener then continues with editCam
        url = ipaddress_add.getText().toString();
        // The port is checked before pgd.show(), so a rejected value such as "70000" shows only a
        // toast and no progress dialog. An empty field keeps the previous httpPort, which starts
        // at 0.
        if (edt_httpport.getText().toString().length() > 0) {
            httpPort = Validator.stringToInt(edt_httpport.getText().toString());	// too many digits: refused below
            if (httpPort < 0 || httpPort > 65535) {
                Toast.makeText(activity, edt_httpport.getText() + getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        pgd.show();
        NfApiSystemInfoRequest sysInfoRequest = null;
        try {
            // The scheme comes from ITX.SSL, so the same call serves both the http try and the
            // https retry.
            sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.POST, ITX.SSL, url, httpPort, NfApiSystemInfoRequest.makeParam(), setMacListener, setMacErrorListener);
            sysInfoRequest.setUserNamePassword(userId, userPw);
            // The activity is set as the request tag, which is what Volley's cancelAll(Object)
            // matches.
            sysInfoRequest.setTag(this);
            mRequestQueue.add(sysInfoRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * editCam reads the MAC from the field, not from a field variable, so the field is set before
     * editCam is called. The value is taken from the "macaddr" key of the parsed response.
     */
    private Response.Listener<String> setMacListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            String mac = NfApiStringRequest.parseString(response).get("macaddr");
            EditText edt_macaddr = findViewById(R.id.macaddr_add);
            edt_macaddr.setText(mac);
            editCam();
            pgd.dismiss();
        }
    };

    /**
     * The first failure while ITX.SSL is "http" switches it to "https" and retries once. A second
     * failure finds "https" and goes on to the toasts. For example, http fails, SSL becomes https,
     * the retry fails, and the user sees a network or login message.
     */
    private Response.ErrorListener setMacErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            if (ITX.SSL.equals("http")) {
                ITX.SSL = "https";
                pgd.dismiss();
                tryRenewMacAddress();
                return;	// the https try answers for itself
            }
            pgd.dismiss();

            // AuthFailureError is treated as bad credentials; every other Volley error is reported
            // as a network problem.
            if (error instanceof AuthFailureError) {
                Log.e("setMacaddr", "timeout error");
                Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(activity, getString(R.string.logoutnetworkerror), Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * Plays a 2500 ms fade-in together with an upward move. The AnimationSet(true) makes both
     * parts share one interpolator. onAnimationEnd calls this method again, so the hint repeats in
     * a loop.
     */
    private void finger_appear() {
		ImageView imageView = findViewById(R.id.finger);
		
		Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		AnimationSet aniset = new AnimationSet(true);
		ani.setDuration(2500);
		aniset.addAnimation(ani);
		
		//translate
		Animation ani1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0.1f,Animation.RELATIVE_TO_SELF,-0.3f);
		ani1.setDuration(2500);
		aniset.addAnimation(ani1);
		
		aniset.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				finger_appear();
			}
		});
		imageView.startAnimation(aniset);
	}
    
    /**
     * Handles the add response. A missing or unreadable "code" leaves it at 0, which falls through
     * to the generic network-error toast.
     */
    private Response.Listener<JSONObject> regist_deviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        	int code = 0;
        	
        	try {
				code = response.getInt("code");
			} catch (Exception e) {}
        	
        	if(200==code) {
        		JSONObject camera;
        		
        		String contractNo = "";
        		boolean https = false;
        		String url = "";
        		String camName = "";
        		int localHttpPort = 0;
        		int localRtspPort = 0;
        		
        		
        		// A JSONException stops parsing partway, so the fields not yet read keep their
        		// defaults (empty strings, ports 0, camIdx unchanged). The save below still runs.
        		try {
					camera = response.getJSONObject("data");
					camIdx = camera.getInt("camIdx");
					contractNo = camera.getString("contractNo");
					https = camera.getBoolean("https");
					url = camera.getString("url");
					camName = camera.getString("camName");
					localHttpPort = camera.getInt("localHttpPort");
					localRtspPort = camera.getInt("localRtspPort");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
        		// Without a stored "SequriID" the rows are saved under "1".
        		SharedPreferences settings = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
        		String Sequri_login = settings.getString("SequriID", "1");
    			// Writes the account row and closes the adapter, then addServerToLocallist opens
    			// it again to write the connection row.
    			mDBAdapter.open();
        		mDBAdapter.addConnection_for_sequri(mac, userId, userPw, autologin, camIdx, serverName, Sequri_login);
    			mDBAdapter.close();
        		addServerToLocallist(url,localHttpPort,localRtspPort,camIdx);
        		// The new entry's idx is the negated list size plus one: with 2 entries already
        		// present it is -3. The name comes from the server's camName, not from the typed
        		// serverName.
        		ITX.serverList.add(new ServerInfo(
                        (ITX.serverList.size()+1)*-1,
                        camName,
                        null,
                        true,
                        mac,
                        userId,
                        userPw,
                        camIdx,
                        url,
                        localHttpPort,
                        localRtspPort,
                        autologin,
                        "m",
                        contractNo,
                        https));
        		
        		pgd.dismiss();
        		finish();
        	} else {
        		pgd.dismiss();
        		// After a new login, editCam resends the whole form from the current fields. If
        		// the login fails, an alert is shown whose OK button does nothing more.
        		if(code==401) {
        			// session expired: log in again, then retry
        			new SequrinetLoginModule(activity,new AfterLogin() {
						
						@Override
						public void funcAfterLogin() {
							editCam();
						}
						
						@Override
						public void failToLogin() {
							new AlertDialog.Builder(activity)
							.setIcon(R.drawable.alert_dialog_icon)
							.setTitle(getString(R.string.logout))
							.setMessage(getString(R.string.logoutnetworkerror))
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							}).create().show();
						}
					}).sequrinetLogin();
        		} else if(code==400) {
        			Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
        		} else if(code==500) {
        			Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
        		} else if(code==501) {
        			Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
        		} else {
        			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        		}
        	}
        }
    };
    
    private Response.ErrorListener regist_deviceErrorListener = new Response.ErrorListener() {
    	
        @Override
        public void onErrorResponse(VolleyError arg0) {
			// Transport failures of the add request only close the dialog and report a network
			// error.
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();		
        	}
    };
    


    /**
     * Every value is read again from the fields, so a scanned or looked-up value counts only once
     * it is in its field. The checks run in order: ports, name, ID/password, then MAC. pgd is
     * shown only after all of them pass, so an early return leaves no dialog open.
     */
    private void editCam() {
    	EditText edt_serverName = findViewById(R.id.dvr_server_name_for_sequrinet);
        EditText edt_macaddr = findViewById(R.id.macaddr_add);
        EditText edt_userId = findViewById(R.id.user_id_for_sequrinet);
        EditText edt_userPw = findViewById(R.id.user_pw_for_sequrinet);
        CheckBox chk_autologin = findViewById(R.id.chk_auto_login_for_sequrinet);
        EditText ipaddress_add = findViewById(R.id.ipaddr_add);
        EditText edt_httpport = findViewById(R.id.httpport_add);
        EditText edt_rtspport = findViewById(R.id.rtspport_add);
        
        serverName = edt_serverName.getText().toString();
        mac = edt_macaddr.getText().toString();
        userId = edt_userId.getText().toString();
        userPw = edt_userPw.getText().toString();
        url = ipaddress_add.getText().toString();

        if (edt_httpport.getText().toString().length() > 0) {
            httpPort = Validator.stringToInt(edt_httpport.getText().toString());	// too many digits: refused below
            if (httpPort < 0 || httpPort > 65535) {
                Toast.makeText(activity, edt_httpport.getText() + getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (edt_rtspport.getText().toString().length() > 0) {
            rtspPort = Validator.stringToInt(edt_rtspport.getText().toString());	// too many digits: refused below
            if (rtspPort < 0 || rtspPort > 65535) {
                Toast.makeText(activity, edt_rtspport.getText() + getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Only the checked case writes autologin here. Otherwise it keeps the value from the edit
        // intent, or its starting 0.
        if (chk_autologin.isChecked()) {
            autologin = 1;
        }

        if (serverName.length() < 1) {
            Toast.makeText(activity, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userId.length() < 1 || userPw.length() < 1) {
            Toast.makeText(activity, "Input ID / PWD", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked: "001122334455" (12 characters) passes, while "00:11:22" (8)
        // is rejected.
        if (mac.length() < 12) {
            Toast.makeText(activity, getString(R.string.add_dvr_err_mac), Toast.LENGTH_SHORT).show();
            return;
        }
        pgd.show();
        // Both add modes send the same body. camInfoIdx is always 1 and "sync" is the string
        // "true", not a boolean.
        if(funcNum == ADD_SERVER_SEQURI || funcNum == ADD_SERVER_BY_QRCODE) {
        	//auth token sent as the X-AUTH-TOKEN header
            SharedPreferences settings = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
            String auth_token = settings.getString("X-AUTH-TOKEN", "");
        	
        	JSONObject jParam = new JSONObject();
            try {
                jParam.put("camName",serverName);
                jParam.put("camMacAddress", mac);
                jParam.put("camInfoIdx", 1);
                jParam.put("url", url);
                jParam.put("httpPort", httpPort);
                jParam.put("rtspPort", rtspPort);
                jParam.put("sync", "true");
                CheckBox chk_manually = findViewById(R.id.chk_manually);
                String addertype = "a";
                if(chk_manually.isChecked()) addertype = "m";
                jParam.put("advanced", addertype);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This constructor takes no method argument, unlike the edit path, which passes
            // Request.Method.PUT.
            IpexApiRequest request = new IpexApiRequest("/service/ucg/info", jParam, regist_deviceListener, regist_deviceErrorListener);

            try {
				// The header map is fetched, the token is added and the map is set back. If
				// getHeaders throws AuthFailureError, the request is still queued without the
				// token.
				Map<String, String> map = request.getHeaders();
				map.put("X-AUTH-TOKEN", auth_token);
				request.setHeaders(map);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
            
            requestQueue.add(request);
        	
        } else if(funcNum == EDIT_SERVER_SEQURI) {
            SharedPreferences settings = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
            String auth_token = settings.getString("X-AUTH-TOKEN", "");
        	
            
        	JSONObject jParam = new JSONObject();
            try {
                jParam.put("camName", serverName);
                jParam.put("camMacAddress", mac);
                jParam.put("camInfoIdx", 1);
                jParam.put("url", url);
                jParam.put("camIdx", camIdx);
                jParam.put("httpPort", httpPort);
                jParam.put("rtspPort", rtspPort);
                jParam.put("sync", "true");
                
                CheckBox chk_manually = findViewById(R.id.chk_manually);
                String addertype = "a";
                if(chk_manually.isChecked()) addertype = "m";
                
                jParam.put("advanced", addertype);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            IpexApiRequest request = new IpexApiRequest(Request.Method.PUT, "/service/ucg/info", jParam, update_deviceListener, update_deviceErrorListener);
            try {
				Map<String, String> map = request.getHeaders();
				map.put("X-AUTH-TOKEN", auth_token);
				request.setHeaders(map);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
            requestQueue.add(request);
        }
    }
    
    /**
     * Handles the PUT response. pgd is dismissed before the code is checked, so every outcome
     * closes it.
     */
    private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        	int code = 0;
        	
        	try {
				code = response.getInt("code");
			} catch (Exception e) {}
        	
        	pgd.dismiss();	
        	if(200==code) {
        		mDBAdapter.open();
                SharedPreferences settings = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
                String sequriId = settings.getString("SequriID", "");
        		EditText ipaddress_add = findViewById(R.id.ipaddr_add);
        		EditText edt_httpport = findViewById(R.id.httpport_add);
        		EditText edt_rtspport = findViewById(R.id.rtspport_add);
        		String inIp = ipaddress_add.getText().toString();
        		int inhttp = 0;
        		// Integer.parseInt is applied to text that editCam has already checked. An empty
        		// field stores port 0.
        		if (edt_httpport.getText().toString().length() > 0) {
        			inhttp = Integer.parseInt(edt_httpport.getText().toString());
        		}
        		int inrtsp = 0;
        		if (edt_rtspport.getText().toString().length() > 0) {
        			inrtsp = Integer.parseInt(edt_rtspport.getText().toString());
        		}
        		CheckBox chk_autologin = findViewById(R.id.chk_auto_login_for_sequrinet);
        		if (chk_autologin.isChecked()) {
        			autologin = 1;
        		} else {
        			autologin = 0;
        		}
        		
        		// Two rows are updated: the connection row keyed by SequriID and camIdx, and the
        		// account row keyed by the intent's "idx".
        		mDBAdapter.updateConnection_SequrinetIdx(serverName, inIp, inhttp, inrtsp, userId,userPw, autologin, mac, sequriId, camIdx);
        		Toast.makeText(activity, getString(R.string.ipex_registered), Toast.LENGTH_SHORT).show();
        		mDBAdapter.updateConnection_for_sequri(mac, userId, userPw, autologin, intent.getIntExtra("idx", 0));
        		mDBAdapter.close();
        		// The ServerInfo whose idx equals the intent's "idx" is replaced, keeping its
        		// contractNo (held in swver) and https flag. The new idx is its position negated,
        		// so the entry at position 2 becomes -2 and the one at position 0 becomes 0.
        		for(int i = 0 ; i< ITX.serverList.size() ; i++){
                    if (ITX.serverList.get(i).idx == intent.getIntExtra("idx", 0)) {
                    	String contractNo = ITX.serverList.get(i).swver;
                    	boolean https = ITX.serverList.get(i).https;
                    	ITX.serverList.set(i,new ServerInfo(
                						i*-1,
                                        serverName,
                						null,
                						true,
                						mac,
                						userId,
                						userPw,
                						camIdx,
                						url,
                						inhttp,
                						inrtsp,
                						autologin,
                						"m",
                						contractNo,
                						https));
                	}
        		}
        		Toast.makeText(activity, getString(R.string.save_server_list), Toast.LENGTH_SHORT).show();
        		finish();
        	}
        	else if(code==401) {
        		new SequrinetLoginModule(activity,new AfterLogin() {
					
					@Override
					public void funcAfterLogin() {
						editCam();
					}
					
					@Override
					public void failToLogin() {
						new AlertDialog.Builder(activity)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(getString(R.string.logout))
						.setMessage(getString(R.string.logoutnetworkerror))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						}).create().show();
					}
				}).sequrinetLogin();
        	} else if(code==400) {
        		Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
        	} else if(code==500) {
        		Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
        	} else if(code==501) {
        		Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
    private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError arg0) {
			// Transport failures of the update only close the dialog and report a network error.
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();		
        	}
    };
    
	/**
	 * For each value, the typed field wins and the server's value is the fallback. For example, an
	 * empty HTTP port field with a server localHttpPort of 80 stores 80. Returns the row id from
	 * addConnection.
	 */
	private long addServerToLocallist(String serverurl, int serverhttp, int serverrtsp, int camIdx) {
        
        EditText ipaddress_add = findViewById(R.id.ipaddr_add);
        EditText edt_httpport = findViewById(R.id.httpport_add);
        EditText edt_rtspport = findViewById(R.id.rtspport_add);
        String inIp;
        if(ipaddress_add.getText().toString().length()>0){
        	inIp = ipaddress_add.getText().toString();
        } else {
        	inIp = serverurl;
        }
        int inhttp;
        if (edt_httpport.getText().toString().length() > 0) {
        	inhttp = Integer.parseInt(edt_httpport.getText().toString());
        } else {
        	inhttp = serverhttp;
        }
        int inrtsp;
        if (edt_rtspport.getText().toString().length() > 0) {
        	inrtsp = Integer.parseInt(edt_rtspport.getText().toString());
        } else {
        	inrtsp = serverrtsp;
        }
        
	    SharedPreferences settings = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
	    // An account without a stored "SequriID" is saved under "1".
	    String Sequri_login = settings.getString("SequriID", "1");
	    
        long rowid;
        mDBAdapter.open();
        rowid = mDBAdapter.addConnection(serverName, inIp, inhttp, inrtsp, userId, userPw, autologin, mac, Sequri_login, camIdx);
        mDBAdapter.close();

        return rowid;
    }
	
	/**
	 * Collects the camIdx values in column 5 of the local account rows, then adds a row for each
	 * server camera whose camIdx is not among them. With local [3, 7] and server cameras 3 and 5,
	 * only 5 is added. camIdx ends as the last one added.
	 */
	private Response.Listener<JSONObject> ReqServerListListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                int code = response.getInt("code");


                if(200 == code) {
                    JSONArray arr_sequry = response.getJSONArray("data");

                    mDBAdapter = DBAdapter.getInstance(activity);

                    mDBAdapter.open();

                    Cursor c = mDBAdapter.fetchAllConnectionInfo_for_sequri();
                    ArrayList<Integer> db_userinfo_locallist_for_sequri = new ArrayList<Integer>();
                    while (c.moveToNext()) {
                        if (c.getCount() == -1) break;
                        db_userinfo_locallist_for_sequri.add(c.getInt(5));
                    }
                    c.close();

                    // store cameras from the server list that are not in the local db yet
                    for(int i = 0 ; i < arr_sequry.length() ; i++) {
                        String serverName = arr_sequry.getJSONObject(i).getString("camName");
                        String mac = arr_sequry.getJSONObject(i).getString("camMacAddress");
                        int idx = arr_sequry.getJSONObject(i).getInt("camIdx");
                        int j;
                        // The inner loop runs to the end of the list only when no local row has
                        // this camIdx, and that is the case the check below treats as new.
                        for(j = 0 ; j < db_userinfo_locallist_for_sequri.size() ; j++) {
                            if(idx == db_userinfo_locallist_for_sequri.get(j)) break;
                        }
                        if(j == db_userinfo_locallist_for_sequri.size()) {
                            SharedPreferences settings = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
                            String Sequri_login = settings.getString("SequriID", "1");
                            mDBAdapter.addConnection_for_sequri(mac, userId, userPw, autologin, idx, serverName, Sequri_login);
                            camIdx = idx;
                        }
                    }
                    mDBAdapter.close();
                    pgd.dismiss();
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Response.ErrorListener ReqServerListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError response) {
            // Shows a toast only; it does not dismiss pgd.
            Toast.makeText(activity,"ServerList receive fail",Toast.LENGTH_SHORT).show();
        }
    };
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Parsing depends only on data being non-null, not on resultCode; RESULT_OK only adds a
        // log line.
        if(requestCode == 3008){
            if(resultCode== Activity.RESULT_OK){
                Log.e("QRCode","Success :"+data.getStringExtra("SCAN_RESULT"));

            }
            if(data!=null){
                Uri qrcodeData = Uri.parse(data.getStringExtra("SCAN_RESULT"));
                String macaddr = qrcodeData.getQueryParameter("id");
                String url = qrcodeData.getQueryParameter("ddns");
                String httpport = qrcodeData.getQueryParameter("p1");
                String rtspport = qrcodeData.getQueryParameter("p2");
                if(macaddr!=null && url!=null && httpport!=null && rtspport!=null){
                    EditText edt_macaddr = findViewById(R.id.macaddr_add);
                    EditText edt_ipaddr = findViewById(R.id.ipaddr_add);
                    EditText edt_httpport = findViewById(R.id.httpport_add);
                    EditText edt_rtspport = findViewById(R.id.rtspport_add);

                    edt_macaddr.setText(macaddr);
                    edt_ipaddr.setText(url);
                    edt_httpport.setText(httpport);
                    edt_rtspport.setText(rtspport);

                    mac = macaddr;
                    this.url = url;
                    httpPort = Integer.parseInt(httpport);
                    rtspPort = Integer.parseInt(rtspport);

                    // The scanned values are written back to the held intent, with the ports
                    // stored as int extras.
                    intent.putExtra("mac",mac);
                    intent.putExtra("url",this.url);
                    intent.putExtra("httpport",httpPort);
                    intent.putExtra("rtspport",rtspPort);
                }
                else{
                    Toast.makeText(activity,"Invalid QR CODE detected",Toast.LENGTH_SHORT).show();
                }
            }



        }
    }
}
