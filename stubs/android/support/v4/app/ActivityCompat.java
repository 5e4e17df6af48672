/*
 * Stand-in for the Android support library's ActivityCompat (android.support.v4, not served):
 * a small replacement with the one member the app calls, handing on to the framework's own
 * runtime permission request (API 23+), which answers through onRequestPermissionsResult.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
