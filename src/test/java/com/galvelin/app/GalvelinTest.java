/*
 * Runs the launch screen Galvelin under different conditions and checks which screen follows and
 * what it leaves behind. That covers the language and fiches loaded into the application object, a
 * retry while the server is briefly down, the newest location fix saved to preferences, and a
 * fallback to the favourites without a network. Every test but the first calls AndroidHost.prepare
 * and launches Galvelin itself; the first goes through Ui.openMap.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.galvelin.standin.AndroidHost;
import com.galvelin.standin.StandInServer;
import com.galvelin.tools.DataSharer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GalvelinTest {

	@Test
	@Config(qualifiers = "fr")
	public void launchLoadsTheDeviceLanguageAndTheFichesNearTheSavedPositionThenOpensTheMap() throws Exception {
		// Ui.openMap fails unless Galvelin opens the map screen.
		Ui.openMap();

		DataSharer data = (DataSharer) RuntimeEnvironment.getApplication();
		// With the fr qualifier, the device language becomes data.langue and category labels come
		// back in French.
		assertEquals("fr", data.langue);
		assertEquals("Activités", data.categorie.get("01").libelle);
		// Category 01 only, nearest to the first launch's saved position (Annecy) first.
		assertEquals("Palais de l'Isle", data.fiche.get(0).nom);
		// Six fiches load, and the nearest lies about 0.36 from the saved position, within a
		// tolerance of 0.01.
		assertEquals(0.36, data.fiche.get(0).distance, 0.01);
		assertEquals(6, data.fiche.size());
	}

	@Test
	public void categoriesThatLoadOnlyOnARetryStillOpenTheMap() throws Exception {
		AndroidHost.prepare();
		StandInServer.stop();
		// The server only comes back after 300 ms on another thread, so Galvelin's first category
		// request fails and the map can open only after a retry.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				StandInServer.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();

		Activity next = AndroidHost.follow(AndroidHost.launch(Galvelin.class, new Intent()));

		assertTrue(next instanceof MyMapView);
	}

	@Test
	public void theNewestFixIsSavedForTheNextLaunchAndUpdatesStopWithTheScreen() throws Exception {
		AndroidHost.prepare();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Galvelin galvelin = AndroidHost.launch(Galvelin.class, new Intent());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.9237);
		fix.setLongitude(6.8694);
		// A simulated GPS fix arrives while the launch screen is still open.
		shadowOf(locations).simulateLocation(fix);

		AndroidHost.follow(galvelin);
		AndroidHost.close(galvelin);

		// Closing the screen must remove its location listener; the fix is stored as floats, hence
		// the 1e-4 tolerance.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		SharedPreferences prefs = galvelin.getSharedPreferences("Galvelin_prefs", 0);
		assertEquals(45.9237, prefs.getFloat("latitude", 0), 1e-4);
		assertEquals(6.8694, prefs.getFloat("longitude", 0), 1e-4);
	}

	@Test
	public void launchWithoutNetworkOpensTheFavouritesUntilTheServiceAnswers() throws Exception {
		AndroidHost.prepare();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		Activity favoris = AndroidHost.follow(AndroidHost.launch(Galvelin.class, new Intent()));

		assertTrue(favoris instanceof FavorisActivity);
		assertTrue(favoris.getIntent().getBooleanExtra("fromNoConnection", false));
		Intent next = null;
		// Polls up to 100 times at 50 ms, about five seconds in all, settling each time, until the
		// favourites screen starts Galvelin again.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			AndroidHost.settle();
			next = shadowOf(favoris).getNextStartedActivity();
		}
		assertEquals(Galvelin.class.getName(), next.getComponent().getClassName());
		// Handing back to Galvelin also finishes the favourites screen.
		assertTrue(favoris.isFinishing());
	}
}
