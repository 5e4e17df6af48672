/*
 * Stand-in for Google's GCM client library (com.google.android.gcm, not served): only the members
 * this app calls. There is no real GCM here, so nothing registers: the state is read from the
 * shared preferences "com.google.android.gcm" ("regId", "onServer"), empty unless a run puts it there.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** The registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	private GCMRegistrar() {
	}
}
