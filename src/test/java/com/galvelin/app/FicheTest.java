/*
 * Builds the Fiche screen on its own and checks that choosing navigation item 1 in its action bar
 * starts the map screen.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FicheTest {

	@Test
	public void listeEntryOfTheSpinnerOpensTheMap() {
		Fiche fiche = Robolectric.buildActivity(Fiche.class).setup().get();
		assertNotNull(fiche.findViewById(R.id.vf_fiche));

		fiche.getActionBar().setSelectedNavigationItem(1);
		// Idling the main looper runs any work the selection queued, so the started activity is
		// recorded before it is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(MyMapView.class.getName(),
				shadowOf(fiche).getNextStartedActivity().getComponent().getClassName());
	}
}
