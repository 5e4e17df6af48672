/*
 * Service that logs each lifecycle callback under the tag "PDC" and otherwise keeps the base
 * Service behavior.
 */
package com.dallaria;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PdcService extends Service {
	private static final String TAG = "PDC";

	private PdcWrapper pdcWrapper;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Returning null gives binding clients no interface.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

}
