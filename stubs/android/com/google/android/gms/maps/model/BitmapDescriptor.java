// Stand-in for Google Maps Android API v2 (not served by any registry): a marker icon, by resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
