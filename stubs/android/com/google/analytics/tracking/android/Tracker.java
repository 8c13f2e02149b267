// Stand-in for Google Analytics v2 (an analytics service, not rebuilt): it only logs.
package com.google.analytics.tracking.android;

public final class Tracker {
	public void sendView(String view) {
		Log.d("view " + view);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("event " + category + " " + action + " " + label + " " + value);
	}
}
