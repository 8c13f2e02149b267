package com.galvelin.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Service.SoapRequest;

/**
 * classe NouveauCommentaire.java Page qui permet à un utilisateur connecté
 * d'ajouter un commentaire sur une fiche
 * 
 * 
 */
public class NouveauCommentaire extends SherlockActivity implements
		ActionBar.OnNavigationListener {

	EditText titre;
	EditText texte;
	Button valid;
	RatingBar rbComm;

	String idFiche = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nouveau_commentaire);
		this.idFiche = getIntent().getStringExtra("idFiche");
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(8);

		this.titre = (EditText) this.findViewById(R.id.titre);
		this.texte = (EditText) this.findViewById(R.id.texte);
		this.valid = (Button) this.findViewById(R.id.valid);
		this.rbComm = (RatingBar) this.findViewById(R.id.rbCommentaire);

		this.valid.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty userID means no user is signed in, and nothing is sent.
				if (!"".equals(((DataSharer) getApplicationContext()).user.userID)) {
					AjoutCom getCom = new AjoutCom();
					// Sent in the background; the task closes the screen when it is done.
					getCom.execute();
				}
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, 1, 0, "Commentaires").setIcon(R.drawable.icone_comm)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		((DataSharer) getApplicationContext()).listCategIDCoche = null;

		switch (item.getItemId()) {
		case 1:
			if (!"".equals(((DataSharer) getApplicationContext()).user.userID)) {
				AjoutCom getCom = new AjoutCom();
				getCom.execute();
			}
			break;
		}

		// Goes back for every item, whether or not a comment was sent.
		this.onBackPressed();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	/**
	 * Sends the comment off the UI thread, then closes the screen, unless sending failed: that is
	 * told, and the comment stays on screen.
	 */
	public class AjoutCom extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The rating is cut to an int: 3.5 stars sends 3.
			int noteajout = (int) NouveauCommentaire.this.rbComm.getRating();
			// Sent only when both title and text are non-empty; otherwise the task still ends and
			// onPostExecute closes the screen. A failed sending gives -1.
			if (NouveauCommentaire.this.titre.length() > 0 && NouveauCommentaire.this.texte.length() > 0
					&& !SoapRequest
						.addCommentaire(
								((DataSharer) NouveauCommentaire.this
										.getApplicationContext()).user.userID,
								NouveauCommentaire.this.idFiche, NouveauCommentaire.this.titre.getText().toString(),
								NouveauCommentaire.this.texte.getText().toString(), noteajout))
				return -1;
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != null) {
				Toast.makeText(getApplicationContext(), R.string.pasDeConnexion, Toast.LENGTH_LONG).show();
				return;
			}
			NouveauCommentaire.this.finish();
		}
	}
}
