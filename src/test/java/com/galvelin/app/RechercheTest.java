/*
 * Drives the category search screen reached from the map's search button, together with the
 * TriRecherche helpers behind it. The flipper shows one list per category level; tapping a label
 * goes one level down, and back goes one level up. Ticked category ids live in the application's
 * shared listCategIDCoche list. The clean button empties that list, and the validate button
 * reloads data.fiche for the ticked ids before finishing. An empty or null selection keeps every
 * category.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.galvelin.standin.AndroidHost;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.TriRecherche;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RechercheTest {

	MyMapView map;
	Recherche recherche;
	DataSharer data;

	@Before
	public void openTheSearchFromTheMap() throws Exception {
		map = Ui.openMap();
		data = (DataSharer) RuntimeEnvironment.getApplication();
		map.findViewById(R.id.btnRecherche).performClick();
		recherche = (Recherche) AndroidHost.follow(map);
	}

	/** The row of that category label in the list the flipper shows. */
	private View row(String libelle) {
		ViewFlipper flipper = (ViewFlipper) recherche.findViewById(R.id.vf_recherche);
		// The flipper's current child is the ListView of the level on screen.
		ListView list = (ListView) flipper.getCurrentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Ui.text(row, R.id.rowTextView).equals(libelle))
				return row;
		}
		// Fails the test when no row carries that label, rather than returning null.
		throw new AssertionError("no row " + libelle);
	}

	private List<String> titles(ArrayList<DataJson.Fiche> fiches) {
		List<String> titles = new ArrayList<String>();
		for (DataJson.Fiche fiche : fiches)
			titles.add(fiche.nom);
		// Names are sorted so the comparison ignores the order the server returns.
		return titles.stream().sorted().toList();
	}

	@Test
	public void drillDownTickValidateAndTheMapReloadsTheTickedCategories() throws Exception {
		ViewFlipper flipper = (ViewFlipper) recherche.findViewById(R.id.vf_recherche);
		// The top level lists five categories.
		assertEquals(5, ((ListView) flipper.getCurrentView()).getAdapter().getCount());

		row("Activities").findViewById(R.id.rowTextView).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		row("Sports").findViewById(R.id.rowTextView).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		// A category with one sub-category stays where it is.
		row("Skiing").findViewById(R.id.rowTextView).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		recherche.onBackPressed();
		assertEquals(1, flipper.getDisplayedChild());

		recherche.findViewById(R.id.bClean).performClick();
		assertTrue(data.listCategIDCoche.isEmpty());
		CheckBox culture = (CheckBox) row("Culture").findViewById(R.id.CheckBox01);
		culture.performClick();
		// Ticking Culture adds its own id and the ids of its two sub-categories.
		assertEquals(List.of("0102", "010201", "010202"), data.listCategIDCoche.stream().sorted().toList());

		recherche.findViewById(R.id.bValid).performClick();
		assertTrue(recherche.isFinishing());
		// Validating finishes the screen and reloads data.fiche with only the ticked categories.
		assertEquals(List.of("Château d'Annecy", "Musée alpin de Chamonix", "Palais de l'Isle"), titles(data.fiche));
		AndroidHost.close(recherche);
		// Even with a cancelled result, the map shows the reloaded fiches after coming back, in
		// its own order rather than sorted by name.
		shadowOf(map).receiveResult(recherche.getIntent(), Activity.RESULT_CANCELED, null);
		AndroidHost.comeBack(map);
		assertEquals(List.of("Palais de l'Isle", "Château d'Annecy"), Ui.rowTitles(map));
	}

	@Test
	public void anEmptySelectionKeepsEveryCategory() {
		int loaded = data.fiche.size();
		recherche.findViewById(R.id.bClean).performClick();
		recherche.findViewById(R.id.bValid).performClick();
		// Clearing every tick and then validating reloads the same number of fiches, so an empty
		// selection filters nothing.
		assertEquals(loaded, data.fiche.size());
	}

	@Test
	public void withoutASharedSelectionValidateKeepsEveryCategory() throws Exception {
		int loaded = data.fiche.size();
		// With the shared list set to null, a freshly opened search screen must validate as if
		// nothing were ticked.
		data.listCategIDCoche = null;
		map.findViewById(R.id.btnRecherche).performClick();
		Recherche fresh = (Recherche) AndroidHost.follow(map);
		fresh.findViewById(R.id.bValid).performClick();
		assertTrue(fresh.isFinishing());
		assertEquals(loaded, data.fiche.size());
	}

	@Test
	public void categoryLevelsAndTickingWithSubCategories() {
		HashMap<String, DataJson.Categorie> categories = data.categorie;
		// With null, triCategorie returns the top level; with an id, it returns that category's
		// direct children, e.g. 0101 gives 010101 and 010102.
		assertEquals(5, TriRecherche.triCategorie(categories, null).size());
		assertEquals(2, TriRecherche.triCategorie(categories, "01").size());
		assertEquals(List.of("010101", "010102"), ids(TriRecherche.triCategorie(categories, "0101")));

		// addCat accepts a null list and adds the id with all its sub-categories; removeCat then
		// drops 02 and its sub-categories but keeps 0401.
		ArrayList<String> ticked = TriRecherche.addCat(null, categories, "02");
		assertEquals(List.of("02", "0201", "0202"), ticked.stream().sorted().toList());
		ticked = TriRecherche.addCat(ticked, categories, "0401");
		assertEquals(List.of("0401"), TriRecherche.removeCat(ticked, categories, "02"));
	}

	private static List<String> ids(ArrayList<DataJson.Categorie> categories) {
		List<String> ids = new ArrayList<String>();
		for (DataJson.Categorie categorie : categories)
			ids.add(categorie.categorieID);
		// Sorted so the check ignores the order the helper returns.
		return ids.stream().sorted().toList();
	}
}
