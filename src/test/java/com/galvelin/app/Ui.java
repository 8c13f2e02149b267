/*
 * Drives the app's screens from the tests as a user would. openMap launches Galvelin with the
 * location providers off and follows it to the map screen. openFiche taps a row of that screen's
 * list and follows it to the fiche screen. The other helpers read row titles, text views and the
 * action bar's menu. Each step that opens a screen goes through AndroidHost.follow, which opens
 * the activity the current one started and waits for the app's AsyncTasks, so callers always see a
 * settled screen.
 */
package com.galvelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvelin.standin.AndroidHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the tests do on the screens, as a user would. */
class Ui {

	/** Galvelin launched with location off (the first launch's saved position, Annecy), then its map screen. */
	static MyMapView openMap() throws Exception {
		AndroidHost.prepare();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Galvelin starts the map screen itself; when it starts none, follow gives null and so
		// does this method.
		return (MyMapView) AndroidHost.follow(AndroidHost.launch(Galvelin.class, new Intent()));
	}

	/** The fiche screen of a row of the map screen's list, opened by a tap on that row. */
	static AffichageFiche openFiche(MyMapView map, String nom) throws Exception {
		ListView list = (ListView) map.findViewById(R.id.listView1);
		// -1 when no row bears that exact title, so nom must match a row's title as shown.
		int row = rowTitles(map).indexOf(nom);
		// performItemClick needs the row's view, built here by the adapter, and row serves as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return (AffichageFiche) AndroidHost.follow(map);
	}

	/**
	 * Builds each row through the adapter rather than reading the ListView's children, so rows not
	 * laid out on screen count too.
	 */
	static List<String> rowTitles(MyMapView map) {
		ListView list = (ListView) map.findViewById(R.id.listView1);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(text(list.getAdapter().getView(i, null, list), R.id.titre));
		return titles;
	}

	static String text(View parent, int id) {
		// id must name a TextView under parent, or this throws NullPointerException or
		// ClassCastException.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The menu the action bar shows. */
	static Menu menu(Activity activity) {
		// Throws NullPointerException when no ActionMenuView is on screen, since actionMenu then
		// gives null.
		return actionMenu(activity.getWindow().getDecorView()).getMenu();
	}

	/**
	 * Searches the view tree depth-first; the first ActionMenuView met is returned.
	 */
	private static ActionMenuView actionMenu(View view) {
		if (view instanceof ActionMenuView)
			return (ActionMenuView) view;
		// The instanceof test in the loop condition ends the loop at once for a view that has no
		// children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
