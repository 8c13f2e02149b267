/*
 * Lists one fiche's comments and lets a signed-in user vote for one or add one. LoadCommentaires
 * fetches the list in the background and swaps in a fresh CommentaireAdapter. It runs on every
 * resume and again after each Vote, so the counts on screen follow the server. The signed-in user
 * is read from the DataSharer application object at each tap or menu choice and never kept here,
 * so signing in elsewhere takes effect at once. While signed out, row taps do nothing and the add
 * item sends the user to FbConnect.
 */
package com.galvelin.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Service.SoapRequest;
import com.galvelin.tools.Webservice;

import java.util.ArrayList;

/**
 * The comments of the fiche of the "idFiche" extra. Signed in, one may write a comment or vote for
 * one by tapping it.
 */
public class AffichageCommentaires extends SherlockActivity {

	String idFiche;
	ListView lvComm;
	TextView tvNoCommentaire;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentaire);
		idFiche = getIntent().getStringExtra("idFiche");
		lvComm = (ListView) findViewById(R.id.lvComm);
		tvNoCommentaire = (TextView) findViewById(R.id.tvNoCommentaire);
		lvComm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Read at tap time so that a sign-in made through FbConnect counts as soon as this
				// screen is back.
				DataJson.User user = ((DataSharer) getApplicationContext()).user;
				// The row's comment id goes first and the user id second, which is the order Vote
				// reads them in.
				if (user != null)
					new Vote().execute(((DataJson.Commentaire) parent.getItemAtPosition(position)).commentaireID, user.userID);
			}
		});
	}

	/** The list reloads each time the screen comes back, after a new comment too. */
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so this is both the first load and the reload after
		// NouveauCommentaire closes.
		new LoadCommentaires().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the one onOptionsItemSelected tests for, so change both together.
		menu.add(Menu.NONE, 1, 0, getString(R.string.ajouterCommentaire)).setIcon(R.drawable.icone_comm)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			if (((DataSharer) getApplicationContext()).user != null) {
				Intent t = new Intent(this, NouveauCommentaire.class);
				t.putExtra("idFiche", idFiche);
				startActivity(t);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.commenterDeconnecte), Toast.LENGTH_LONG).show();
				// No "prev" extra is passed, so FbConnect simply finishes after sign-in, and this
				// screen resumes and reloads.
				startActivity(new Intent(this, FbConnect.class));
			}
		}
		return super.onOptionsItemSelected(item);
	}

	class LoadCommentaires extends AsyncTask<Void, Void, ArrayList<DataJson.Commentaire>> {
		@Override
		protected ArrayList<DataJson.Commentaire> doInBackground(Void... params) {
			return Webservice.getFicheCommentaires(idFiche);
		}

		@Override
		protected void onPostExecute(ArrayList<DataJson.Commentaire> commentaires) {
			// A failed fetch (null) is shown like an empty list. An empty adapter still replaces
			// the old one, so stale rows do not stay on screen.
			boolean aucun = commentaires == null || commentaires.isEmpty();
			tvNoCommentaire.setVisibility(aucun ? View.VISIBLE : View.GONE);
			lvComm.setAdapter(new CommentaireAdapter(aucun ? new ArrayList<DataJson.Commentaire>() : commentaires));
		}
	}

	class Vote extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... commentaireEtUser) {
			SoapRequest.addCommentaireVote(commentaireEtUser[0], commentaireEtUser[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Reloads whether or not the vote was accepted, since its result is not checked.
			new LoadCommentaires().execute();
		}
	}

	class CommentaireAdapter extends ArrayAdapter<DataJson.Commentaire> {
		CommentaireAdapter(ArrayList<DataJson.Commentaire> commentaires) {
			super(AffichageCommentaires.this, R.layout.item_commentaire, commentaires);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, since every row uses item_commentaire and all
			// its views are reset below.
			View v = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.item_commentaire, parent, false);
			DataJson.Commentaire commentaire = getItem(position);
			((TextView) v.findViewById(R.id.title)).setText(commentaire.titre);
			((TextView) v.findViewById(R.id.text)).setText(commentaire.texte);
			((TextView) v.findViewById(R.id.userName)).setText(commentaire.username + " " + commentaire.commentaireDate);
			((RatingBar) v.findViewById(R.id.noteCom)).setRating(commentaire.note);
			((TextView) v.findViewById(R.id.votes)).setText(getString(R.string.votes, commentaire.vote));
			return v;
		}
	}
}
