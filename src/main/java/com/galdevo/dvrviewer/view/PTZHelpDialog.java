package com.galdevo.dvrviewer.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.galdevo.dvrviewer.R;

/** What the live view's PTZ controls do, shown from its help button. */
public class PTZHelpDialog extends AlertDialog {

	public PTZHelpDialog(Activity activity) {
		super(activity);
		setTitle(R.string.ptz_help_title);
		setMessage(activity.getString(R.string.ptz_help_msg));
		setButton(BUTTON_POSITIVE, "Ok", (OnClickListener) null);
	}
}
