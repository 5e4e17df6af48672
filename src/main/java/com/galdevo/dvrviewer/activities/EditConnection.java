/*
 * Edits one saved connection record, chosen by the "_id" extra. onResume opens the DBAdapter,
 * fills the form from the row through init and closes it again. Save reads the form, checks it
 * with isValidated, writes the row with updateConnection and finishes with RESULT_OK; Cancel
 * finishes with RESULT_CANCELED. exDvrServerName, kept by init, lets the record keep its own name
 * without failing the duplicate-name check.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.Validator;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

public class EditConnection extends Activity {
	private static final int URL_TYPE_IPV4 = 101;
	private static final int URL_TYPE_MACADDR = 102;

	private EditText mDvrServerName;
	private EditText mUrl;
	private EditText mHttpPort;
	private EditText mRtspPort;
	private EditText mUserId;
	private EditText mUserPw;
	private CheckBox mAuto_login;
	private TextView txtHttpPort;
	private TextView txtRtspPort;
	private TextView mTitle;
	
	private long mRowId;

	private String dvrServerName;
	private String exDvrServerName;
	private String url;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;

	DBAdapter da = DBAdapter.getInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for the
    // custom title to apply.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    
		setContentView(R.layout.edit_connection);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// btnMap sits in the custom title layout, so it is found through the window and hidden on
		// this screen.
		getWindow().findViewById(R.id.btnMap).setVisibility(View.GONE);
    mTitle = findViewById(R.id.menu_conn_title);
    mTitle.setText(R.string.menu_conn_edit);
    	
    Bundle extras = getIntent().getExtras();
				
		// A missing "_id" gives 0 from getLong, and init then finds no row unless one has that id.
		mRowId = extras.getLong("_id");
		mDvrServerName = findViewById(R.id.dvr_server_name);
		mUrl = findViewById(R.id.url);
		mHttpPort = findViewById(R.id.http_port);
		mRtspPort = findViewById(R.id.rtsp_port);
		mUserId = findViewById(R.id.user_id);
		mUserPw = findViewById(R.id.user_pw);
		mAuto_login = findViewById(R.id.chk_auto_login);

		txtHttpPort = findViewById(R.id.txt_httpport);
		txtRtspPort = findViewById(R.id.txt_rtspport);
		
		Button btnSave = findViewById(R.id.save);
		Button btnCancel = findViewById(R.id.cancel);
		
		da.open();
		init(da);
		da.close();

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dvrServerName = mDvrServerName.getText().toString();
				url = mUrl.getText().toString();
				// An empty field becomes Integer.MIN_VALUE, which isValidated rejects through its
				// "<= 0" check when the field is visible.
				if (mHttpPort.getText().toString().equals("")) {
					httpPort = Integer.MIN_VALUE;
				} else {
					httpPort = Validator.stringToInt(mHttpPort.getText().toString());	// too many digits: asked for a port, as when empty
				}
				if (mRtspPort.getText().toString().equals("")) {
					rtspPort = Integer.MIN_VALUE;
				} else {
					rtspPort = Validator.stringToInt(mRtspPort.getText().toString());
				}
				userId = null;
				userPw = null;
				userId = mUserId.getText().toString();
				userPw = mUserPw.getText().toString();
				int auto_login = 0;
				if (mAuto_login.isChecked()){
				   auto_login = 1;
				}
				
				// Example: http "80" and rtsp "554" pass; http "70000" fails the range check with
				// the toast "70000" followed by the range message.
				if(isValidated(dvrServerName, url, httpPort, rtspPort, userId, userPw)){
				   da.open();
				   da.updateConnection(mRowId, dvrServerName, url, httpPort, rtspPort,
				      userId, userPw, auto_login, null, null, -1);
				   da.close();
				   setResult(RESULT_OK);
				   finish();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	}
	
	private void init(DBAdapter da) {
		Cursor c = da.fetchConnection(mRowId);

		// If no row is found, every field keeps its layout default.
		if (c != null && c.getCount() > 0) {

			dvrServerName = c.getString(c.getColumnIndexOrThrow("dvr_server_name"));
			exDvrServerName = dvrServerName;
			url = c.getString(c.getColumnIndexOrThrow("url"));
			httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
			rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
			userId = c.getString(c.getColumnIndexOrThrow("user_id"));
			userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));
			int auto_login = c.getInt(c.getColumnIndexOrThrow("auto_login"));

			// Fill in the fields that have stored values.
			if (!Validator.isBlankOrNull(dvrServerName)) {
				mDvrServerName.setText(dvrServerName);
			}
			if (!Validator.isBlankOrNull(url)) {
				mUrl.setText(url);
			}
			// A stored port of zero or less shows a blank field, so the user has to enter a new
			// one before saving.
			if(httpPort > 0) {
				mHttpPort.setText(String.valueOf(httpPort));
			}
			else {
				mHttpPort.setText(null);
			}
			if(rtspPort > 0) {
				mRtspPort.setText(String.valueOf(rtspPort));
			} else {
				mRtspPort.setText(null);
			}
			if (!Validator.isBlankOrNull(userId)) {
				mUserId.setText(userId);
			}
			if (!Validator.isBlankOrNull(userPw)) {
				mUserPw.setText(userPw);
			}
			// auto_login is stored as an int, where 1 means checked and any other value unchecked.
			if (auto_login==1){
				mAuto_login.setChecked(true);
			} else 
			{
				mAuto_login.setChecked(false);
			}
		 }

		c.close();
	}
	
	private boolean isValidated(String dvrServerName, String url, int httpPort, int rtspPort, String userId, String userPw){
	  
	  boolean ret = true;
    da.open();
    // Looks up rows with the typed name; only the count is used, for the duplicate-name check
    // below.
    Cursor mCursor = da.fetchConnection(dvrServerName);
    da.close();
   	
		// check DVR server name
		if(Validator.isBlankOrNull(dvrServerName)){ 
			Toast.makeText(this, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show();
			ret = false;
		}else if(!dvrServerName.equals(exDvrServerName)&&mCursor.getCount()!=0){ //check if connection name exists
      Toast.makeText(this, "'"+dvrServerName+"' "+getString(R.string.add_dvr_err_serverexist), Toast.LENGTH_SHORT).show();
      ret = false;
		}else if(Validator.isBlankOrNull(url)){ // check URL
			Toast.makeText(this, getString(R.string.add_dvr_err_url), Toast.LENGTH_SHORT).show();
		    ret = false; 
		}else if(mHttpPort.getVisibility() == View.VISIBLE && httpPort <= 0){ // check http port null
			Toast.makeText(this, getString(R.string.add_dvr_err_httpport), Toast.LENGTH_SHORT).show();
			ret = false; 
		}else if(mHttpPort.getVisibility() == View.VISIBLE && httpPort > 65535){ // check http port range
			Toast.makeText(this, httpPort + getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
			ret = false; 
		}else if(mRtspPort.getVisibility() == View.VISIBLE && rtspPort <= 0){ // check rtsp port null
			Toast.makeText(this, getString(R.string.add_dvr_err_rtsport), Toast.LENGTH_SHORT).show();
			ret = false; 
		}else if(mRtspPort.getVisibility() == View.VISIBLE && rtspPort > 65535){ // check rtsp port range
			Toast.makeText(this, rtspPort + getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
			ret = false; 
		}else if(!Validator.isBlankOrNull(userId) && Validator.isBlankOrNull(userPw)){
		}
		mCursor.close();
		return ret;
	}
}
