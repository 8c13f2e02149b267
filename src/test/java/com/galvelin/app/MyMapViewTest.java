/*
 * Checks the map screen opened by Ui.openMap: list rows and markers built from the loaded fiches,
 * the category menu, place search, reloading on camera moves, marker info windows, and opening a
 * fiche from a list row. List rows and marker views follow the same order as data.fiche, so one
 * position finds both. The map fragment's view is read by structure: its first child holds the
 * info window at child 0 and one view per marker at child 1.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.widget.SearchView;
import com.galvelin.standin.AndroidHost;
import com.galvelin.standin.StandInServer;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyMapViewTest {

	MyMapView map;
	DataSharer data;

	@Before
	public void openTheMapScreen() throws Exception {
		map = Ui.openMap();
		data = (DataSharer) RuntimeEnvironment.getApplication();
	}

	private List<String> rowTitles() {
		return Ui.rowTitles(map);
	}

	private GoogleMap googleMap() {
		// The GoogleMap of the mapfrag fragment; tests read its camera position after a search or
		// a move.
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapfrag)).getMap();
	}

	private ViewGroup mapView() {
		// First child of the fragment's root view; child 0 inside it hosts the info window and
		// child 1 the marker views.
		return (ViewGroup) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.mapfrag).getView()).getChildAt(0);
	}

	@Test
	public void listRowsAndMarkersShowTheFiches() throws Exception {
		ListView list = (ListView) map.findViewById(R.id.listView1);
		// The position is found by title, so the test does not rely on the order in which fiches
		// load.
		int chateau = rowTitles().indexOf("Château d'Annecy");
		View row = list.getAdapter().getView(chateau, null, list);
		assertEquals("Castles", ((TextView) row.findViewById(R.id.soustitre)).getText().toString());
		// Distance shows one decimal followed by km, the price follows the À partir de prefix, and
		// the deal and video icons come from their drawables.
		assertEquals("0.6km", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		assertEquals("À partir de 5.5€", ((TextView) row.findViewById(R.id.tarif)).getText().toString());
		assertEquals(R.drawable.bonplan, shadowOf(((ImageView) row.findViewById(R.id.bonplan)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.video, shadowOf(((ImageView) row.findViewById(R.id.video)).getDrawable()).getCreatedFromResId());
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
		assertTrue(((ImageView) row.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);

		ViewGroup markers = (ViewGroup) mapView().getChildAt(1);
		// One marker per list row, in the same order, each labelled with its fiche name and a
		// category icon drawn on the left.
		assertEquals(list.getAdapter().getCount(), markers.getChildCount());
		TextView marker = (TextView) markers.getChildAt(chateau);
		assertEquals("Château d'Annecy", marker.getText().toString());
		assertEquals(R.drawable.ico_chateau2x, shadowOf(marker.getCompoundDrawables()[0]).getCreatedFromResId());

		ViewFlipper flipper = (ViewFlipper) map.findViewById(R.id.vf_maplist);
		// Home switches the flipper to the list page; choosing navigation item 0 brings the map
		// page back.
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertEquals(1, flipper.getDisplayedChild());
		map.getActionBar().setSelectedNavigationItem(0);
		AndroidHost.settle();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void tickingACategoryReloadsTheVisibleRegionWithThatCategory() throws Exception {
		Menu menu = Ui.menu(map);
		android.view.MenuItem restaurants = menu.findItem(3);
		assertEquals("Restaurants", restaurants.getTitle().toString());

		// Ticking item 3 swaps in its ticked icon, makes its id the only ticked category, and
		// reloads the fiches for that category alone.
		menu.performIdentifierAction(3, 0);
		AndroidHost.settle();

		assertEquals(R.drawable.restaurants1, shadowOf(restaurants.getIcon()).getCreatedFromResId());
		assertEquals(List.of("04"), data.listCategIDCoche);
		assertEquals(List.of("Chalet de la Tartiflette", "Auberge du Vieil Annecy", "Fromagerie des Aravis"), rowTitles());
	}

	@Test
	public void aSearchedPlaceBecomesTheCentreAndAnUnknownOneGoesToZero() throws Exception {
		SearchView search = (SearchView) ((ViewGroup) Ui.menu(map).getItem(0).getActionView()).getChildAt(0);

		// The query is resolved through the server; the camera centres on the answer, and the
		// fiches around it load.
		search.setQuery("Chamonix", true);
		AndroidHost.settle();
		assertEquals(45.9237, googleMap().getCameraPosition().target.latitude, 1e-6);
		assertEquals(6.8694, googleMap().getCameraPosition().target.longitude, 1e-6);
		assertEquals(List.of("Musée alpin de Chamonix", "Domaine skiable de Chamonix"), rowTitles());

		// A place the server cannot find moves the camera to 0,0, where no fiches load.
		search.setQuery("Atlantide", true);
		AndroidHost.settle();
		assertEquals(0, googleMap().getCameraPosition().target.latitude, 0);
		assertEquals(0, googleMap().getCameraPosition().target.longitude, 0);
		assertTrue(rowTitles().isEmpty());
	}

	@Test
	public void onlyAMoveOfMoreThanAHundredthOfADegreeReloads() throws Exception {
		GoogleMap googleMap = googleMap();
		LatLng centre = googleMap.getCameraPosition().target;
		ArrayList<DataJson.Fiche> loaded = data.fiche;

		// A latitude move of 0.008 stays under the 0.01 threshold, so data.fiche remains the very
		// same list object.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centre.latitude + 0.008, centre.longitude), 12));
		AndroidHost.settle();
		assertSame(loaded, data.fiche);

		// Moves of 0.1 and 0.03 both exceed the threshold, so the list is replaced.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centre.latitude - 0.1, centre.longitude - 0.03), 12));
		AndroidHost.settle();
		assertNotSame(loaded, data.fiche);
		assertEquals(List.of("Station du Semnoz"), rowTitles());
	}

	@Test
	public void aMarkerTapShowsItsInfoWindowWhoseTapOpensTheFiche() throws Exception {
		int chateau = rowTitles().indexOf("Château d'Annecy");
		ViewGroup infoWindow = (ViewGroup) mapView().getChildAt(0);
		// No info window is shown before a marker is tapped.
		assertEquals(0, infoWindow.getChildCount());

		((ViewGroup) mapView().getChildAt(1)).getChildAt(chateau).performClick();
		AndroidHost.settle();

		assertEquals("Château d'Annecy", ((TextView) infoWindow.findViewById(R.id.markertxt1)).getText().toString());
		assertEquals("Castles", ((TextView) infoWindow.findViewById(R.id.markertxt2)).getText().toString());
		assertTrue(((ImageView) infoWindow.findViewById(R.id.markerimage)).getDrawable() instanceof BitmapDrawable);
		// Tapping the window starts AffichageFiche with the fiche's id in the Fiche extra, and the
		// window is removed.
		infoWindow.performClick();
		Intent fiche = shadowOf(map).getNextStartedActivity();
		assertEquals(AffichageFiche.class.getName(), fiche.getComponent().getClassName());
		assertEquals(data.fiche.get(chateau).ficheID, fiche.getStringExtra("Fiche"));
		assertEquals(0, infoWindow.getChildCount());
	}

	@Test
	public void aMarkerTapWhileAReloadHasShortenedTheFichesShowsItsTitle() throws Exception {
		int last = rowTitles().size() - 1;
		String title = rowTitles().get(last);
		// data.fiche is cut to one entry while the marker views keep their count, so the tapped
		// marker's index lies past the list's end; its window must still show the title.
		data.fiche = new ArrayList<DataJson.Fiche>(data.fiche.subList(0, 1));

		((ViewGroup) mapView().getChildAt(1)).getChildAt(last).performClick();
		AndroidHost.settle();

		assertEquals(title, ((TextView) ((ViewGroup) mapView().getChildAt(0)).findViewById(R.id.markertxt1)).getText().toString());
	}

	@Test
	public void aSearchWithoutAnAnswerLeavesTheMapWhereItIs() throws Exception {
		LatLng centre = googleMap().getCameraPosition().target;
		SearchView search = (SearchView) ((ViewGroup) Ui.menu(map).getItem(0).getActionView()).getChildAt(0);
		// With the server stopped, the search gets no answer and the camera stays where it was.
		StandInServer.stop();

		search.setQuery("Chamonix", true);
		AndroidHost.settle();

		assertEquals(centre, googleMap().getCameraPosition().target);
	}

	@Test
	public void aListRowTapOpensThatFiche() {
		ListView list = (ListView) map.findViewById(R.id.listView1);
		int chateau = rowTitles().indexOf("Château d'Annecy");

		// A row tap starts AffichageFiche with the fiche id and with prev set to liste.
		list.performItemClick(list.getAdapter().getView(chateau, null, list), chateau, chateau);

		Intent fiche = shadowOf(map).getNextStartedActivity();
		assertEquals(AffichageFiche.class.getName(), fiche.getComponent().getClassName());
		assertEquals("0f5e6d1c-2b3a-4c8d-9e7f-a1b2c3d4e501", fiche.getStringExtra("Fiche"));
		assertEquals("liste", fiche.getStringExtra("prev"));
	}
}
