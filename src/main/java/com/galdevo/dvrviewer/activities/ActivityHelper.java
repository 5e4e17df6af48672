package com.galdevo.dvrviewer.activities;

import android.app.Activity;

/** Holds the activity it was made for; VideoPlayBaseActivity makes one for itself. */
public class ActivityHelper {

	private final Activity activity;

	private ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}
}
