/*
 * Drives the comments screen of one fiche through Robolectric and checks its list rows, the
 * sign-in step before writing, sending a new comment, a failed send and voting. Before each test,
 * the comments screen is opened from the fiche screen reached from the map, and it is kept in a
 * shared field. Tests that launch the new-comment screen directly still return to that list with
 * AndroidHost.comeBack. The list's row count then shows whether a comment reached the server.
 * AndroidHost.settle runs pending work after each click, so server calls have finished before
 * anything is asserted.
 */
package com.galvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.galvelin.standin.AndroidHost;
import com.galvelin.standin.StandInServer;
import com.galvelin.tools.DataSharer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentairesTest {

	/**
	 * Set before every test; the helpers below look up its ListView on each call, so they see the
	 * list after any reload.
	 */
	AffichageCommentaires comments;

	/** The château's comments, opened from its fiche screen's first action. */
	@Before
	public void openTheChateauComments() throws Exception {
		AffichageFiche fiche = Ui.openFiche(Ui.openMap(), "Château d'Annecy");
		Ui.menu(fiche).performIdentifierAction(1, 0);
		comments = (AffichageCommentaires) AndroidHost.follow(fiche);
	}

	private ListView list() {
		return (ListView) comments.findViewById(R.id.lvComm);
	}

	private View row(int position) {
		// Builds each row fresh from the adapter, with no recycled view, so the texts read always
		// match the adapter's current data.
		return list().getAdapter().getView(position, null, list());
	}

	/** The château's new-comment screen, signed in. */
	private static NouveauCommentaire newCommentSignedIn() throws Exception {
		((DataSharer) RuntimeEnvironment.getApplication()).user = com.galvelin.tools.Webservice.getUser("stand-in-access-token");
		// Launched directly with the château's id instead of through the menu, so the comments
		// screen opened before the test stays underneath for comeBack.
		return AndroidHost.launch(NouveauCommentaire.class, new Intent().putExtra("idFiche", AffichageFicheTest.CHATEAU));
	}

	@Test
	public void signedInOneWritesACommentAndVotesOnceForAnother() throws Exception {
		// The château starts with two comments; the first has a rating of five and no votes yet.
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Superbe vue", Ui.text(row(0), R.id.title));
		assertEquals("Le château domine la vieille ville et le lac.", Ui.text(row(0), R.id.text));
		assertEquals("Paul Girard 2026-10-12", Ui.text(row(0), R.id.userName));
		assertEquals(5f, ((RatingBar) row(0).findViewById(R.id.noteCom)).getRating(), 0);
		assertEquals("0 vote(s)", Ui.text(row(0), R.id.votes));

		// Signed out, the action asks to sign in first.
		Ui.menu(comments).performIdentifierAction(1, 0);
		// Signed out, menu item 1 only shows this toast and opens the sign-in screen instead of
		// the new-comment screen.
		assertEquals("Connectez-vous pour commenter", ShadowToast.getTextOfLatestToast());
		FbConnect signIn = (FbConnect) AndroidHost.follow(comments);
		signIn.findViewById(R.id.buttonLoginLogout).performClick();
		AndroidHost.settle();
		// Signing in finishes the sign-in screen, so the same menu item now opens the new-comment
		// screen.
		assertTrue(signIn.isFinishing());

		Ui.menu(comments).performIdentifierAction(1, 0);
		NouveauCommentaire nouveau = (NouveauCommentaire) AndroidHost.follow(comments);
		((EditText) nouveau.findViewById(R.id.titre)).setText("Vue sur le lac");
		((EditText) nouveau.findViewById(R.id.texte)).setText("Montez au dernier étage.");
		((RatingBar) nouveau.findViewById(R.id.rbCommentaire)).setRating(4);
		nouveau.findViewById(R.id.valid).performClick();
		AndroidHost.settle();
		assertTrue(nouveau.isFinishing());
		AndroidHost.comeBack(comments);
		// The new comment is appended as the third row; its author line carries more text after
		// the user's name, so only the first 13 characters are compared.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("Vue sur le lac", Ui.text(row(2), R.id.title));
		assertEquals("Claire Martin", Ui.text(row(2), R.id.userName).substring(0, 13));

		// Two taps on the first comment leave it at one vote, so a repeated vote from the same
		// user is not counted.
		for (int vote = 0; vote < 2; vote++) {
			list().performItemClick(row(0), 0, 0);
			AndroidHost.settle();
		}
		assertEquals("1 vote(s)", Ui.text(row(0), R.id.votes));
	}

	@Test
	public void aCommentWithoutTitleIsNotSent() throws Exception {
		NouveauCommentaire nouveau = newCommentSignedIn();
		((EditText) nouveau.findViewById(R.id.texte)).setText("Sans titre");
		nouveau.findViewById(R.id.valid).performClick();
		AndroidHost.settle();

		// The screen closes even without a title, yet the list still holds two comments, so
		// nothing was sent.
		assertTrue(nouveau.isFinishing());
		AndroidHost.comeBack(comments);
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void aCommentThatCannotBeSentIsToldAndStaysOnScreen() throws Exception {
		NouveauCommentaire nouveau = newCommentSignedIn();
		((EditText) nouveau.findViewById(R.id.titre)).setText("Vue sur le lac");
		((EditText) nouveau.findViewById(R.id.texte)).setText("Montez au dernier étage.");
		// Stopping the server makes the send fail; the screen must then show the connection toast
		// and stay open.
		StandInServer.stop();
		nouveau.findViewById(R.id.valid).performClick();
		AndroidHost.settle();

		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertFalse(nouveau.isFinishing());
	}

	@Test
	public void aFicheWithoutCommentsSaysSo() throws Exception {
		// A fiche id for which the server holds no comments shows the empty-state text and an
		// empty list.
		AffichageCommentaires none = AndroidHost.launch(AffichageCommentaires.class,
				new Intent().putExtra("idFiche", "0f5e6d1c-2b3a-4c8d-9e7f-a1b2c3d4e511"));
		assertEquals(View.VISIBLE, none.findViewById(R.id.tvNoCommentaire).getVisibility());
		assertEquals(0, ((ListView) none.findViewById(R.id.lvComm)).getAdapter().getCount());
	}
}
