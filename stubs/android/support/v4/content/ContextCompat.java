/*
 * Stand-in for the Android support library's ContextCompat (android.support.v4, not served):
 * a small replacement with the one member the app calls, handing on to the framework's own
 * permission check.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
}
