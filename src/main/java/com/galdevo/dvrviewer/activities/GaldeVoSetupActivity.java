/*
 * Stores an HD playback preference and imports or exports the saved DVR connection list as a JSON
 * array file on external storage. onCreate wires touch listeners: the HD toggle writes "HD" or
 * "NOTHD" into the "PrefName" preferences, and the import and export buttons each build a
 * confirmation dialog. A storage permission check runs before either dialog is shown. When the
 * permission is missing, a CheckPermissionDialog asks for it, and onRequestPermissionsResult later
 * shows the dialog held in readalert or writealert. Export writes each DBAdapter row in the same
 * field layout that import reads back, and import replaces every stored connection only after all
 * entries have parsed.
 */
package com.galdevo.dvrviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.CheckPermissionDialog;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaldeVoSetupActivity extends Activity {

	
	/**
	 * Preferences named "PrefName"; the HD row reads its "HD" key at start-up and the toggle
	 * listener writes it back through edit.
	 */
	SharedPreferences prefs;
	ToggleButton hdCheck;
	Context context;
	/**
	 * Editor from prefs, shared by the HD toggle listener, which commits after each change.
	 */
	SharedPreferences.Editor edit;
	private DBAdapter  mDbAdapter = null;
	private EditText edUserId;
	private EditText edUserPwd;
	private Button loginBtn;
	private Button logoutBtn;
	private Button btn_sign_up;
	private Button pushGenerate;
	private String userId_login = null;
	private final String IPEXHOST = "http://203.0.113.10/";

	protected RequestQueue requestQueue;

	/**
	 * Permission request codes are passed both to CheckPermissionDialog and to requestPermissions,
	 * and onRequestPermissionsResult matches on them to pick which pending dialog to show.
	 */
	private final int READ_EXTERNAL_STORAGE = 1001;
	private final int WRITE_EXTERNAL_STORAGE = 1002;

	/**
	 * Starts as "1" and is overwritten in onCreate by the "macAddr" intent extra, which is null
	 * when the extra is absent.
	 */
	private String macAddr_for_PDC = "1";

	/**
	 * The import and export dialogs are rebuilt on every button press and kept in fields so the
	 * permission callback can show them after access is granted.
	 */
	private AlertDialog readalert;
	private AlertDialog writealert;

	private String regId;

	/**
	 * Given to MyVolley.newRequestQueue in onCreate as the HTTP stack behind requestQueue.
	 */
	HttpStack httpstack = new NfOkHttpStack();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; the custom title layout is then
		// set on the window, and it supplies btnMap and img_title_back.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.galdevo_setup_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		context = this;

		mDbAdapter = DBAdapter.getInstance(this);

		LinearLayout hdLayout = findViewById(R.id.layout_hd);

		if (ITX.modeSequrinet)
			hdLayout.setVisibility(View.GONE);

		hdCheck = findViewById(R.id.check_galdevo_setup_hd);



		ImageButton btnMap = getWindow().findViewById(R.id.btnMap);
		btnMap.setVisibility(View.GONE);

		prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
		edit = prefs.edit();
	
		
		
		// A missing key defaults to "NOTHD", so the toggle starts unchecked on first run.
		String HDorNot = prefs.getString("HD", "NOTHD");
		if(HDorNot.equals("HD"))		
			hdCheck.setChecked(true);			
		else
			hdCheck.setChecked(false);
		
		
		
		
		Button img_title_back = getWindow().findViewById(R.id.img_title_back);
		img_title_back.setVisibility(View.VISIBLE);

		// The listener acts only on ACTION_UP but returns true for every event, so the button
		// never handles the touch itself.
		img_title_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onBackPressed();
				}
				return true;
			}
		});
		

		String IPEX_login = prefs.getString("SequriID", "1");
		if(!IPEX_login.equals("1"))
		{

		}

		int version = Build.VERSION.SDK_INT;
      // Below API 11 the stored HD value is reset to "NOTHD" and the whole row is hidden, so the
      // option cannot be enabled there.
      if (version < Build.VERSION_CODES.HONEYCOMB) {
      		SharedPreferences.Editor edit = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit();
      		edit.putString("HD", "NOTHD");
      		edit.commit(); 
      		LinearLayout hdlayout = findViewById(R.id.layout_hd);
      		hdlayout.setVisibility(View.GONE);
      		
      	}
 

		hdCheck.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {				
				// The checked state is read before the toggle flips, so the new value is the opposite one
				if (event.getAction() == MotionEvent.ACTION_DOWN) {    
					if(hdCheck.isChecked()){				
						edit.putString("HD", "NOTHD");
						edit.commit();
					}
					else{				
						edit.putString("HD", "HD");
						edit.commit();
					}
				}					
				// Returning false lets the ToggleButton process the touch and flip its checked
				// state after the preference has been written.
				return false;
			}
		});

		
		Button btnImport = findViewById(R.id.import_server_list);

		btnImport.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The dialog is prepared on ACTION_DOWN; returning false below leaves the rest of
				// the gesture to the button.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getString(R.string.load_server_list))
							.setCancelable(false)
							.setTitle("Import")
							.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									try {
										String filePath = Environment.getExternalStorageDirectory() + "/galdeVo/serverlist.txt";
										File newPath = new File(Environment.getExternalStorageDirectory(), "galdeVo");
										if(newPath.exists() == false)
											newPath.mkdir();
										File fp= new File(filePath);
										// The file length, cast to int, sizes the read buffer. For
										// a missing file the FileInputStream constructor throws
										// FileNotFoundException, which shows the "cannot find"
										// toast.
										int filelen=(int)fp.length();
										FileInputStream fi = new FileInputStream(filePath);

										byte buffer[] = new byte[filelen];

										// A single read call is relied on to fill the whole buffer
										// before the bytes are parsed.
										fi.read(buffer);

										fi.close();

										// The whole file must be one JSON array of objects, for
										// example
										// [{"servername":"A","url":"u","httpport":"80","rtspport":"554","user":"x","pw":"y","autoLogin":"1"}].
										// Ports and autoLogin go through getString and then
										// parseInt, so "80" becomes 80.
										JSONArray jr = new JSONArray(new String(buffer));
										// every entry must read before the saved list is replaced
										for(int i = 0; i < jr.length(); i++)
										{
											JSONObject o = jr.getJSONObject(i);
											// The results are discarded; these calls exist only to
											// throw on a missing key or a non-numeric number
											// before anything is deleted.
											o.getString("servername"); o.getString("url"); o.getString("user"); o.getString("pw");
											Integer.parseInt(o.getString("httpport")); Integer.parseInt(o.getString("rtspport")); Integer.parseInt(o.getString("autoLogin"));
										}
										mDbAdapter.open();
										// Import replaces the list rather than merging into it.
										// Because validation ran first, a JSON or number error
										// leaves the existing connections untouched.
										mDbAdapter.deleteAllConnection();


										for(int i = 0; i < jr.length(); i++)
										{
											mDbAdapter.addConnection(jr.getJSONObject(i).getString("servername"),
													jr.getJSONObject(i).getString("url"),
													Integer.parseInt(jr.getJSONObject(i).getString("httpport")),
													Integer.parseInt(jr.getJSONObject(i).getString("rtspport")),
													jr.getJSONObject(i).getString("user"),
													jr.getJSONObject(i).getString("pw"),
													Integer.parseInt(jr.getJSONObject(i).getString("autoLogin")),null,null,-1);
											System.out.println(jr.getJSONObject(i).get("servername"));
											System.out.println(jr.getJSONObject(i).get("url"));
											System.out.println(jr.getJSONObject(i).get("httpport"));
											System.out.println(jr.getJSONObject(i).get("rtspport"));
											System.out.println(jr.getJSONObject(i).get("user"));
										}

										mDbAdapter.close();
										Toast.makeText(context, getString(R.string.server_list_update_done), Toast.LENGTH_SHORT).show();
									} catch (FileNotFoundException e) {
										Toast.makeText(context, getString(R.string.cannot_found_server_list), Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (JSONException | NumberFormatException e) {
										Toast.makeText(context, getString(R.string.server_list_import_failed), Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}

								}
							})
							.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					readalert = builder.create();

					// Runtime permission checks apply only above API 22; on older versions, or
					// once access is granted, the dialog is shown at once.
					if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
							ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
									PackageManager.PERMISSION_GRANTED) {

						String title = getString(R.string.storage_permission_title);
						String msg = getString(R.string.storage_permission_msg);
						// proceed requests the permission, and the result arrives in
						// onRequestPermissionsResult with this request code, which shows
						// readalert. back leaves the dialog unshown.
						CheckPermissionDialog permissiondialog = new CheckPermissionDialog(context, READ_EXTERNAL_STORAGE, title, msg, new CheckPermissionDialog.TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
							}
							@Override
							public void back() {

							}
						});
						permissiondialog.show();
					} else {
						readalert.show();
					}
				}

				return false;
			}
		});
		

		Button export = findViewById(R.id.export_server_list);

		export.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getString(R.string.save_server_list))
							.setCancelable(false)
							.setTitle("Export" )
							.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// The adapter is opened before the file work and closed after
									// the try block, so it is closed on both the success path and
									// the caught-exception paths.
									mDbAdapter.open();
									mDbAdapter.CountRecord();
									String filePath = Environment.getExternalStorageDirectory() + "/galdeVo/serverlist.txt";
									try {
										File newPath = new File(Environment.getExternalStorageDirectory(), "galdeVo");
										if(newPath.exists() == false)
											newPath.mkdir();
										FileOutputStream fo = new FileOutputStream(new File(filePath));
										fo.write("[".getBytes());
										// The flag becomes true after the first row, so commas
										// fall only between objects: three rows give [a,b,c], and
										// no rows give [].
										boolean isNeedComma = false;
										Cursor c = mDbAdapter.fetchAllConnectionInfo();
										while(c.moveToNext())
										{
											if(isNeedComma)
												fo.write(",".getBytes());

											if (c != null && c.getCount() > 0) {
												String dvrServerName = c.getString(c.getColumnIndexOrThrow("dvr_server_name"));
												String url = c.getString(c.getColumnIndexOrThrow("url"));
												int httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
												int rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));
												String userId = c.getString(c.getColumnIndexOrThrow("user_id"));
												String userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));
												int autoLogin = c.getInt(c.getColumnIndexOrThrow("auto_login"));

												Log.e("", "" + dvrServerName + url + httpPort + rtspPort + userId);

												// JSONObject.quote escapes the string fields, while
												// the numbers are written as quoted strings
												// (httpPort 80 becomes "httpport":"80") to match the
												// getString and parseInt reads done on import.
												String object = "{\"servername\":" + JSONObject.quote(dvrServerName) + ",\"url\":" + JSONObject.quote(url) + ",\"httpport\":\"" + httpPort + "\",\"rtspport\":\""
														+ rtspPort + "\",\"user\":" + JSONObject.quote(userId) + ",\"pw\":" + JSONObject.quote(userPw) + ",\"autoLogin\":\"" + autoLogin + "\"}";
												fo.write(object.getBytes());
											}
											isNeedComma = true;
										}
										fo.write("]".getBytes());

										fo.close();
										Toast.makeText(context, getString(R.string.complete_export_server_list), Toast.LENGTH_SHORT).show();
									} catch (FileNotFoundException e) {
										Toast.makeText(context, getString(R.string.cannot_found_server_list), Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}

									mDbAdapter.close();
								}
							})
							.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					writealert = builder.create();

					if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
							ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
									PackageManager.PERMISSION_GRANTED) {

						String title = getString(R.string.storage_permission_title);
						String msg = getString(R.string.storage_permission_msg);
						CheckPermissionDialog permissiondialog = new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, title, msg, new CheckPermissionDialog.TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
							}

							@Override
							public void back() {

							}
						});
						permissiondialog.show();
					} else {
						writealert.show();
					}
				}
				return false;
			}
		});

		Intent intent = getIntent();
		intent.getIntExtra("signup", 1);
		macAddr_for_PDC = intent.getStringExtra("macAddr");

		try {
			// A failure is only logged, so requestQueue can stay null if set-up throws.
			RequestManager.init(getBaseContext());
			requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Each request asks for a single permission, so only grantResults[0] is checked; an empty
	 * array, as for an interrupted request, counts as a denial and is only logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if(requestCode == WRITE_EXTERNAL_STORAGE)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				writealert.show();
			}
			else {
				Log.e("write external storage", "Permission error");
			}
		}
		if(requestCode == READ_EXTERNAL_STORAGE)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				readalert.show();
			}
			else {
				Log.e("read external storage", "Permission error");
			}
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


}
