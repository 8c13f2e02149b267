/*
 * Keeps the user's favourite fiches in memory and persists them in SharedPreferences as one
 * string. Adding a favourite fetches the fiche details on a background task, stores the filled
 * Favoris on the main thread, then downloads its images to external storage. Deleting a favourite
 * removes those image files and rewrites the saved string. The single instance keeps the Context
 * given to the first getInstance call and reads the list from preferences only when it is
 * constructed.
 */
package com.galvelin.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

//garde les favoris dans les sharedpref
public class SingletonGestionFavoris  {    

	private static volatile SingletonGestionFavoris instance = null;

	private ArrayList<Favoris> lesFavoris;	
	private Context context;


	/**
	 * Looks up the stored favourite by ficheID text, ignoring case. If none is found, it starts an
	 * asynchronous save in the device language and returns the argument unchanged, since the
	 * details arrive later.
	 */
	public Favoris getFavorisWithDetails(Favoris fav){
		for(Favoris favoris:lesFavoris){
			if(favoris==null)continue;
			if(fav.ficheID.toString().equalsIgnoreCase(favoris.ficheID.toString()))return favoris;
		}
		saveFavoris(fav.ficheID,Locale.getDefault().getLanguage());
		return fav;
	}

	/**
	 * Double-checked locking: the Context of the first call is kept, and later calls ignore their
	 * argument.
	 */
	public final static SingletonGestionFavoris getInstance(Context myContext){
		if (SingletonGestionFavoris.instance == null) {
			synchronized(SingletonGestionFavoris.class) {
				if (SingletonGestionFavoris.instance == null) {
					SingletonGestionFavoris.instance = new SingletonGestionFavoris(myContext);
				}    			  
			}
		}
		return SingletonGestionFavoris.instance;
	}

	public SingletonGestionFavoris(Context myContext){		
		this.context = myContext;
		loadFavoris();
	}   

	private void loadFavoris(){

		SharedPreferences settings = context.getSharedPreferences("Galvelin_prefs", Context.MODE_PRIVATE);
		// An absent key falls back to an empty string, which is handed to Favoris.deserialize.
		String temp = settings.getString("FavSaved", "");
		lesFavoris  = Favoris.deserialize(temp); 		
	}

	// charge la fiche puis la sauvegarde dans les preferences
	public void saveFavoris(UUID ficheID,String langueCode) {

		// Returns without any network work when the fiche is already a favourite; otherwise the
		// list is created if needed before the background load appends to it.
		if(lesFavoris!=null)for(Favoris unFavoris:lesFavoris){
			if(unFavoris!=null){
				boolean contains = unFavoris.ficheID.equals(ficheID);
				if(contains)return;
			}
		}
		if(lesFavoris==null)lesFavoris = new ArrayList<Favoris>();
		new FavorisLoader().execute(ficheID.toString(),langueCode);
	}

	/**
	 * Joins serialized favourites with #### between them. A null entry adds its separator but no
	 * text, so [A, null, B] becomes A########B.
	 */
	private void saveFavoris() {				
		String lesFavorisEnString = "";
		boolean firstParsed = true;
		for(Favoris unFavoris:lesFavoris){
			if(!firstParsed)lesFavorisEnString+="####";
			if(unFavoris!=null)
				lesFavorisEnString+=""+unFavoris.serialize();
			firstParsed = false;
		}		
		SharedPreferences settings = context.getSharedPreferences("Galvelin_prefs", Context.MODE_PRIVATE);
		// commit writes synchronously, so the preferences hold the new string when this returns.
		settings.edit().putString("FavSaved", lesFavorisEnString).commit();		
	}

	public void delFavoris(UUID favorisID) {
		// If several entries match, index ends on the last one, and only that entry is removed
		// from the list.
		int index = -1;
		int i=0;
		for(Favoris unFavoris:lesFavoris){					
			if(unFavoris.ficheID.equals(favorisID)){												
				index=i;
				for(int j=0;j<unFavoris.images.size();j++){
					// File names mirror those written by ImageLoaderForFavoris: ficheID, then the
					// image position, so the second image of a fiche is <ficheID>1.jpg.
					File f = new File(Environment.getExternalStorageDirectory()+ "/Galvelin/"+unFavoris.ficheID.toString()+j+".jpg");                        	    
					if (f.exists())f.delete();
				}				
			}			
			i++;
		}
		// Nothing is removed or saved when no favourite has this ID.
		if(index!=-1){
			lesFavoris.remove(index);		
			saveFavoris();
		}
	}

	/**
	 * Background fetch of a fiche's details; its arguments are the ficheID string, then
	 * langueCode.
	 */
	public class FavorisLoader extends AsyncTask<String, String, String>{

		public Favoris favorisLoading;

		protected String doInBackground(String... args) {
			favorisLoading = new Favoris(null,UUID.fromString(args[0]));

			try{
				// Runs off the main thread, so this network call does not block the UI.
				DataJson.FicheDetails ficheEx = Webservice.getFicheDetails(args[0],args[1]);			
				favorisLoading.fillFavorisWithFicheDetails(ficheEx);
			}catch(NullPointerException e){
				// No details (ficheEx null): nothing is saved.
				favorisLoading = null;
				return null;
			}

			return null;
		}

		protected void onPostExecute(String test) {
			// A fiche whose details could not be loaded leaves the saved favourites as they were.
			if(favorisLoading==null)return;
			int indexExisting=-1;
			int i=0;
			// An entry with the same ID may already be present, for instance after two loads of
			// one fiche; it is replaced so the list keeps one copy.
			for(Favoris existingFav:lesFavoris){
				if(existingFav!=null){
					if(existingFav.ficheID.toString().equalsIgnoreCase(favorisLoading.ficheID.toString())){
						indexExisting = i;
					}				
				}
				i++;
			}

			if(indexExisting!=-1)lesFavoris.remove(indexExisting);
			lesFavoris.add(favorisLoading);	
			// The list is saved before the image downloads start, so the favourite is kept even
			// when downloads fail.
			saveFavoris();

			ImageLoaderForFavoris imageLoader = new ImageLoaderForFavoris();
			imageLoader.favorisLoading = favorisLoading;
			imageLoader.execute();
		}

	}


	/**
	 * Downloads each image of favorisLoading, which must be set before execute is called.
	 */
	public class ImageLoaderForFavoris extends AsyncTask<String, String, String>{

		public Favoris favorisLoading;

		protected String doInBackground(String... args) {			
			int i = 0;

			for(DataJson.Image img:favorisLoading.images){
				File dirPhoto = new File(Environment.getExternalStorageDirectory()+ "/Galvelin/");
				if (!dirPhoto.exists()) dirPhoto.mkdirs();
				// The index i names the file, matching the loop in delFavoris that rebuilds names
				// from images.size().
				downloadFromUrl(img.url, Environment.getExternalStorageDirectory()+ "/Galvelin/"+favorisLoading.ficheID.toString()+i+".jpg");
				i++;
			}
			return null;
		}

		protected void onPostExecute(String test) {		
		}

	}

	/**
	 * An existing file is left as it is, so images already on disk are not fetched again.
	 */
	private void downloadFromUrl(String imageURL, String fileName) {
		try {

			File f = new File(fileName);			
			if(!f.exists()){
				URL url = new URL(imageURL);
				long startTime = System.currentTimeMillis();	    		
				if(SingletonEtatApplication.getInstance().debug)Log.d("galvelin", "download begining");
				if(SingletonEtatApplication.getInstance().debug)Log.d("galvelin", "download url:" + url);
				if(SingletonEtatApplication.getInstance().debug)Log.d("galvelin", "downloaded file name:" + fileName);    		
				URLConnection ucon = url.openConnection();    			    		
				InputStream is = ucon.getInputStream();    		
				BufferedInputStream bis = new BufferedInputStream(is);    		
				// The buffer starts at 50 bytes and grows while the response is read one byte at a
				// time. The file is opened only after reading ends, so a failed read leaves no
				// file.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);    
				int current = 0;    			
				while ((current = bis.read()) != -1) {     			
					baf.append((byte) current);     			
				}    			    			
				FileOutputStream fos = new FileOutputStream(fileName);    		
				fos.write(baf.toByteArray());    		
				fos.close();    		
				// Elapsed time uses integer division, so 2500 ms logs as 2 sec.
				if(SingletonEtatApplication.getInstance().debug)Log.d("galvelin", "download ready in"
						+ ((System.currentTimeMillis() - startTime) / 1000)    		
						+ " sec");    		
			}    		
		} catch (IOException e) {
			// An IOException is only logged, and the caller goes on to the next image.
			if(SingletonEtatApplication.getInstance().debug)Log.d("galvelin", "Error: " + e);    		
		}    		
	}


}
