// Stand-in for Google Analytics v2 (an analytics service, not rebuilt): its debug log.
package com.google.analytics.tracking.android;

public final class Log {
	public static void d(String message) {
		android.util.Log.d("GAV2", message);
	}
}
