// The start: launches Galvelin under Robolectric as Android would, with the stand-in server, and
// prints what the map screen it opens shows. Run by the README's start command.
package com.galvelin.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvelin.app.Galvelin;
import com.galvelin.app.MyMapView;
import com.galvelin.app.R;
import com.galvelin.tools.SingletonEtatApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AndroidHost.prepare();
		// The app's debug log stays quiet: the screen is what this prints.
		SingletonEtatApplication.getInstance().debug = false;
		// The device's last fix: Annecy.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.8992);
		here.setLongitude(6.1294);
		// The LocationManager is given this fix, so the app's location lookups see these
		// coordinates.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// launch opens Galvelin from the launcher intent and waits for its tasks. follow then
		// opens whatever Galvelin started last, or gives null if it started nothing, and a null
		// also fails the check below.
		Activity map = AndroidHost.follow(AndroidHost.launch(Galvelin.class, launcher));
		if (!(map instanceof MyMapView))
			throw new AssertionError("Galvelin opened " + map + " instead of the map screen");

		System.out.println("== The map screen's list");
		ListView list = map.findViewById(R.id.listView1);
		// Each row is built by the adapter with no recycled view, and its non-empty texts are
		// joined with " | ".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println(String.join(" | ", texts(list.getAdapter().getView(i, null, list), new ArrayList<String>())));
		System.out.println("== Its markers");
		View mapView = ((MyMapView) map).getSupportFragmentManager().findFragmentById(R.id.mapfrag).getView();
		for (String marker : texts(mapView, new ArrayList<String>()))
			System.out.println(marker);
	}

	/**
	 * Collects texts depth-first: a TextView with non-empty text is added before its children. For
	 * a view that is not a ViewGroup the loop ends at once. It returns the same list it was given.
	 */
	private static List<String> texts(View view, List<String> found) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			found.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts(((ViewGroup) view).getChildAt(i), found);
		return found;
	}
}
