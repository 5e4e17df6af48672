/*
 * Shows a privacy policy page in a WebView, choosing the address by the app's package name: one
 * package gets its own page and every other build a default one. JavaScript, DOM storage and zoom
 * are enabled before loading.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galdevo.dvrviewer.R;

public class PrivacyProtectionPolicyActivity extends Activity{

	private Activity activity;
	private WebView webview;

	private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacy_protection_policy);

		activity = this;

		webview = findViewById(R.id.privacy_webview);

		// Enable Javascript
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.setWebChromeClient(new WebChromeClient());
		String applicationId = getApplicationContext().getPackageName();
		url = "";
		if(applicationId.equals("com.videcon.smartviewer")){
			url = "https://www.vendor.example/privacy-policy";
		}else{
			url = "http://policy.example/";
		}
		// The load is posted to run 500 ms later on the UI thread and reads the url field at that
		// moment.
		webview.postDelayed(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl(url);
			}
		}, 500);
	}
}
