/*
 * Exercises the favourites: signing in and out through FbConnect, filing a fiche into a folder,
 * merging folders with the server, listing and deleting favourites, and showing saved favourites
 * without the service. Local state is read back from the Galvelin_prefs preferences. There,
 * FavHierarchy holds the folder tree and FavSaved the favourites kept for offline use, and fav
 * plus a fiche id holds a fiche added while signed out. Photo files under the external storage
 * directory are checked as well. Server-side folders are read back by calling
 * Webservice.mergeFavori with an empty local list. The helpers chain: the favourites button leads
 * to sign-in, whose button leads to FavorisActivity, whose first folder opens FavorisDetails.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ViewFlipper;

import com.galvelin.standin.AndroidHost;
import com.galvelin.standin.StandInServer;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.FavSyncer;
import com.galvelin.tools.Favoris;
import com.galvelin.tools.ParserJson;
import com.galvelin.tools.SingletonGestionFavoris;
import com.galvelin.tools.Webservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FavorisTest {

	/**
	 * Fiche ids known to the server; PALAIS sits in the server's folder from the start, while
	 * SENTIER only gets there when a test files it.
	 */
	static final String PALAIS = "0f5e6d1c-2b3a-4c8d-9e7f-a1b2c3d4e502";
	static final String SENTIER = "0f5e6d1c-2b3a-4c8d-9e7f-a1b2c3d4e503";

	MyMapView map;
	DataSharer data;
	SharedPreferences prefs;

	@Before
	public void openTheMap() throws Exception {
		map = Ui.openMap();
		data = (DataSharer) RuntimeEnvironment.getApplication();
		// The preferences file the app writes its favourites state to; tests assert on its keys
		// directly.
		prefs = data.getSharedPreferences("Galvelin_prefs", Context.MODE_PRIVATE);
	}

	/** The map's favourites button, signed out: sign in, then the folders. */
	private FavorisActivity signInToTheFolders() throws Exception {
		map.findViewById(R.id.btnFav).performClick();
		// Signed out, the favourites button goes to FbConnect first rather than straight to the
		// folders.
		return signIn((FbConnect) AndroidHost.follow(map));
	}

	private FavorisActivity signIn(FbConnect fbConnect) throws Exception {
		fbConnect.findViewById(R.id.buttonLoginLogout).performClick();
		AndroidHost.settle();
		// Once the sign-in click has settled, the sign-in screen starts FavorisActivity, which
		// follow returns.
		return (FavorisActivity) AndroidHost.follow(fbConnect);
	}

	/** Signed in, the folder the server holds (the château and the palais) opened by a tap. */
	private FavorisDetails openTheServerFolder() throws Exception {
		FavorisActivity favoris = signInToTheFolders();
		ListView folders = (ListView) favoris.findViewById(R.id.mainlayout);
		// Position 0 is the only folder the server holds, so the tap opens it.
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		return (FavorisDetails) AndroidHost.follow(favoris);
	}

	/**
	 * Collects one text view's content from every row in adapter order, so a whole list can be
	 * compared in one assertion.
	 */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(Ui.text(list.getAdapter().getView(i, null, list), id));
		return texts;
	}

	private static File savedPhoto(String ficheID, int index) {
		// The index follows the fiche id with no separator, so the first photo of a fiche is
		// Galvelin/ plus its id plus 0.jpg.
		return new File(Environment.getExternalStorageDirectory(), "Galvelin/" + ficheID + index + ".jpg");
	}

	/** A long press, which the screen consumes, so that no item click follows. */
	private static void longPress(ListView list, int position) {
		// Calls the listener directly and asserts it returned true, which is what marks the press
		// as consumed.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position));
	}

	private static void confirm() throws Exception {
		// Clicks the positive button of the most recently shown dialog, then settles so that the
		// dialog's action and any server call have finished.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.settle();
	}

	@Test
	public void signInSetsTheUserAndOpensTheFavouritesAndSignOutClearsIt() throws Exception {
		FavorisActivity favoris = signInToTheFolders();
		// Signing in stores the returned user on the application object.
		assertEquals("Claire", data.user.prenom);

		Ui.menu(favoris).performIdentifierAction(R.id.logout, 0);

		assertNull(data.user);
		// Signing out clears that user and returns to the map.
		assertEquals(MyMapView.class.getName(), shadowOf(favoris).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFicheAddedSignedOutIsStoredThenFiledInTheTappedFolderAndSavedForOffline() throws Exception {
		AffichageFiche fiche = Ui.openFiche(map, "Sentier du Semnoz");
		// Menu item 3 adds the fiche to favourites; signed out, its details are kept under fav
		// plus its id, and the sign-in screen opens.
		Ui.menu(fiche).performIdentifierAction(3, 0);
		assertEquals("Sentier du Semnoz", ParserJson.parseFicheDetails(prefs.getString("fav" + SENTIER, null)).nom);

		FavorisActivity favoris = signIn((FbConnect) AndroidHost.follow(fiche));
		ListView folders = (ListView) favoris.findViewById(R.id.mainlayout);
		assertEquals(List.of("Week-end à Annecy"), rows(folders, R.id.txtfolder));
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		AndroidHost.settle();
		// While adding, a folder tap finishes the folders screen; it is closed before FavHierarchy
		// is read.
		assertTrue(favoris.isFinishing());
		AndroidHost.close(favoris);

		// The folder held the château and the palais, so filing the sentier makes three; the fiche
		// is also saved for offline use with its first photo.
		assertEquals(3, FavSyncer.parseFavoris(prefs.getString("FavHierarchy", "")).get(0).lesFavoris.size());
		assertTrue(prefs.getString("FavHierarchy", "").contains(SENTIER));
		boolean saved = false;
		for (Favoris favori : Favoris.deserialize(prefs.getString("FavSaved", "")))
			saved |= "Sentier du Semnoz".equals(favori.nom);
		assertTrue(saved);
		assertTrue(savedPhoto(SENTIER, 0).isFile());
	}

	@Test
	public void foldersAreMergedWithTheServerCreatedAndDeleted() throws Exception {
		FavorisActivity favoris = signInToTheFolders();
		ListView folders = (ListView) favoris.findViewById(R.id.mainlayout);
		// Merging on sign-in yields the one server folder and saves its two favourites for offline
		// use.
		assertEquals(List.of("Week-end à Annecy"), rows(folders, R.id.txtfolder));
		// Each merged favourite is saved for offline use, with its photos.
		assertEquals(2, Favoris.deserialize(prefs.getString("FavSaved", "")).size());
		assertTrue(savedPhoto(PALAIS, 0).isFile());

		Ui.menu(favoris).performIdentifierAction(0, 0);
		// Menu item 0 opens the new-folder dialog; the name contains quotes and an accented
		// letter, and it must come back unchanged in the list and in the stored hierarchy.
		favoris.input.setText("Vacances \"été\"");
		confirm();
		assertEquals(List.of("Week-end à Annecy", "Vacances \"été\""), rows(folders, R.id.txtfolder));

		// A long press on the first folder asks to delete it; confirming removes it from the list
		// and from the server.
		longPress(folders, 0);
		confirm();
		assertEquals(List.of("Vacances \"été\""), rows(folders, R.id.txtfolder));
		assertTrue(Webservice.mergeFavori(data.user.userID, new ArrayList<>(), "en", null).isEmpty());
		AndroidHost.close(favoris);
		// After closing, the created folder is the only one left in the stored hierarchy.
		assertEquals("Vacances \"été\"", FavSyncer.parseFavoris(prefs.getString("FavHierarchy", "")).get(0).libelle);
	}

	@Test
	public void aFolderListsItsFavouritesWhichOpenOrAreDeleted() throws Exception {
		FavorisDetails details = openTheServerFolder();

		ListView list = (ListView) details.findViewById(R.id.listeFavoris);
		assertEquals(List.of("Château d'Annecy", "Palais de l'Isle"), rows(list, R.id.titre));
		View chateau = list.getAdapter().getView(0, null, list);
		// The row shows the category label, the rating and the saved photo decoded as a bitmap.
		assertEquals("Castles", Ui.text(chateau, R.id.soustitre));
		assertEquals(4f, ((RatingBar) chateau.findViewById(R.id.ratingBar)).getRating(), 0);
		assertTrue(((ImageView) chateau.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
		// A row reused for a favourite without a saved photo shows none.
		assertTrue(savedPhoto(PALAIS, 0).delete());
		// The palais row is built into the château's row after the palais photo file is deleted,
		// which checks that a recycled row drops its old image.
		assertNull(((ImageView) list.getAdapter().getView(1, chateau, list).findViewById(R.id.img)).getDrawable());

		list.performItemClick(chateau, 0, 0);
		// A tap starts a screen with the fiche id in the favorisID extra.
		assertEquals(AffichageFicheTest.CHATEAU, shadowOf(details).getNextStartedActivity().getStringExtra("favorisID"));

		longPress(list, 0);
		confirm();
		assertEquals(List.of("Palais de l'Isle"), rows(list, R.id.titre));
		// Deleting the château leaves one favourite, both in the stored hierarchy and on the
		// server.
		assertEquals(1, FavSyncer.parseFavoris(prefs.getString("FavHierarchy", "")).get(0).lesFavoris.size());
		assertEquals(1, Webservice.mergeFavori(data.user.userID, new ArrayList<>(), "en", null).get(0).lesFavoris.size());
	}

	@Test
	public void aSavedFavouriteShowsWithoutTheService() throws Exception {
		FavorisDetails details = openTheServerFolder();
		// With the server stopped, everything the detail screen shows must come from the offline
		// copy.
		StandInServer.stop();

		ListView list = (ListView) details.findViewById(R.id.listeFavoris);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		FavorisView chateau = (FavorisView) AndroidHost.follow(details);
		assertEquals("Château d'Annecy", Ui.text(chateau, R.id.txtTitre));
		assertEquals("Castles", Ui.text(chateau, R.id.txtCategorie));
		assertEquals("Former home of the counts of Geneva, the castle overlooks the old town.", Ui.text(chateau, R.id.txtDescription));
		// The offline detail shows two icons, a bitmap on the video button, and the offer page as
		// the flipper's second child after the offer text is tapped.
		assertEquals(2, ((LinearLayout) chateau.findViewById(R.id.listing_icone)).getChildCount());
		assertTrue(((ImageView) chateau.findViewById(R.id.imgButVideo)).getDrawable() instanceof BitmapDrawable);
		chateau.findViewById(R.id.txtBonPlan).performClick();
		assertEquals(1, ((ViewFlipper) chateau.findViewById(R.id.vf_fiche)).getDisplayedChild());
		assertEquals("Entrée à 3 € le mercredi", Ui.text(chateau, R.id.txtOffre));
		// Once the screen is closed, the end of a call no longer relaunches the app.
		TelephonyManager phone = (TelephonyManager) chateau.getSystemService(Context.TELEPHONY_SERVICE);
		AndroidHost.close(chateau);
		// Going off-hook and then idle makes one full call; once the screen is closed, the end of
		// that call must start no activity from it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(shadowOf(chateau).getNextStartedActivity());

		// The gallery of a favourite without a video shows its one saved photo.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		FavorisView palais = (FavorisView) AndroidHost.follow(details);
		palais.findViewById(R.id.imgButVideo).performClick();
		ImagePagerActivity gallery = (ImagePagerActivity) AndroidHost.follow(palais);
		ViewGroup pager = (ViewGroup) gallery.findViewById(R.id.pager);
		// The palais has one saved photo, so the pager shows a single page with a loaded image.
		assertEquals(1, pager.getChildCount());
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void aSavedFavouriteIsDeletedByItsIdAndOneWithoutDetailsIsNotSaved() throws Exception {
		SingletonGestionFavoris saved = SingletonGestionFavoris.getInstance(data);
		// saveFavoris fetches the fiche by id and stores it along with its photos; settle waits
		// for that work to finish.
		saved.saveFavoris(UUID.fromString(PALAIS), "en");
		AndroidHost.settle();
		assertTrue(savedPhoto(PALAIS, 0).isFile());

		saved.delFavoris(UUID.fromString(PALAIS));
		// delFavoris removes both the stored entry and the photo files for that id.
		assertTrue(Favoris.deserialize(prefs.getString("FavSaved", "")).isEmpty());
		assertFalse(savedPhoto(PALAIS, 0).exists());

		StandInServer.stop();
		saved.saveFavoris(UUID.fromString(SENTIER), "en");
		AndroidHost.settle();
		// With the server stopped no details arrive, so nothing is stored.
		assertTrue(Favoris.deserialize(prefs.getString("FavSaved", "")).isEmpty());
	}

	@Test
	public void aFicheAlreadyInTheFolderIsNotFiledTwice() throws Exception {
		// Signing in once and closing leaves the user set, so the fiche's favourite action goes
		// straight to the folders with addFavoris set to true.
		AndroidHost.close(signInToTheFolders());
		AffichageFiche fiche = Ui.openFiche(map, "Château d'Annecy");
		Ui.menu(fiche).performIdentifierAction(3, 0);
		FavorisActivity favoris = (FavorisActivity) AndroidHost.follow(fiche);
		assertTrue(favoris.getIntent().getBooleanExtra("addFavoris", false));

		ListView folders = (ListView) favoris.findViewById(R.id.mainlayout);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		AndroidHost.settle();
		AndroidHost.close(favoris);

		// The château is already in the folder, so the count stays at two.
		assertEquals(2, FavSyncer.parseFavoris(prefs.getString("FavHierarchy", "")).get(0).lesFavoris.size());
	}
}
