/*
 * Launch screen that picks a starting position, then loads the app's data and opens the map. On
 * the first run it stores default coordinates in preferences. It then listens for location updates
 * from the fine-accuracy provider if that is enabled, otherwise from the network provider, and
 * falls back to the saved coordinates when neither is enabled. When online, the background task
 * Init picks the language, loads categories, fetches fiches near the current location and stores
 * them all on the DataSharer application object before starting MyMapView. Offline, it opens
 * FavorisActivity instead. The listener's last coordinates are saved on destroy for the next
 * launch.
 */
package com.galvelin.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.SingletonEtatApplication;
import com.galvelin.tools.Webservice;
import com.galvelin.tools.GalvelinLocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Galvelin extends Activity {
	
	/**
	 * Receives every location update once registered in onCreate, and its latitude and longitude
	 * fields are what onDestroy writes back to preferences.
	 */
	private GalvelinLocationListener locationListener;
	private LocationManager locationManager;

	/**
	 * Preference file read in onCreate and written in onDestroy, holding the keys "first_time",
	 * "latitude" and "longitude".
	 */
	final String PREFS_NAME = "Galvelin_prefs";
	
	// BARRE DE PROGRESSION
	private ProgressBar progressBar;

	// Permet de lancer une session sur le service d'analyse de Google
	@Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so each visible period of this screen is one
        // analytics session.
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("Démarrage de l'application");
    }

	
	// Création de la premiere activité
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        
    	progressBar = (ProgressBar)findViewById(R.id.progressBarAcceuil); 
        
        // The shared location is preset to fixed coordinates first, so it holds a value even when
        // no provider is enabled and no last fix exists.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        ((DataSharer)getApplicationContext()).location.setLatitude(45.0);
        ((DataSharer)getApplicationContext()).location.setLongitude(6.0);
        // "first_time" reads as true only while the key is absent, so this block runs once per
        // install and then flips the flag.
        if (settings.getBoolean("first_time", true)) {
            settings.edit().putFloat("latitude", (float) 45.900852).commit();
            settings.edit().putFloat("longitude", (float) 6.132103).commit();
            settings.edit().putBoolean("first_time", false).commit();
            if(SingletonEtatApplication.getInstance().debug) System.out.println("FIRSTTIME");

        }

        // The fullscreen flags are set before setContentView, so the layout is shown without the
        // status bar from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
                WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        setContentView(R.layout.activity_galvelin);
        
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Seeded with the saved coordinates, with the same defaults as the first-run block, so a
        // missing key gives the same position either way.
        locationListener = new GalvelinLocationListener(
        		settings.getFloat("latitude", (float) 45.900852),
        		settings.getFloat("longitude", (float) 6.132103)
		);
        
        
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // With enabledOnly set to false, the provider is returned even if it is switched off,
        // which is why it is checked with isProviderEnabled before use.
        String bestProvider = locationManager.getBestProvider(criteria, false);        
        	if(this.checkInternetConnection()){
        		
        		
	        	// Example: if the fine provider is off but the network provider is on, updates and
	        	// the last known fix come from the network provider. If both are off, the saved
	        	// coordinates are used.
	        	if(locationManager.isProviderEnabled(bestProvider)) {
		        	if(SingletonEtatApplication.getInstance().debug) System.out.println("USEGPS");
		        	
		        	// A minimum time and distance of 0 ask for every update the provider produces.
		        	locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
		
		            // The shared location is replaced only when a last fix exists, otherwise the
		            // preset value stays.
		            if(locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false)) != null) ((DataSharer)getApplicationContext()).location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));		     
		    	}
	        	else
	        		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	        			if(SingletonEtatApplication.getInstance().debug) System.out.println("USENETWORK");
	        	    	
	        			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

	        		    if(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) ((DataSharer)getApplicationContext()).location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);		     		    
	            }
	            else{
	    		    ((DataSharer)getApplicationContext()).location.setLatitude(settings.getFloat("latitude", (float) 45.900852));
	    		    ((DataSharer)getApplicationContext()).location.setLongitude(settings.getFloat("longitude", (float) 6.132103));
	            }
        		    
        		    // Started only after the location is chosen, because doInBackground fetches
        		    // fiches around the shared location.
        		    Init init= new Init();
				 	
				 	init.execute();
        	}
        	else
        	{
        		// The offline state is recorded in the singleton before the favourites screen
        		// opens with "fromNoConnection" set.
        		SingletonEtatApplication.getInstance().etatConnexion = false;
        		Intent intent = new Intent(this, FavorisActivity.class);
        		intent.putExtra("fromNoConnection", true);
        		
        		

                startActivity(intent);     		
        	}
        	
        	
    }
    
    
    
    /**
     * Stops the location updates. The coordinates the listener holds by then, the newest fix,
     * become the starting point for the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(locationListener);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Preferences store these as floats, so the double coordinates are narrowed to about seven
        // significant digits.
        settings.edit().putFloat("longitude", (float) locationListener.longitude).commit();
        settings.edit().putFloat("latitude", (float) locationListener.latitude).commit();
    }

    // Lors de l'arrêt de l'application 
    // Fermer la session du Easy Tracker
	@Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);

      // Tuer l'activité
      finish();
    }


    @Override
    public void onPause() {
    	super.onPause();
        finish();    	
    	
    }
    
    /**
     * Vérifie l'état de la connexion
     * @return true si l'équipement est connecté
     * @return false si l'éuipement n'est pas connecté
     */
    private boolean checkInternetConnection() {
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// getActiveNetworkInfo returns null when there is no default network, so the null test
    	// must come before the two state checks.
    	if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
    		return true;
    	} 
    		return false;
    }
    /**
     * Teste la connexion
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
    

	 
	 /** Process d'initialisation asynchrone **/
	 class Init extends AsyncTask<Void, Integer, Integer>{

		 /**
		  * Mise à jour de la barre de progression
		  */
		 protected void onProgressUpdate(Integer... values) {
			 super.onProgressUpdate(values);
			 // values[0] is the progres value passed to publishProgress, either 100 or -1.
			 progressBar.setProgress(values[0]);
			 
		 }

		 @Override
		 protected Integer doInBackground(Void... arg0) {
			 progressBar = (ProgressBar)findViewById(R.id.progressBarAcceuil);
			 
			 
			 // 100 once the categories are loaded; -1 while an attempt has failed.
			 // onPostExecute shows a toast on -1 and opens the map only on 100.
			 int progres = 100;
			 boolean isTraductionTrouve = false;
			 // Kept when the device language is not in the server's list or when getLangue throws.
			 String langue ="en";
			 
			 ArrayList<DataJson.Pays> listPays = new ArrayList<DataJson.Pays>();
			  
			 try
			 {
		
				// On change la langue pour lui affecter la langue du terminal	 
				// On ne s'intéresse qu'à la langue et pas au pays
				// Cependant, si on souhaitait modifier le filtrage seul par pays pourrait être envisagé
				listPays = Webservice.getLangue();
				for(int i = 0 ; i < listPays.size() ; i++ )
				{
					// Only the first two letters of the device language are compared with each
					// langueCode. Example: a device in "fr" with "fr" in the list gives langue
					// "fr", while "de" absent from the list leaves "en".
					if(Locale.getDefault().getLanguage().substring(0, 2).equals(listPays.get(i).langueCode))
					{
						langue = Locale.getDefault().getLanguage().substring(0, 2);
					}
				}
			 }
			 catch(Exception e)
			 {
				 // la langue par défaut est conservée
			 }
			 
							
			((DataSharer)getApplicationContext()).langue = langue;
			publishProgress(progres);
			
			// Retries with no pause until categories load; a list that could not be loaded comes
			// back null. The attempt that succeeds sets progres back to 100.
			while (isTraductionTrouve != true){
				
				try{
					((DataSharer)getApplicationContext()).categorie = Webservice.getCategorie(((DataSharer)getApplicationContext()).langue);
					// A null category map counts as a failed attempt, so the loop runs again with
					// the same language.
					isTraductionTrouve = ((DataSharer)getApplicationContext()).categorie != null;
					if(isTraductionTrouve)
						progres = 100;
				}
				catch (Exception e) {
					progres = -1;
				}
				
			}

			publishProgress(progres);
			
			((DataSharer)getApplicationContext()).fiche = Webservice.getFiches("01", ((DataSharer)getApplicationContext()).location.getLatitude(), ((DataSharer)getApplicationContext()).location.getLongitude());
			// "01" is both the category fetched here and the only checked category, so the search
			// screen opens with it already selected.
			ArrayList<String> cat = new ArrayList<String>();
			cat.add("01");
			((DataSharer)getApplicationContext()).listCategIDCoche = cat;
			
			publishProgress(progres);
		
			
			
			File bdd = new File("galvelin.db");
			if(!bdd.exists())
			{
			}
				

			 
			 
			 
			 return progres;
		 }
		
		 
		 @Override
		 protected void onPostExecute(Integer progres) {
			 if(progres == -1)
			 {
				 Toast t = Toast.makeText(getApplicationContext(),getResources().getString(R.string.pasDeConnexion),Toast.LENGTH_LONG);
	         
				 t.show();
			 }
			 
			 // The map opens only on 100, and the null test guards the unboxing of progres.
			 if (progres != null && progres == 100){
				 
				 
				 
				 // Starting the map pauses this activity, and onPause then finishes it.
				 Intent intent = new Intent(Galvelin.this, MyMapView.class);
		         startActivity(intent); 
			 }
			 
			 
		 }
	 }
	 
	 
    

}
