package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

/** 
 * This custom dialog is for warning when there's no authority of login. 
 * Retry button give a chance for correct login
 * Cancel button gives up the login
 */
public class LoginFailConfirmDialog extends Dialog {
	
	// Fields of dialog 
	private Context context;
	private String title = "";
	private String msg;
	private String id = "";
	private String pw = "";
	private RetryLogin login;
	
    /**
     * Custom dialog constructor
     * @param context of application can be called
     * @param title of warning
     * @param msg of warning
     * @param id user id
     * @param pw user password
     * @param listener parent's handler
     */
	public LoginFailConfirmDialog(Context context, String title, String msg, String id, String pw, RetryLogin listener) {
		super(context);
		this.context = context;
		this.title = title;
		this.msg = msg;
		this.login = listener;
		this.id = id;
		this.pw = pw;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_fail_confirm_dialog);
		
		// set title message
		TextView txt_title = findViewById(R.id.loginfail_dialog_title);
		txt_title.setText(title);
		
		// set error message
		TextView txt = findViewById(R.id.loginfail_dialog_msg);
		txt.setText(msg);
		
		// Cancel button, cancel for retry
		Button close = findViewById(R.id.btn_loginfail_cancel);
		close.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on release. Returning true consumes every touch event, so the button's
				// normal click handling never runs.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The parent is told before the dialog goes away. Each button reports exactly
					// one of failLogin or retryLogin.
					login.failLogin();
					dismiss();
				}
				return true;
			}
		});
		
		// Retry button, to correct login 
		Button ok = findViewById(R.id.btn_loginfail_retry);
		ok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					login.retryLogin();
					dismiss();
				}
				return true;
			}
		});
		// With back key and outside touches disabled, the dialog only closes through one of the
		// two buttons, so the parent always gets a callback.
		setCancelable(false);
	}
	
	/** 
	 * Call order interface between this dialog and parent/calle
	 */
	public interface RetryLogin {
		/** 
		 * Call method of retry button.
		 */
		void retryLogin();
		
		/** 
		 * Call method of cancel button.
		 */
		void failLogin();
	}
}
