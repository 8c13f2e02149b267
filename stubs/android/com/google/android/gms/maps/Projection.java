// Stand-in for Google Maps Android API v2 (not served by any registry): the region the camera
// shows, 360/2^zoom degrees of longitude wide and half as high, around the target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		// The view's size plays no part here, unlike the real map, whose region depends on it.
		double halfWidth = 180 / Math.pow(2, camera.zoom);
		double halfHeight = halfWidth / 2;
		LatLng target = camera.target;
		return new VisibleRegion(new LatLngBounds(
				new LatLng(target.latitude - halfHeight, target.longitude - halfWidth),
				new LatLng(target.latitude + halfHeight, target.longitude + halfWidth)));
	}
}
