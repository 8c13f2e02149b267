// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

public final class UiSettings {
	boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		// Only stored; no zoom controls are drawn.
		zoomControlsEnabled = enabled;
	}
}
