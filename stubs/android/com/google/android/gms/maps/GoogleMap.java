// Stand-in for Google Maps Android API v2 (a renderer, not served by any registry). It keeps the
// markers, the camera and the listeners, and draws a plain view: the shown info window on top, then
// one tappable row per marker (its icon and title). A row tap does what a marker tap does; a tap on
// the shown info window calls the info-window listener. Camera changes are reported on the main
// looper after the move, as the real map reports them after it renders.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.InfoWindowHost {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean myLocationEnabled;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private FrameLayout infoWindow;
	private LinearLayout rows;
	private Marker shownMarker;

	View createView(Context context) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		infoWindow = new FrameLayout(context);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		root.addView(infoWindow);
		root.addView(rows);
		render();
		return root;
	}

	private void render() {
		if (rows == null)
			return;
		rows.removeAllViews();
		for (final Marker marker : markers) {
			TextView row = new TextView(rows.getContext());
			row.setText(marker.getTitle());
			if (marker.getIcon() != null && marker.getIcon().resourceId != 0)
				row.setCompoundDrawablesWithIntrinsicBounds(marker.getIcon().resourceId, 0, 0, 0);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap never moves the camera here; Google Maps also centers the camera on
					// the marker when the listener is missing or returns false.
					if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
						marker.showInfoWindow();
				}
			});
			rows.addView(row);
		}
	}

	@Override
	public void showInfoWindow(final Marker marker) {
		View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (view == null && infoWindowAdapter != null)
			view = infoWindowAdapter.getInfoContents(marker);
		// The default window shows only the title here; the default window of Google Maps also
		// shows the snippet.
		if (view == null) {
			TextView title = new TextView(infoWindow.getContext());
			title.setText(marker.getTitle());
			view = title;
		}
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		infoWindow.removeAllViews();
		infoWindow.addView(view);
		infoWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		shownMarker = marker;
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (shownMarker == marker) {
			infoWindow.removeAllViews();
			infoWindow.setOnClickListener(null);
			shownMarker = null;
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		markers.add(marker);
		render();
		return marker;
	}

	public void clear() {
		if (shownMarker != null)
			hideInfoWindow(shownMarker);
		markers.clear();
		render();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		reportCamera(null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		camera = update.position;
		reportCamera(callback);
	}

	private void reportCamera(final CancelableCallback callback) {
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(position);
				// onCancel is never called here; Google Maps calls it when another camera move
				// interrupts the animation.
				if (callback != null)
					callback.onFinish();
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only stored: no location layer or button is drawn, unlike Google Maps.
		myLocationEnabled = enabled;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}
}
