// Stand-in for Google Maps Android API v2 (not served by any registry): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	/** Called by the map that owns the marker to show or hide its info window. */
	public interface InfoWindowHost {
		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);
	}

	private static int count = 0;
	private final String id = "m" + count++;
	private final MarkerOptions options;
	private final InfoWindowHost host;

	public Marker(MarkerOptions options, InfoWindowHost host) {
		this.options = options;
		this.host = host;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		host.hideInfoWindow(this);
	}
}
