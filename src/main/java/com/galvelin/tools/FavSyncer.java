/*
 * Runs a favourites merge off the UI thread. doInBackground raises the synchroniseFavoris flag on
 * the application-state singleton, passes userID, lesFavorisBef, langueCode and lastUpdateDate to
 * Webservice.mergeFavori and keeps the result. onPostExecute then hands that list to each listener
 * added through setOnFinish and lowers the flag, so the fields and listeners must be set before
 * execute. The static parseFavoris separately turns a JSON reply into Dossier objects holding
 * Favoris entries.
 */
package com.galvelin.tools;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class FavSyncer extends AsyncTask<Object, Object, Object> {

	public String userID;
	public Date lastUpdateDate;
	public ArrayList<Dossier> lesFavorisBef;
	public String langueCode;

	private ArrayList<FavSyncerEvent> listeners = new ArrayList<FavSyncerEvent>();
	private ArrayList<Dossier> lesFavoris = null;

	@Override
	protected Object doInBackground(Object... arg0) {
		SingletonEtatApplication.getInstance().synchroniseFavoris = true;
		lesFavoris = Webservice.mergeFavori(userID, lesFavorisBef, langueCode, lastUpdateDate);
		return 0;
	}

	protected void onPostExecute(Object result) {

		for (FavSyncerEvent listener : listeners) {
			listener.onFinish(lesFavoris);
		}

		SingletonEtatApplication.getInstance().synchroniseFavoris = false;
	}

	@SuppressLint("SimpleDateFormat")
	public static ArrayList<Dossier> parseFavoris(String json) throws XmlPullParserException, IOException {

		// The Z is a quoted literal, so no zone is read and times are taken in the device's
		// default zone.
		DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss'Z'");

		ArrayList<Dossier> folders = new ArrayList<Dossier>();

		try {

			JSONObject childJSONObject;

			JSONArray jArray = new JSONArray(json);

			// Folders are the first element of the outer array; input that is not shaped so falls
			// to the outer catch and yields an empty list.
			jArray = jArray.getJSONArray(0);

			for (int i = 0 ; i < jArray.length() ; i++) {
				try {

					childJSONObject = jArray.getJSONObject(i);
					
					ArrayList<Favoris> lesFavorisDunDossier = new ArrayList<Favoris>();

					if(!childJSONObject.isNull("favoriLigne")) {
					for(int j = 0; j < childJSONObject.getJSONArray("favoriLigne").length(); j++) {
						try {
							// An entry whose updateDate does not parse is dropped while the rest
							// of the folder is kept.
							lesFavorisDunDossier.add(new Favoris(df.parse( (childJSONObject.getJSONArray("favoriLigne").getJSONObject(j).getString("updateDate")) ), UUID.fromString(childJSONObject.getJSONArray("favoriLigne").getJSONObject(j).getString("ficheID"))));
						} catch (ParseException e) {}								
					}
					}
					Dossier leDossier = null;
					try {
						// A folder whose updateDate does not parse stays null and is skipped; a
						// JSONException, such as a missing libelle, skips it too.
						leDossier = new Dossier(lesFavorisDunDossier, childJSONObject.getString("libelle"), df.parse(childJSONObject.getString("updateDate")), UUID.fromString(childJSONObject.getString("favoriID")));
					} catch (ParseException e) {}
					
					if(leDossier != null) {
						folders.add(leDossier);
					}

				} catch (JSONException e) {}
			}
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug) {
				Log.e("galvelin","Error parsing data "+ e.toString());
			}
		}

		return folders;
	}

	public void setOnFinish(FavSyncerEvent listener) {
		listeners.add(listener);
	}

}
