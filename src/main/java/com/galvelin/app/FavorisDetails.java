/*
 * Shows the favourites of one folder and lets the user open or delete them. onCreate parses the
 * folder hierarchy saved in shared preferences, finds the folder whose ID came in the "folder"
 * extra, enriches each of its favourites through SingletonGestionFavoris and lists them. A tap
 * opens FavorisView with that favourite's ID. A long press asks for confirmation, then removes the
 * entry from the shown list and from the parsed hierarchy, sends the deletion to the web service
 * in the background, and writes the hierarchy and a new sync date back to preferences.
 */
package com.galvelin.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockActivity;
import com.galvelin.tools.Dossier;
import com.galvelin.tools.FavSyncer;
import com.galvelin.tools.Favoris;
import com.galvelin.tools.FavorisFicheAdapter;
import com.galvelin.tools.SingletonGestionFavoris;
import com.galvelin.tools.Webservice;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class FavorisDetails extends SherlockActivity {
	
	/**
	 * Favourites as shown in the list; positions here match adapter positions, which both click
	 * handlers rely on.
	 */
	public ArrayList<Favoris> lesFavoris = new ArrayList<Favoris>();
	ListView mainLayout;
	ScrollView rootview;
	public ArrayList<Dossier> lesDossiers;
	public Dossier leDossier;
	/**
	 * Position pressed last, kept in a field because the confirmation dialog's callback runs after
	 * onItemLongClick has returned.
	 */
	private int indexSelected;
	/**
	 * Position in lesDossiers of the shown folder, used to edit the parsed hierarchy when
	 * deleting.
	 */
	private int indexDossier = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favoris);

		mainLayout = (ListView) findViewById(R.id.listeFavoris);
		
		SharedPreferences prefs = getSharedPreferences("Galvelin_prefs",
				Context.MODE_PRIVATE);
		//Gérer l'absence de FAV
		try {
			lesDossiers = FavSyncer.parseFavoris(prefs.getString("FavHierarchy", ""));
		} catch (XmlPullParserException | IOException e) {
		}
		boolean found = false;
		
		String dossierID = getIntent().getStringExtra("folder");
		
		// indexDossier counts folders only until the first ID match, compared case-insensitively,
		// so it ends as that folder's position; with no match no adapter is set and the list stays
		// empty.
		for(Dossier unDossier : lesDossiers){
			if(unDossier.favoriID.toString().equalsIgnoreCase(dossierID)){
				leDossier = unDossier;
				
				found = true;
			}else{
				if(!found){
					indexDossier++;
				}
			}
				
		}
		//Concevoir pour retour sur Favoris Data Set Changed
		if(leDossier !=null){
			// Each stored favourite is replaced by its detailed version before being listed.
			for (Favoris unFavoris : leDossier.lesFavoris) {
				unFavoris = SingletonGestionFavoris.getInstance(
						getApplicationContext()).getFavorisWithDetails(unFavoris);
				lesFavoris.add(unFavoris);
			}
			mainLayout.setAdapter(new FavorisFicheAdapter(getApplicationContext(),
					0, lesFavoris));
		}
		
		

		//Ouvrir le favoris
		mainLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        Intent i = new Intent(getApplicationContext(), FavorisView.class);
		        i.putExtra("favorisID", lesFavoris.get(position).ficheID.toString());
		        startActivity(i);
		        
		    }
		});
		
		//Supprimer le favoris
		mainLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		      
		
		    @Override
		    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
		    		int position, long arg3) {
		    		indexSelected = position;
		    		AlertDialog ad = new AlertDialog.Builder(FavorisDetails.this)
		    		.setMessage(getString(R.string.deleteFavoris))
		    	    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int whichButton) {
			    	        	//Suppression de l'adapteur
			    	        	UUID favorisIDToRemove = lesFavoris.get(indexSelected).ficheID;
			    	        	// The adapter is rebuilt on the shortened list so its positions
			    	        	// stay aligned with lesFavoris.
			    	        	lesFavoris.remove(indexSelected);
			    	        	mainLayout.setAdapter(new FavorisFicheAdapter(getApplicationContext(),
					    	    					0, lesFavoris));
			    	        	
			    	        	//Suppression de la mémoire
			    	        	Favoris favorisToRemove = null;
			    	        	// The last favourite in the folder whose ficheID equals the
			    	        	// deleted one, ignoring case, is kept; the web call below starts
			    	        	// whatever this search finds.
			    	        	for(Favoris unFavoris : lesDossiers.get(indexDossier).lesFavoris){
			    	        		if(unFavoris.ficheID.toString().equalsIgnoreCase(favorisIDToRemove.toString())){
			    	        			favorisToRemove = unFavoris;
			    	        		}
			    	        	}
			    	        	new FavoriRemover(lesDossiers.get(indexDossier).favoriID,favorisIDToRemove).execute();
			    	        	if(favorisToRemove !=null){
				    	        	lesDossiers.get(indexDossier).lesFavoris.remove(favorisToRemove);
			    	        	}
			    	        	// Persisting right after the removal keeps the saved hierarchy in
			    	        	// step with what the screen shows.
			    	        	StoreHierarchy();  
					    	  //Sauvegarde date
								SharedPreferences settings = getSharedPreferences(
										"Galvelin_prefs", Context.MODE_PRIVATE);
	
								// This stamp uses a 'T' separator, unlike the dates StoreHierarchy
								// writes.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								
								settings.edit()
										.putString("lastSyncDate",df.format(Calendar.getInstance().getTime()))
										.commit();
			    	        	
			    	            dialog.cancel();
			    	        }
			    	    })
			    	   .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int whichButton) {
			    	            
			    	        }
			    	    })
		    	    .create();
		    	ad.show();
		    	
		      // Consumed, so the item click does not follow.
		      return true;
		    }
		  });   
	}
	
	/**
	 * Store hierarchy to SharedPrefs
	 */
	@SuppressLint("SimpleDateFormat")
	public void StoreHierarchy() {
		// Dates are formatted in the device's time zone and followed by a literal Z, not converted
		// to UTC.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");

		boolean firstDossier = true;
		// The result is an array holding the folder array and an empty second array; one folder
		// with one favourite gives
		// [[{"updateDate":"…","favoriID":"…","libelle":"…","favoriLigne":[{"updateDate":"…","ficheID":"…"}]}],[]],
		// and a null lesDossiers gives [[],[]].
		String json = "[[";
		if (lesDossiers != null) {
			for (Dossier dossierEnCours : lesDossiers) {
				// Construct JSON structure
				boolean firstFavoris = true;
				if (firstDossier == false) {
					json += ",";
				}
				// Only the label goes through JSONObject.quote, which adds its quotes and escapes
				// it; IDs and dates are placed between literal quotes as they are.
				json += "{\"updateDate\":\""
						+ df.format(dossierEnCours.updateDate)
						+ "\",\"favoriID\":\""
						+ dossierEnCours.favoriID.toString()
						+ "\",\"libelle\":" + JSONObject.quote(dossierEnCours.libelle)
						+ ",\"favoriLigne\":[";

				for (Favoris favorisEnCours : dossierEnCours.lesFavoris) {
					if (firstFavoris == false) {
						json += ",";
					}
					json += "{\"updateDate\":\""
							+ df.format(favorisEnCours.updateDate)
							+ "\",\"ficheID\":\"" + favorisEnCours.ficheID
							+ "\"}";
					firstFavoris = false;

				}
				json += "]}";
				firstDossier = false;
			}
		}
		json += "],[]]";
		// on sauvegarde la hiearchie
		SharedPreferences settings = getSharedPreferences("Galvelin_prefs",
				Context.MODE_PRIVATE);
		settings.edit().putString("FavHierarchy", json).commit();
	}

	/**
	 * Sends one favourite deletion to the web service off the UI thread; its result is ignored and
	 * nothing runs on completion.
	 */
	public class FavoriRemover extends AsyncTask<String, String, String> {
		public UUID dossierID;
		public UUID favorisID;

		public FavoriRemover(UUID dossierID, UUID favorisID) {
			this.dossierID = dossierID;
			this.favorisID = favorisID;
		}

		@Override
		protected String doInBackground(String... params) {

			Webservice.deleteFavori(dossierID, favorisID);
			return null;
		}

	}
}
