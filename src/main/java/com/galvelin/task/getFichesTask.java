/*
 * Fetches in one call the fiches for the current map bounds and the given categories, and
 * overwrites the shared list. coordNESW must be set first, because its corners are read without a
 * check.
 */
package com.galvelin.task;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Webservice;

import java.util.ArrayList;

public class getFichesTask {

	/**
	 * Sets DataSharer.fiche to the fiches of these categories inside DataSharer.coordNESW. No list
	 * counts as an empty one.
	 */
	public static void loadFiches(Context context, ArrayList<String> categories) {
		DataSharer data = (DataSharer) context.getApplicationContext();
		LatLngBounds region = data.coordNESW;
		// The bounds go in this order: north latitude, south latitude, east longitude, west
		// longitude.
		data.fiche = Webservice.getFichesForRegionWithSpecificContent(
				categories == null ? new ArrayList<String>() : categories,
				region.northeast.latitude, region.southwest.latitude,
				region.northeast.longitude, region.southwest.longitude);
	}
}
