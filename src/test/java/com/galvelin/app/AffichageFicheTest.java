/*
 * Robolectric tests of the fiche screen for the Château d'Annecy, which is opened from the map
 * before each test. They cover the details page with its option icons and child fiche, opening
 * from saved favourites, an unknown fiche, the bon plan page and going back from it, the call,
 * itinerary, booking and site actions, and the photo gallery with its video. Each activity a tap
 * starts is followed from the one that launched it, and the expected texts are those of this
 * fiche's data.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ViewFlipper;

import com.galvelin.standin.AndroidHost;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Webservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AffichageFicheTest {

	/**
	 * The fiche's id, for tests that need its details directly rather than through the screen.
	 */
	static final String CHATEAU = "0f5e6d1c-2b3a-4c8d-9e7f-a1b2c3d4e501";

	MyMapView map;
	AffichageFiche fiche;

	/**
	 * JUnit runs this before every test, so each test gets its own freshly opened map and fiche.
	 */
	@Before
	public void openTheChateauFromTheList() throws Exception {
		map = Ui.openMap();
		fiche = Ui.openFiche(map, "Château d'Annecy");
	}

	@Test
	public void theFicheShowsItsDetails() throws Exception {
		// Child 1 of the flipper is the details page; the bon plan test shows that child 2 is the
		// bon plan page.
		assertEquals(1, ((ViewFlipper) fiche.findViewById(R.id.vf_fiche)).getDisplayedChild());
		assertEquals("Château d'Annecy", Ui.text(fiche, R.id.txtTitre));
		assertEquals("Place du Château 74000 Annecy", Ui.text(fiche, R.id.txtLieu));
		assertEquals("Castles", Ui.text(fiche, R.id.txtCategorie));
		// The price shows the tarif followed directly by the devise.
		assertEquals("À partir de : 5.5€", Ui.text(fiche, R.id.txtPrix));
		assertEquals("Ouverture : 10h - 18h", Ui.text(fiche, R.id.txtOuverture));
		assertEquals("Former home of the counts of Geneva, the castle overlooks the old town.", Ui.text(fiche, R.id.txtDescription));
		assertEquals(4f, ((RatingBar) fiche.findViewById(R.id.ratingBarFiche)).getRating(), 0);
		assertEquals("0.6Km", Ui.text(fiche, R.id.txtDist));
		assertEquals("chateau@galvelin.example", Ui.text(fiche, R.id.txtMail));
		assertEquals("Entrée à 3 € le mercredi", Ui.text(fiche, R.id.txtBonPlan));
		// A BitmapDrawable shows that an image was actually loaded into the view.
		assertTrue(((ImageView) fiche.findViewById(R.id.imgImport)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) fiche.findViewById(R.id.imgButVideo)).getDrawable() instanceof BitmapDrawable);

		LinearLayout options = (LinearLayout) fiche.findViewById(R.id.listing_icone);
		assertEquals(2, options.getChildCount());
		// The second option icon uses drawable i03, and tapping it shows the option's label as a
		// toast.
		assertEquals(R.drawable.i03, shadowOf(((ImageView) options.getChildAt(1)).getDrawable()).getCreatedFromResId());
		options.getChildAt(1).performClick();
		assertEquals("Shop", ShadowToast.getTextOfLatestToast());

		// The child fiche appears as a button named after it, and clicking it opens a new fiche
		// screen for that child.
		Button fille = (Button) ((ViewGroup) fiche.findViewById(R.id.ficheFille)).getChildAt(0);
		assertEquals("Palais de l'Isle", fille.getText().toString());
		fille.performClick();
		AffichageFiche palais = (AffichageFiche) AndroidHost.follow(fiche);
		assertEquals("Palais de l'Isle", Ui.text(palais, R.id.txtTitre));
	}

	@Test
	public void fromTheFavouritesTheSavedDetailsShowAtOnce() throws Exception {
		((DataSharer) RuntimeEnvironment.getApplication()).ficheFav = Webservice.getFicheDetails(CHATEAU, "en");
		AffichageFiche saved = AndroidHost.launch(AffichageFiche.class, new Intent(map, AffichageFiche.class).putExtra("prev", "favoris"));
		assertEquals(1, ((ViewFlipper) saved.findViewById(R.id.vf_fiche)).getDisplayedChild());
		assertEquals("Château d'Annecy", Ui.text(saved, R.id.txtTitre));
	}

	@Test
	public void aCallEndingAfterTheFicheIsClosedDoesNotRelaunchTheApp() throws Exception {
		// Call-state changes that arrive after the fiche is closed must not start any activity.
		TelephonyManager phone = (TelephonyManager) fiche.getSystemService(Context.TELEPHONY_SERVICE);
		AndroidHost.close(fiche);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(shadowOf(fiche).getNextStartedActivity());
	}

	@Test
	public void anUnknownFicheSaysSoAndCloses() throws Exception {
		// An unknown id gives the no-connection toast and finishes the screen.
		Intent unknown = new Intent(map, AffichageFiche.class).putExtra("Fiche", "unknown").putExtra("prev", "liste");
		AffichageFiche closed = AndroidHost.launch(AffichageFiche.class, unknown);
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertTrue(closed.isFinishing());
	}

	@Test
	public void theBonPlanTeaserOpensItsPageAndBackReturnsToTheFiche() {
		ViewFlipper flipper = (ViewFlipper) fiche.findViewById(R.id.vf_fiche);
		fiche.findViewById(R.id.txtBonPlan).performClick();

		// Tapping the teaser flips to child 2, and back then returns to the details page instead
		// of leaving the screen.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("Entrée à 3 € le mercredi", Ui.text(fiche, R.id.txtOffre));
		assertEquals("Conditions : sur présentation de l'application", Ui.text(fiche, R.id.txtCondition));
		assertEquals("Responsable : l'accueil du musée", Ui.text(fiche, R.id.txtResponsable));
		fiche.onBackPressed();
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void callItineraryBookingAndInfoPage() throws Exception {
		fiche.findViewById(R.id.imgBord).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Voulez-vous appeler ?", shadowOf(confirm).getMessage().toString());
		// Only the positive answer to the confirmation starts the call, to the fiche's number.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.settle();
		Intent call = shadowOf(fiche).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0450000001", call.getDataString());

		// Menu item 2 starts a maps intent that carries start and end coordinates.
		Ui.menu(fiche).performIdentifierAction(2, 0);
		assertEquals("http://maps.google.com/maps?saddr=45.90085220336914,6.132102966308594&daddr=45.8986,6.1252",
				shadowOf(fiche).getNextStartedActivity().getDataString());

		fiche.findViewById(R.id.layRes).performClick();
		WebView booking = (WebView) AndroidHost.follow(fiche).findViewById(R.id.webView1);
		assertEquals("http://www.image-service.example/reservation/chateau", shadowOf(booking).getLastLoadedUrl());

		// This button opens a WebViewer on the site's home address.
		fiche.findViewById(R.id.imageButton1).performClick();
		WebView site = (WebView) AndroidHost.follow(fiche).findViewById(R.id.webView1);
		assertEquals("http://www.galvelin.com", shadowOf(site).getLastLoadedUrl());
	}

	@Test
	public void theGalleryCountsThePhotosAndItsVideoPageOpensTheVideo() throws Exception {
		fiche.findViewById(R.id.imgButVideo).performClick();
		ImagePagerActivity gallery = (ImagePagerActivity) AndroidHost.follow(fiche);

		// The counter is 1-based over the gallery's four items, so the second page shows 2/4.
		assertEquals("1/4", Ui.text(gallery, R.id.index));
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		assertEquals("2/4", Ui.text(gallery, R.id.index));
		assertEquals("© Galvelin", Ui.text(gallery, R.id.copyright));
		pager.setCurrentItem(0);
		// The pager's children are the pages it currently keeps, not necessarily in item order, so
		// the video page is found by its visible video marker.
		View videoPage = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.imgVidPag).getVisibility() == View.VISIBLE)
				videoPage = pager.getChildAt(i);
		videoPage.findViewById(R.id.image).performClick();
		VideoActivity video = (VideoActivity) AndroidHost.follow(gallery);
		assertEquals("http://www.image-service.example/videos/chateau.mp4",
				shadowOf((android.widget.VideoView) video.findViewById(R.id.videoView)).getVideoPath());
	}
}
