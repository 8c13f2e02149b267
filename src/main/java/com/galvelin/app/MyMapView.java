/*
 * Shows the app's fiches twice, as markers on a Google map and as rows in a list, held in a
 * ViewFlipper that the action bar switches between. Most state lives in the DataSharer application
 * object: the fiche list, the category table, the checked category codes, the search bounds
 * coordNESW, the map center and the location. A GetFicheMap task reloads the fiches and then
 * redraws both views. A reload starts after a large enough camera move, a category filter toggle,
 * a geocoded search or a return from the Recherche screen. Before each new task starts, the one
 * held in thread is cancelled.
 */
package com.galvelin.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galvelin.task.getFichesTask;
import com.galvelin.tools.DataJson.Fiche;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.ImageDownloader;
import com.galvelin.tools.SingletonEtatApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import junit.framework.Assert;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMapView extends SherlockFragmentActivity implements ActionBar.OnNavigationListener{

	/**
	 * Off until the first camera change has been seen, and switched off again by a marker click,
	 * so the camera move that follows either event does not trigger a reload.
	 */
	private boolean refreshOnCameraMove = false;
	private GoogleMap map;
	private LatLng init;
	private Marker marker;
	/**
	 * The one GetFicheMap this activity keeps a handle to, so it can be cancelled before the next
	 * reload starts.
	 */
	private GetFicheMap thread;
	ViewFlipper vf_MapListe;
	private ListView liste;
	private ProgressBar prgbar;
	private LatLng llMarker;
	private ImageView btnRecherche;	
	private String description;
	private String titre;
	private ImageButton fav;
	/**
	 * Distance in degrees that the camera center must move away from lastPos, in latitude or in
	 * longitude, before onCameraChange reloads the fiches.
	 */
	private double distance = 0.01;
	private String ico;
	private LatLng center;
	private LatLng lastPos;
	private int idImage;
	/**
	 * Maps each marker drawn by refreshMap to its fiche ID, so a click on an info window can open
	 * the matching AffichageFiche.
	 */
	private HashMap<Marker,String> hashMarkers = new HashMap<Marker,String>();
	private static int fichesize;
	/**
	 * Category codes currently checked in the filter submenu. After a toggle, this same list
	 * object is handed to DataSharer.listCategIDCoche.
	 */
	public ArrayList<String> categorieMenu = new ArrayList<String>();
	private static int cmpsize=0;
	private static final int INTENT_RECHERCHE=0;

	//Google Analytics
	@Override
	public void onStart() {
		// Each start sends a view hit, and the tracker is started here and stopped again in
		// onStop.
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Affichage de la carte");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the search screen reloads the fiches, whatever the resultCode was.
		if(requestCode == INTENT_RECHERCHE){
			thread = new GetFicheMap();
			thread.execute(getApplicationContext());	
		}
	}

	/**
	 * Builds the screen from data already held by DataSharer: DataSharer.location must be set
	 * before this runs, because the first camera position comes from it. initMap runs before the
	 * first drawing so the map exists, and refreshMap then draws the current DataSharer.fiche
	 * without a network call.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carte);

		vf_MapListe = (ViewFlipper) findViewById(R.id.vf_maplist);	
		liste = (ListView) findViewById(R.id.listView1);

		imageLoader = ImageLoader.getInstance();
		// Configures the shared image loader with default settings, once on each creation of the
		// activity.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));



		prgbar = (ProgressBar) findViewById(R.id.progressBarMAP);
		prgbar.setVisibility(View.INVISIBLE);

		fav = (ImageButton) findViewById(R.id.btnFav);
		btnRecherche= (ImageView) findViewById(R.id.btnRecherche);
		btnRecherche.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyMapView.this, Recherche.class);	
				intent.putExtra("prev", "carte");
				startActivityForResult(intent, INTENT_RECHERCHE);
			}
		});	
		// setIcon can throw NoSuchMethodError on some platform versions. The error is ignored and
		// the default icon is kept.
		try{
			getSupportActionBar().setIcon(R.drawable.icone_map);
		}catch (NoSuchMethodError e){
		}
		fav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	

				// A null user sends the tap to FbConnect with prev "favoris" instead of the
				// favourites screen.
				if(((DataSharer)getApplicationContext()).user==null){
					Intent t = new Intent(MyMapView.this,FbConnect.class);
					t.putExtra("prev", "favoris");
					startActivity(t);
				}
				else{
					Intent t = new Intent(MyMapView.this, FavorisActivity.class);
					startActivity(t);	
				}
			}
		});

		ImageButton galvelinInfo = (ImageButton) findViewById(R.id.btnGalvelinInfo);
		galvelinInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), WebViewer.class);
				startActivity(i);
			}
		});

		//Menu déroulant
		final ActionBar mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);	
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		Context context = getSupportActionBar().getThemedContext();
		ArrayList<String> spinnerArray = new ArrayList<String>();
		// Spinner position 0 is the list and position 1 is the map. onNavigationItemSelected
		// relies on this order to pick the ViewFlipper child.
		spinnerArray.add(getResources().getString(R.string.liste));
		spinnerArray.add(getResources().getString(R.string.carte));	
		String[] stringArray = Arrays.copyOf(spinnerArray.toArray(), spinnerArray.size(), String[].class);		        
		ArrayAdapter<String> list = new ArrayAdapter<String>(context, R.layout.sherlock_spinner_item, stringArray);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);	   	  

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);
		//Fin menu déroulant
		init = new LatLng(((DataSharer)getApplicationContext()).location.getLatitude(),((DataSharer)getApplicationContext()).location.getLongitude());
		initMap();
		refreshListView(((DataSharer)getApplicationContext()).fiche);
		refreshMap(((DataSharer)getApplicationContext()).fiche);
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {		  
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				SimpleAdapter adapter = (SimpleAdapter) adapterView.getAdapter(); 
				Object item = adapter.getItem(position);

				// The item is a HashMap built in refreshListView; the fiche is the one under its "ID" key.
				Intent t = new Intent(MyMapView.this,AffichageFiche.class);
				t.putExtra("Fiche", ((Map<?, ?>) item).get("ID").toString());	
				t.putExtra("prev", "liste");
				startActivity(t);
			}
		});				
	}

	/**
	 * Every map step is guarded because getMap can return null, and in that case no listeners are
	 * set. Even then, center is read back from DataSharer, so the value stored there must already
	 * be non-null.
	 */
	private void initMap(){
		// Initialize the map
		map = ((com.google.android.gms.maps.SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapfrag)).getMap();

		if(map!=null){
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					Intent intent = new Intent(MyMapView.this, AffichageFiche.class);					
					intent.putExtra("Fiche", hashMarkers.get(marker));
					intent.putExtra("prev", "mymapview");
					marker.hideInfoWindow();
					startActivity(intent);
				}
			});
		}

		if(map!=null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(init, 12));	

		if(map!=null)
			((DataSharer)getApplicationContext()).center = map.getCameraPosition().target;
		center = ((DataSharer)getApplicationContext()).center;
		lastPos = center;

		if(map!=null)
			map.getUiSettings().setZoomControlsEnabled(false);

		if(map!=null)
			map.setMyLocationEnabled(true);	

		if(map!=null){
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				// One inflated layout is reused for every info window. getInfoContents refills it
				// on each call.
				private View contents = getLayoutInflater().inflate(R.layout.infowindow, null);
				@Override
				public View getInfoContents(Marker marker) {
					ImageView imgview = (ImageView) contents.findViewById(R.id.markerimage);

					// The tag value 1 is the same number passed as the third ImageDownloader
					// argument below.
					imgview.setTag(R.id.TAG_ONLINE_ID, Integer.valueOf(1));

					// The marker snippet holds the marker's position in DataSharer.fiche, written
					// as ""+i in refreshMap. So markers stay valid only while that list is the one
					// they were built from; a reload may have shortened it. The image is fetched
					// off the UI thread.
					if(((DataSharer)getApplicationContext()).fiche.size()>Integer.parseInt(marker.getSnippet()))
						new ImageDownloader(imgview, ((DataSharer)getApplicationContext()).fiche.get(Integer.parseInt(marker.getSnippet())).imageUrl,1, getApplicationContext()).load();

					TextView txtview = (TextView) contents.findViewById(R.id.markertxt1);
					TextView txtview2 = (TextView) contents.findViewById(R.id.markertxt2);

					txtview.setText(marker.getTitle());
					// The second line of the window is the libelle of the fiche's category. As
					// with the image, it is only set when the snippet index is still inside the
					// list.
					if(((DataSharer)getApplicationContext()).fiche.size()>Integer.parseInt(marker.getSnippet()))
						txtview2.setText(((DataSharer)getApplicationContext()).categorie.get(((DataSharer)getApplicationContext()).fiche.get(Integer.parseInt(marker.getSnippet())).categorieID).libelle);

					imgview.setMaxHeight(80);
					imgview.setMaxWidth(80);
					if( SingletonEtatApplication.getInstance().debug) System.out.println(marker.getId());
					return contents;
				}

				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null here makes the map draw its default frame around the view
					// from getInfoContents.
					return null;
				}
			});
		}

		if(map!=null){
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {	
				@Override
				public boolean onMarkerClick(final Marker arg0) {
					// Suppresses the reload for the next camera change, which this animation will
					// cause.
					refreshOnCameraMove = false;
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(arg0.getPosition(), 12),new GoogleMap.CancelableCallback() {

						@Override
						public void onFinish() {
						}

						@Override
						public void onCancel() {
						}
					});

					// Returning false lets the map's default marker behaviour, showing the info
					// window, run as well.
					return false;
				}
			});
		}

		// The initial search box spans 0.05 degrees on each side of center. For example, a center
		// of (45.0, 5.0) gives south-west (44.95, 4.95) and north-east (45.05, 5.05).
		if(map!=null){
			((DataSharer)getApplicationContext()).coordNESW = new LatLngBounds(new LatLng(center.latitude-0.05,center.longitude-0.05), new LatLng(center.latitude+0.05,center.longitude+0.05));
			((DataSharer)getApplicationContext()).location.setLatitude(center.latitude);
			((DataSharer)getApplicationContext()).location.setLongitude(center.longitude);
		}

		if(map!=null){
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {	
					// The visible region is stored on every flagged change, but a reload needs a
					// real move. With lastPos at latitude 45.000, a center at 45.015 differs by
					// 0.015, which is above the 0.01 distance, so the fiches reload and lastPos
					// moves. A center at 45.008 only updates coordNESW.
					if(refreshOnCameraMove)          	    
					{
						((DataSharer)getApplicationContext()).coordNESW = map.getProjection().getVisibleRegion().latLngBounds;
						center = map.getCameraPosition().target;
						if((StrictMath.abs(center.latitude-lastPos.latitude)>distance)||(StrictMath.abs(center.longitude-lastPos.longitude)>distance)){
							((DataSharer)getApplicationContext()).location.setLatitude(center.latitude);
							((DataSharer)getApplicationContext()).location.setLongitude(center.longitude);
							try {
								popMap();
							} catch (InterruptedException e) {
							} catch (ExecutionException e) {
							}
							lastPos=center;

						}
					}
					// Set after the check, so only the change that follows a suppressed one gets
					// through.
					refreshOnCameraMove = true;

				}
			});
		}

	}

	/**
	 * Cancelling the previous task means its onPostExecute does not run, so an older, slower load
	 * cannot redraw over a newer one.
	 */
	private void popMap() throws InterruptedException, ExecutionException{

		if(thread!=null){
			thread.cancel(true);

		}
		thread= new GetFicheMap();
		thread.execute(getApplicationContext());

	}

	/**
	 * The filter icons are chosen from categorieMenu, so a recreated menu still shows which
	 * categories are checked. The variant whose resource name ends in 1 marks a checked category.
	 * DataSharer.categorie is expected to contain the five codes used below.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		//Méthode d'ajout de bouton de recherche
		final com.actionbarsherlock.widget.SearchView searchView = new com.actionbarsherlock.widget.SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.rechercherLieu));
		menu.add("Search")
		.setIcon(R.drawable.abs__ic_search)
		.setActionView(searchView)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		//Fin méthode d'ajout

		// Sous-menu des filtres par catégorie
		com.actionbarsherlock.view.SubMenu sub = menu.addSubMenu("").setIcon(R.drawable.filtres);

		//Les menus sous-juacent
		if(categorieMenu.contains("03"))
			sub.add(0,1,0,((DataSharer)getApplicationContext()).categorie.get("03").libelle).setIcon(R.drawable.informations1);
		else
			sub.add(0,1,0,((DataSharer)getApplicationContext()).categorie.get("03").libelle).setIcon(R.drawable.informations);
		// Item IDs map to category codes as follows: 1 to "03", 2 to "01", 3 to "04", 4 to "05"
		// and 5 to "02". onOptionsItemSelected uses the same mapping.
		if(categorieMenu.contains("01"))
			sub.add(0, 2, 1, ((DataSharer)getApplicationContext()).categorie.get("01").libelle).setIcon(R.drawable.activites1);
		else
			sub.add(0, 2, 1, ((DataSharer)getApplicationContext()).categorie.get("01").libelle).setIcon(R.drawable.activites);
		if(categorieMenu.contains("04"))
			sub.add(0, 3, 2, ((DataSharer)getApplicationContext()).categorie.get("04").libelle).setIcon(R.drawable.restaurants1);
		else
			sub.add(0, 3, 2, ((DataSharer)getApplicationContext()).categorie.get("04").libelle).setIcon(R.drawable.restaurants);
		if(categorieMenu.contains("05"))
			sub.add(0, 4, 3, ((DataSharer)getApplicationContext()).categorie.get("05").libelle).setIcon(R.drawable.transports1);
		else
			sub.add(0, 4, 3, ((DataSharer)getApplicationContext()).categorie.get("05").libelle).setIcon(R.drawable.transports);
		if(categorieMenu.contains("02"))
			sub.add(0, 5, 4, ((DataSharer)getApplicationContext()).categorie.get("02").libelle).setIcon(R.drawable.hebergements1);
		else
			sub.add(0, 5, 4, ((DataSharer)getApplicationContext()).categorie.get("02").libelle).setIcon(R.drawable.hebergements);


		MenuItem subMenu1Item = sub.getItem();
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);



		//Méthode d'écoute de la searchbar
		com.actionbarsherlock.widget.SearchView.OnQueryTextListener queryTextListener = new com.actionbarsherlock.widget.SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// After a search, any touch on the flipper hides the soft keyboard. Returning
				// false leaves the touch to the map or list underneath.
				vf_MapListe.setOnTouchListener(new ViewFlipper.OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(vf_MapListe.getApplicationWindowToken(), 0);
						return false;
					}
				});
				if( SingletonEtatApplication.getInstance().debug) System.out.println("entrer clavier : "+searchView.getQuery());
				// The typed text is geocoded off the UI thread. Returning true means the search
				// view takes no default action.
				new ChangePositionFromText().execute(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String arg0) {
				return false;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);		
		return true;
	}



	/**
	 * The home icon flips between the two ViewFlipper children and swaps the icon to match. Items
	 * 1 to 5 toggle their category code and then restart the fiche load with the new filter.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if((item.getItemId() == android.R.id.home))
		{
			if(vf_MapListe.getDisplayedChild()==0)
			{
				vf_MapListe.setDisplayedChild(1);		
				try{
					getSupportActionBar().setIcon(R.drawable.icone_liste);
				}catch (NoSuchMethodError e){
				}
			}
			else
			{
				vf_MapListe.setDisplayedChild(0);
				try{
					getSupportActionBar().setIcon(R.drawable.icone_map);
				}catch (NoSuchMethodError e){
				}
			}
		}		
		else
		{
			switch (item.getItemId()) {
			case 1:
				if(!categorieMenu.contains("03"))
				{
					item.setIcon(R.drawable.informations1);
					categorieMenu.add("03");
				}
				else
				{
					// contains was checked first, so indexOf is never -1 here. remove(int) then
					// drops the element at that index.
					categorieMenu.remove(categorieMenu.indexOf("03"));
					item.setIcon(R.drawable.informations);
				}		        	
				break;
			case 2:		        	
				if(!categorieMenu.contains("01"))
				{
					categorieMenu.add("01");
					item.setIcon(R.drawable.activites1);
				}
				else
				{
					categorieMenu.remove(categorieMenu.indexOf("01"));
					item.setIcon(R.drawable.activites);
				}
				break;
			case 3:
				if(!categorieMenu.contains("04"))
				{
					categorieMenu.add("04");
					item.setIcon(R.drawable.restaurants1);
				}
				else
				{
					categorieMenu.remove(categorieMenu.indexOf("04"));
					item.setIcon(R.drawable.restaurants);
				}
				break;
			case 4:
				if(!categorieMenu.contains("05"))
				{
					categorieMenu.add("05");
					item.setIcon(R.drawable.transports1);
				}
				else
				{
					categorieMenu.remove(categorieMenu.indexOf("05"));
					item.setIcon(R.drawable.transports);
				}
				break;
			case 5:
				if(!categorieMenu.contains("02"))
				{
					categorieMenu.add("02");
					item.setIcon(R.drawable.hebergements1);
				}
				else
				{
					categorieMenu.remove(categorieMenu.indexOf("02"));
					item.setIcon(R.drawable.hebergements);
				}
				break;

			default:
				break;
			}		
			// Only filter items trigger a reload. Assigning the list shares it with DataSharer, so
			// later toggles also change what loadFiches sees.
			if((item.getItemId()>=1)&&(item.getItemId()<=5)){
				((DataSharer)getApplicationContext()).listCategIDCoche=null;
				if( SingletonEtatApplication.getInstance().debug) System.out.println(categorieMenu.toString());
				((DataSharer)getApplicationContext()).listCategIDCoche=categorieMenu;
				if(thread!=null){
					thread.cancel(true);
				}
				thread= new GetFicheMap();
				thread.execute(getApplicationContext());
			}
		}
		return super.onOptionsItemSelected(item);
	}

	//Methode pour récupérer les infos de géocodage d'une adresse
	public static JSONObject getLocationInfo( String address ) {
		// Sends a POST to the Google geocoding endpoint with the URL-encoded address. The response
		// body is read one byte at a time, and each byte is appended as a char.
		StringBuilder stringBuilder = new StringBuilder();
		try {

			address = URLEncoder.encode(address, "UTF-8");

			HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			stringBuilder = new StringBuilder();


			response = client.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} catch (ClientProtocolException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// If the request failed, null is returned. A reply that does not parse gives an empty
		// JSONObject.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());


		} catch (JSONException e) {

			e.printStackTrace();
		}

		return jsonObject;
	}	

	/**
	 * Reads the lng and lat of the first entry in results, under geometry.location. If any step
	 * throws, for example on an empty results array, the defaults stay and the result is LatLng(0,
	 * 0).
	 */
	@SuppressLint("UseValueOf")
	public static LatLng getLatLong(JSONObject jsonObject) {

		Double lon = new Double(0);
		Double lat = new Double(0);

		try {

			lon = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lng");

			lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new LatLng (lat,lon);

	}

	/**
	 * Moves the search area to a geocoded address. doInBackground only stores the coordinates, and
	 * onPostExecute applies them on the UI thread.
	 */
	public class ChangePositionFromText extends AsyncTask<String, String, String> {

		private LatLng latLong;

		@Override
		protected String doInBackground(String... params) {
			// Runs on the background thread because getLocationInfo performs a blocking network
			// request. A failed request leaves latLong null and the map where it is.
			JSONObject info = MyMapView.getLocationInfo(params[0]);
			if(info != null)
				latLong = MyMapView.getLatLong(info);
			return null;
		}

		@Override
		protected void onPostExecute(String fiche) {
			super.onPostExecute(fiche);
			// Reached only when getLocationInfo returned null.
			if(latLong == null)
				return;
			((DataSharer)getApplicationContext()).coordNESW = new LatLngBounds(new LatLng(latLong.latitude-0.05,latLong.longitude-0.05), new LatLng(latLong.latitude+0.05,latLong.longitude+0.05));
			((DataSharer)getApplicationContext()).location.setLatitude(latLong.latitude);
			((DataSharer)getApplicationContext()).location.setLongitude(latLong.longitude);
			// Sets the same ±0.05 degree box as initMap, now around the found point, before the
			// reload starts. The camera animation later reaches onCameraChange, which may start
			// one more reload if the move exceeds distance from lastPos.
			if(thread!=null)
				thread.cancel(true);
			thread= new GetFicheMap();
			thread.execute(getApplicationContext());

			if(map!=null)
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 12),new GoogleMap.CancelableCallback() {

					@Override
					public void onFinish() {
						((DataSharer)getApplicationContext()).coordNESW = map.getProjection().getVisibleRegion().latLngBounds;
					}

					@Override
					public void onCancel() {
					}
				});

		}
	}




	//---------------------------------------------------------------------------------------------------------
	//Cette classe permet la récupération des fiches en arrière plan
	class GetFicheMap extends AsyncTask<Context, Integer, ArrayList<Fiche>> {
		/**
		 * Shows the progress bar for the length of the load. onPostExecute hides it, and a
		 * cancelled task does not reach onPostExecute.
		 */
		@Override
		protected void onPreExecute(){
			prgbar.setVisibility(View.VISIBLE);
		}


		@Override
		protected ArrayList<Fiche> doInBackground(Context... context) {


			// loadFiches fills DataSharer.fiche using the checked categories, and that same list
			// is returned.
			getFichesTask.loadFiches(context[0].getApplicationContext(),((DataSharer)context[0].getApplicationContext()).listCategIDCoche);

			// After the load, the shared location is reset to the map center kept in DataSharer.
			center = ((DataSharer)context[0].getApplicationContext()).center;
			if(center!=null){
				((DataSharer)context[0].getApplicationContext()).location.setLatitude(center.latitude);
				((DataSharer)context[0].getApplicationContext()).location.setLongitude(center.longitude);
			}
			return ((DataSharer)context[0].getApplicationContext()).fiche;
		}

		@Override
		protected void onPostExecute(ArrayList<Fiche> fiche){
			super.onPostExecute(fiche);
			prgbar.setVisibility(View.INVISIBLE);
			// Markers from the previous load are removed before any redraw, including when the
			// screen is about to close.
			if(map!=null)
				map.clear();
			// Without a connection, the screen hands over to Galvelin and closes itself instead of
			// drawing.
			if(SingletonEtatApplication.getInstance().etatConnexion){
				if(map!=null)
					MyMapView.this.refreshMap(fiche);
				refreshListView(fiche);

			}
			else{
				Intent i = new Intent(getApplicationContext(), Galvelin.class);
				startActivity(i);
				MyMapView.this.finish();
			}
		}



		/**
		 * gets the Drawable-ID of an image given the name
		 * e.g. if you got a png in your drawables with the name "abc.png"
		 * use getImageId(context, "abc"). It'll return the ID of the image.
		 *
		 * @return ID of the image, 0 if it is not found,
		 * or R.drawable.ico_info2x if the name is null.
		 */
		public int getImageId(Context context, String imageName) {
			// Same lookup as the activity-level getImageId. A null name gives the ico_info2x
			// drawable instead of a lookup.
			if (imageName != null) {
				Assert.assertNotNull(context);
				Assert.assertNotNull(imageName);

				return context.getResources().getIdentifier("drawable/"
						+ imageName, "drawable", context.getPackageName());
			} else {
				return R.drawable.ico_info2x;
			}
		}
	}


	//donne une liste d'item de bail d'urls d'images et le bail d'item à remplir 


	public class ImageSimpleAdapter extends SimpleAdapter {

		//une liste d'URLs d'images
		private List<String> mImageUrls;
		/**
		 * Ratings as strings, one per list row and in the same order as the row maps. getView
		 * parses each one with Float.parseFloat.
		 */
		private List<String> mRatings;

		//le data va avoir le layout/data
		//from/to auront les layouts associés
		//resource est le layout
		public ImageSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data,
				List<String> imageUrls,List<String> Ratings,  int resource, String[] from,
				int[] to) {
			// data, imageUrls and Ratings must have the same length and order, because getView
			// indexes all three by row position.
			super(context, data, resource, from, to);

			mImageUrls = imageUrls;
			mRatings = Ratings;	

		}    


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass binds the text and picto fields named in from and to. The rating and
			// the remote image are then added by position. The image tag holds the position as a
			// string, and the downloader is given the same position.
			View view = super.getView(position, convertView, parent);
			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			RatingBar ratingbar = (RatingBar) view.findViewById(R.id.ratingBar);
			ratingbar.setRating(Float.parseFloat(mRatings.get(position)));
			imageView.setTag(R.id.TAG_ONLINE_ID, ""+position);
			new ImageDownloader(imageView,mImageUrls.get(position), position, getApplicationContext()).load();  	
			return view;
		}





	}

	/**
	 * Builds one row map per fiche with keys that match the from array, and collects image URLs
	 * and ratings in parallel lists at the same index. Each call also sends one analytics
	 * impression event per fiche, so every refresh counts the fiches again.
	 */
	public void refreshListView(ArrayList<Fiche> fiche){
		ArrayList<HashMap<String, String>> listItem=new ArrayList<HashMap<String, String>>();

		ArrayList<String> imageUrls = new ArrayList<String>();
		ArrayList<String> Ratings = new ArrayList<String>();




		for(int i=0; i< fiche.size();i++){
			EasyTracker.getTracker().sendEvent("Fiche|Impression", "Application Mobile",fiche.get(i).nom+"|"+fiche.get(i).num, 1l);

			HashMap<String, String> map = new HashMap<String, String>();
			// The category libelle is looked up by categorieID, so every fiche's category must be
			// present in DataSharer.categorie.
			map.put("soustitre", ""+((DataSharer)getApplicationContext()).categorie.get(fiche.get(i).categorieID).libelle);





			// identifiants des ressources drawable des pictos
			if(fiche.get(i).bonplan)
				map.put("bonplan", ""+R.drawable.bonplan);
			if(fiche.get(i).video)
				map.put("video", ""+R.drawable.video);

			// The price line stays empty when tarif is 0.0. Otherwise it reads as the aPartirDe
			// string, then the price and the currency.
			map.put("tarif","");
			if(fiche.get(i).tarif!=0.0){
				map.put("tarif",""+getString(R.string.aPartirDe)+" "+fiche.get(i).tarif +fiche.get(i).devise);
			}

			map.put("titre", ""+ fiche.get(i).nom);
			// Rounded to one decimal place, so a distance of 2.36 shows as "2.4km" and 3.0 as
			// "3km".
			map.put("distance", new DecimalFormat("#.#").format(fiche.get(i).distance)+"km");
			// The row click handler in onCreate reads this ID to open the fiche.
			map.put("ID", ""+fiche.get(i).ficheID);

			imageUrls.add(fiche.get(i).imageUrl);
			Ratings.add(""+fiche.get(i).note);
			listItem.add(map);
		}
		ImageSimpleAdapter adapter = new ImageSimpleAdapter(
				this.getBaseContext(),
				listItem,
				imageUrls,
				Ratings,
				R.layout.affichage_liste,
				new String[] {"img","titre", "soustitre", "bonplan","video", "distance","tarif"} ,
				new int[] {R.id.img,R.id.titre,R.id.soustitre,R.id.bonplan,R.id.video,R.id.distance,R.id.tarif});
		liste.setAdapter(adapter);



	}
	/**
	 * Adds one marker per fiche. The snippet holds the list index, which getInfoContents uses to
	 * find the fiche, and hashMarkers holds the fiche ID used by the info window click.
	 */
	private void refreshMap(ArrayList<Fiche> fiche){
		if( SingletonEtatApplication.getInstance().debug)System.out.println("Compteur : "+cmpsize+"Fiche size"+fiche.size());
		fichesize=fiche.size();
		// cmpsize is static and keeps adding list sizes across calls and activity instances. It is
		// only printed in debug output.
		cmpsize+=fichesize;	

		for(int i=0; i< fichesize;i++){


			if(((DataSharer)getApplicationContext()).categorie.containsKey(fiche.get(i).categorieID)){
				ico = ((DataSharer)getApplicationContext()).categorie.get(fiche.get(i).categorieID).icone;
			}
			// A category icon name such as "abc.png" becomes "abc2x", the name of the drawable
			// looked up next. If ico is null, getImageId falls back to ico_info2x.
			if((ico!=null)&&(ico.contains(".png")))
				ico=ico.replace(".png", "2x");

			idImage = getImageId(this, ico);
			// Written as text because the marker snippet is a string. getInfoContents parses it
			// back with Integer.parseInt.
			description=""+i;
			llMarker= new LatLng(fiche.get(i).latitude,fiche.get(i).longitude);		 
			titre= new String (""+fiche.get(i).nom); 
			if( SingletonEtatApplication.getInstance().debug)System.out.println("IDVRAI: "+i);
			if(map!=null){
				MarkerOptions mo = new MarkerOptions().position(llMarker).
						title(titre).snippet(description).icon(BitmapDescriptorFactory.fromResource(idImage));
				marker = map.addMarker(mo);
			}
			hashMarkers.put(marker, fiche.get(i).ficheID);

		}			 
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Position 0 is the list entry and position 1 the map entry, as they were added to the
		// spinner in onCreate. Returning false reports the event as not handled.
		if(itemPosition==1)
			vf_MapListe.setDisplayedChild(1);
		if(itemPosition==0)
			vf_MapListe.setDisplayedChild(0);
		return false;
	}
	ImageLoader imageLoader;

	/**
	 * Looks up a drawable by name in this package. getIdentifier returns 0 when no drawable has
	 * that name, and a null name returns ico_info2x without a lookup.
	 */
	public int getImageId(Context context, String imageName) {
		if (imageName != null) {
			Assert.assertNotNull(context);
			Assert.assertNotNull(imageName);

			return context.getResources().getIdentifier("drawable/"
					+ imageName, "drawable", context.getPackageName());
		} else {
			return R.drawable.ico_info2x;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A fixed key and value are stored in the bundle before the superclass saves the rest of
		// the state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}






}
