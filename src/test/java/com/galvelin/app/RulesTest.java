/*
 * Checks, under Robolectric, the rules the screens rest on: how ParserJson, FavSyncer and
 * Webservice turn the server's answers, or their absence, into objects, how the image cache
 * downloads and evicts, and how getFichesTask's region query filters fiches. Every test starts
 * from AndroidHost.prepare, which starts the local server, reloads its data and clears the app's
 * singletons, so no test sees another test's cache, comments or favourites. Expected names and
 * counts come from the server's data, so changing that data means changing these numbers.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvelin.standin.AndroidHost;
import com.galvelin.task.getFichesTask;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.FavSyncer;
import com.galvelin.tools.ParserJson;
import com.galvelin.tools.Service.SoapRequest;
import com.galvelin.tools.SingletonImageCache;
import com.galvelin.tools.Webservice;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** The rules the jobs rest on: parsing the service's answers, the image cache, the region query. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The Robolectric application seen as DataSharer; the region test sets coordNESW on it and
	 * reads back its fiche list.
	 */
	DataSharer data;

	@Before
	public void prepare() throws Exception {
		AndroidHost.prepare();
		// Holds only when the manifest's application class is DataSharer; otherwise every test
		// fails here with ClassCastException.
		data = (DataSharer) RuntimeEnvironment.getApplication();
	}

	@Test
	public void categoriesCarryTheirOptionsAndReferenceLabels() {
		// Fetched from the server's GetCategories and keyed by categorieID; "01" is the one the
		// server marks as default.
		DataJson.Categorie activites = Webservice.getCategorie("fr").get("01");
		assertEquals("Activités", activites.libelle);
		assertEquals("ico_rando.png", activites.icone);
		assertEquals(3, activites.options.size());
		assertEquals("Boutique", activites.options.get(2).libelle);
		assertEquals("3", activites.options.get(2).optionID);
		// The server sends exactly one ReferenceLibelle per category, the language's references
		// with the category added, so index 0 is the only entry.
		assertEquals("Prix", activites.referenceLibelle.get(0).prixLibelle);
	}

	@Test
	public void emptyOrBrokenAnswersGiveWhatTheCallersExpect() throws Exception {
		// No answer: an empty list of fiches; the other parsers throw their declared exception,
		// which Webservice turns into null.
		assertTrue(ParserJson.parseFiche("").isEmpty());
		// Empty text isn't JSON at all, and "null" parses to JSON null rather than an array or
		// object, so each typed parser must reject both.
		for (String broken : new String[] { "", "null" }) {
			assertThrows(JSONException.class, () -> ParserJson.parseLangue(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseCategories(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseOptions(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseReferenceLibelle(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseOptionsDetails(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseFicheDetails(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseTraductions(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseCommentaire(broken));
			assertThrows(JSONException.class, () -> ParserJson.parseUser(broken));
		}
		// An unknown id makes the server's lookup throw and answer 500, which must come back as
		// null.
		assertNull(Webservice.getFicheDetails("unknown", "fr"));
		// A fiche missing a key fails the list, which Webservice turns into null.
		assertThrows(JSONException.class, () -> ParserJson.parseFiche("[{\"ficheID\":\"x\"}]"));
		// Favourite folders: a broken answer gives none, a folder with a broken date is left out.
		assertTrue(FavSyncer.parseFavoris("").isEmpty());
		// A's date has the yyyy-MM-dd HH:mm:ss'Z' form the server writes and B's "hier" doesn't
		// parse, so 1 folder remains; the trailing empty array is the second element of the
		// server's merge answer.
		assertEquals(1, FavSyncer.parseFavoris("[[{\"updateDate\":\"2026-11-02 10:00:00Z\",\"favoriID\":\"9a8b7c6d-1111-4222-8333-944455566601\","
				+ "\"libelle\":\"A\",\"favoriLigne\":[]},{\"updateDate\":\"hier\",\"favoriID\":\"9a8b7c6d-1111-4222-8333-944455566602\","
				+ "\"libelle\":\"B\",\"favoriLigne\":[]}],[]]").size());
	}

	@Test
	public void ficheDetailsWithoutTheirOptionalParts() throws Exception {
		// Starts from the server's own English answer, so each edit below changes one part of a
		// fiche that otherwise parses.
		JSONObject gare = new JSONObject(SoapRequest.parseEnveloppe(SoapRequest.getFicheDetails("0f5e6d1c-2b3a-4c8d-9e7f-a1b2c3d4e511", "en")));
		// A fiche without tarif must still parse, with tarif 0.
		gare.remove("tarif");

		DataJson.FicheDetails details = ParserJson.parseFicheDetails(gare.toString());

		assertEquals("Gare d'Annecy", details.nom);
		assertEquals(0, details.tarif, 0);
		// video and bonPlan arrive as JSON null, which the server's details writes for each
		// OPTIONAL key the fiche leaves out.
		assertNull(details.video);
		assertNull(details.bonPlan);
		assertTrue(details.fichesFilles.isEmpty());
		assertTrue(details.images.isEmpty());
		// The only description is the one the server builds for the language asked, en here.
		assertEquals("Trains to Lyon, Paris and Geneva, city buses.", details.descriptions.get(0).texte);

		// Descriptions or images that don't parse are left out of the fiche, not the fiche.
		gare.put("descriptions", "x").put("images", "x");
		details = ParserJson.parseFicheDetails(gare.toString());
		assertEquals("Gare d'Annecy", details.nom);
		// A part that fails its own parse becomes null, not the empty list seen above, so callers
		// must tell the two apart.
		assertNull(details.descriptions);
		assertNull(details.images);
	}

	@Test
	public void theImageCacheDownloadsOnceAndEvictsTheOlderFilesPastFiveMegabytes() throws Exception {
		// A new cache in each test, since prepare set the static instance back to null.
		SingletonImageCache cache = SingletonImageCache.getInstance(data);
		String url = "http://www.image-service.example/images/chateau1.png";
		// Not on disk yet, so the later non-null result can only come from the download.
		assertNull(cache.getImageDownloaded(url));
		File folder = new File(data.getExternalCacheDir(), "Galvelin/cache");
		folder.mkdirs();
		File old = new File(folder, "old.png");
		try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
			// One byte past 5,000,000, so this file alone puts the folder over the limit.
			file.setLength(5000001);
		}
		// A day (86400000 ms) older than the download, so it is the file eviction removes first.
		old.setLastModified(System.currentTimeMillis() - 86400000L);

		assertNotNull(cache.getImage(url));

		assertNotNull(cache.getImageDownloaded(url));
		// Adding the download left the folder over the limit, so the older file was deleted.
		assertFalse(old.exists());
	}

	@Test
	public void theRegionQueryWithoutCategoriesTakesThemAll() {
		// About 0.02 degrees each way around 45.90, 6.13, southwest corner first, as LatLngBounds
		// takes them.
		data.coordNESW = new LatLngBounds(new LatLng(45.89, 6.12), new LatLng(45.91, 6.14));

		// No categories: the server's fichesAround then keeps every category inside the box.
		getFichesTask.loadFiches(data, null);

		assertEquals(9, data.fiche.size());
		// The server matches categories by prefix, so any categorieID starting with 05 counts; 2
		// after 9 shows that each load replaces data.fiche rather than adding to it.
		getFichesTask.loadFiches(data, new java.util.ArrayList<String>(java.util.List.of("05")));
		assertEquals(2, data.fiche.size());
	}
}
