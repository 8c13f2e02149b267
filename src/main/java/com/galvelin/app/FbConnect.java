/*
 * Sign-in runs in three steps: the button opens a Facebook session, the status callback hands an
 * opened session's token to GetUser, and GetUser stores its result in DataSharer.user for the
 * other screens. On failure a toast shows and the screen stays open, so the button can be tried
 * again. Success always finishes the screen.
 */
package com.galvelin.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Webservice;

/**
 * Sign-in screen. The Facebook session's access token gets the user from the web service; with
 * "prev" = "favoris" the favourites screen opens next, with the extras this screen got.
 */
public class FbConnect extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fbconnect);
		findViewById(R.id.buttonLoginLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(FbConnect.this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// The callback may run for other session states too; only an opened
						// session goes on to fetch the user.
						if (session.isOpened())
							new GetUser().execute(session.getAccessToken());
					}
				});
			}
		});
	}

	class GetUser extends AsyncTask<String, Void, DataJson.User> {

		@Override
		protected DataJson.User doInBackground(String... accessToken) {
			try {
				return Webservice.getUser(accessToken[0]);
			} catch (RuntimeException e) {
				// No answer leaves nothing to parse.
				return null;
			}
		}

		@Override
		protected void onPostExecute(DataJson.User user) {
			if (user == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.pasDeConnexion), Toast.LENGTH_LONG).show();
				return;
			}
			((DataSharer) getApplicationContext()).user = user;
			if ("favoris".equals(getIntent().getStringExtra("prev"))) {
				Intent t = new Intent(FbConnect.this, FavorisActivity.class);
				// All of this screen's extras are copied, "prev" included, so the favourites
				// screen gets whatever was meant for it.
				t.putExtras(getIntent());
				startActivity(t);
			}
			finish();
		}
	}
}
