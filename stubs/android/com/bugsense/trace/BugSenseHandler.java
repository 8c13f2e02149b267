// Stand-in for BugSense (a crash-reporting service, not rebuilt): it does nothing.
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
