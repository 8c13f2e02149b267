package com.galvelin.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Dossier;
import com.galvelin.tools.DossierFavorisAdapter;
import com.galvelin.tools.FavItemView;
import com.galvelin.tools.FavSyncer;
import com.galvelin.tools.FavSyncerEvent;
import com.galvelin.tools.Favoris;
import com.galvelin.tools.SingletonEtatApplication;
import com.galvelin.tools.SingletonGestionFavoris;
import com.galvelin.tools.Webservice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("SimpleDateFormat")
public class FavorisActivity extends SherlockActivity implements android.widget.AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener {
	Button addfav, addfolder, suppr;
	ListView mainLayout;
	View selectedview, lastselectedview;
	String JsonHierarchy = "";
	EditText input;
	String RenameValue;
	// objet qui contient les dossiers du favoris
	public ArrayList<Dossier> lesDossiers;
	public static final String PREFS_NAME = "Galvelin_prefs";
	// boîte de dialogue de renommage
	AlertDialog RenameDialog;
	// boîte de dialogue d'ajout de dossier
	AlertDialog AddFolderDialog;
	boolean suppressmode;
	boolean menuouvert;
	// gère le déplacement des favoris entre les dossier ou non
	Boolean deplacer = false;
	Boolean viewContextopen = false;
	// gerer l'image
	ImageLoader imageLoader;
	// relancer l'application au retour de la connexion
	private Handler handler;
	// gestion des indexs des dossiers
	private int indexDossierToDelete;
	// vérifie l'accès à internet, interrompu à la destruction
	private Thread connexionThread;
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().sendView("Affichage des favoris");
		// Reloads from preferences each time the activity becomes visible, picking up what onPause
		// saved.
		LoadFavViews();
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initialiser ImageLoader (le singleton) et créer un objet de
		// configuration par défaut
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(getApplicationContext()));

		setContentView(R.layout.activity_main);
		input = new EditText(this);
		this.getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>"+getString(R.string.favoris)+"</font>"));
		mainLayout = (ListView) this.findViewById(R.id.mainlayout);
		mainLayout.setOnItemClickListener(this);
		mainLayout.setOnItemLongClickListener(this);

		this.getSupportActionBar().setNavigationMode(4);
		
		// verification que l'application a accé à internet
		if(!SingletonEtatApplication.getInstance().etatConnexion && getIntent().getBooleanExtra("fromNoConnection", false)){
			// lancer un timer qui vérifie si on a accès à internet
			
			// message
			handler = new Handler() {
			    @Override 
			    public void handleMessage(Message msg) {
			    	// persmettre l'accé à la carte
			    	SingletonEtatApplication.getInstance().etatConnexion = true;
			    	// Closes this screen before starting Galvelin, so the back button does not return
			    	// here.
			    	FavorisActivity.this.finish();
					Intent i = new Intent(getApplicationContext(), Galvelin.class);
					startActivity(i);
			    }
			  };
			  
			// define the thread
			connexionThread = new Thread() {
				public void run() {
					boolean connexion = false;
					// Retries once per second until the service answers 200. Each attempt may
					// block up to 30 s on connect, I/O errors are silently retried, and only an
					// interrupt ends the thread.
					while(!connexion){
						try {
							sleep(1000);
							try {
								// tester la connexion galvelin...
								URL url = new URL("http://ws.galvelin.com/WSMobile.asmx");
								HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
								urlc.setRequestProperty("User-Agent", "Android Application:"); 
								urlc.setRequestProperty("Connection", "close");
								urlc.setConnectTimeout(1000 * 30);
								urlc.connect();
								if (urlc.getResponseCode() == 200) { 
									connexion = true;
									handler.post(null);
								}
							} catch (MalformedURLException e1) {} catch (IOException e) {}						
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
			};

			// run the thread
			connexionThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connexionThread != null)
			connexionThread.interrupt();
	}
	
	public void refreshView(){
		// A new adapter is set on each refresh instead of notifying the current one.
		mainLayout.setAdapter(new DossierFavorisAdapter(getApplicationContext(), 0, lesDossiers));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Test").setIcon(R.drawable.folder_add)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		getSupportMenuInflater().inflate(R.menu.menu_logout, menu);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// menu.add("Test") gives the item id 0, so this case handles the folder-add icon created
		// in onCreateOptionsMenu.
		case 0:
			if(SingletonEtatApplication.getInstance().debug)
				System.out.println("addfolder");
			// The dialog is built only on first use and then reused, together with its input
			// field, so earlier text stays in the field. Renaming has a dialog of its own.
			if (AddFolderDialog == null) {
				AddFolderDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.nomDossier))
						.setView(input)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										createFolder(input.getText().toString());
										dialog.cancel();
									}
								})

						.setNegativeButton(getString(R.string.annuler),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).create();
			}
			AddFolderDialog.show();
			break;
		case R.id.logout:
			 try {
                 Session session = Session.getActiveSession();
                 if (!session.isClosed()) {
                     // Logout only acts on an open session. Any exception, including a missing
                     // active session, is swallowed and leaves the user unchanged.
                     session.closeAndClearTokenInformation();
                 	((DataSharer)getApplicationContext()).user = null;
                 	Intent t = new Intent(this, MyMapView.class);
         			startActivity(t);
                 }
             } catch (Exception e) {
            
             }
		    break;
		default:
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	// gestion des menu contextuelle
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menuouvert = true;
		super.onCreateContextMenu(menu, v, menuInfo);

		android.view.MenuInflater inflater = getMenuInflater();

		selectedview = v;
		// An exact class match, so subclasses of FavItemView do not update lastselectedview,
		// although the instanceof test below accepts them.
		if (selectedview.getClass() == FavItemView.class)
			lastselectedview = selectedview;

		if (selectedview instanceof FavItemView) {
			inflater.inflate(R.menu.fav_context_menu, menu);
			// This flag keeps the folder menu from being inflated while the favorite menu is open;
			// onContextItemSelected resets it.
			viewContextopen = true;
		} else if (selectedview instanceof FolderView && !viewContextopen)
			inflater.inflate(R.menu.fav_folder_context_menu, menu);
	}

	@Override
	public void onContextMenuClosed(android.view.Menu menu) {
		super.onContextMenuClosed(menu);
		// A menu dismissed without a choice resets the flag too.
		viewContextopen = false;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		item.getMenuInfo();

		viewContextopen = false;

		switch (item.getItemId()) {
		case R.id.renomer_item:
			if(SingletonEtatApplication.getInstance().debug)
				System.out.println("renomer");
			Rename();
			menuouvert = false;
			return true;
		case R.id.suppr_item:
			if(SingletonEtatApplication.getInstance().debug)
				System.out.println("Suprimer");
			suppr();
			menuouvert = false;
			deplacer = false;
			return false;

		case R.id.deplacer_item:
			Toast.makeText(getApplicationContext(),
					"Veuillez appuyer sur la destination", Toast.LENGTH_LONG)
					.show();
			deplacer = true;
			if(SingletonEtatApplication.getInstance().debug)
				System.out.println("deplacer");
			menuouvert = false;
			return true;
		default:
			return false;
		}
	}

	public void suppr() {
		// The list's rows come from its adapter: the folder leaves the hierarchy, and the server
		// is told, as with a long press.
		int position = mainLayout.getPositionForView(selectedview);
		new FavoriFolderRemover(lesDossiers.get(position).favoriID).execute();
		lesDossiers.remove(position);
		refreshView();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * The hierarchy is saved on pause, before a screen opened from here (FavorisDetails) reads it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// mise à jour de la hiérarchie du favoris
		StoreHierarchy();
		// sauvegarde de l'hiérarchie du favoris
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		settings.edit()
				.putString("FavHierarchy", JsonHierarchy).commit();
		
		DataJson.User user = ((DataSharer)getApplicationContext()).user;
		
		if(user != null && user.userID != "") {
		}

		if(SingletonEtatApplication.getInstance().debug)
			System.out.println(JsonHierarchy);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void StoreHierarchy() {
		// The 'Z' is a quoted literal, so the time is written in the device time zone with the
		// letter Z appended.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		
		// JSON de la hiérarchie
		String json = "[[";
		boolean firstDossier = true;
		
		// vérification que l'objet ArrayList ne soit pas nul...
		if(lesDossiers != null){
			for (Dossier dossierEnCours : lesDossiers){
				boolean firstFavoris = true;
				if(!firstDossier)
					json+=",";
				json += "{\"updateDate\":\""+ df.format(dossierEnCours.updateDate) +"\","
						+ "\"favoriID\":\""+ dossierEnCours.favoriID.toString() +"\","
						+ "\"libelle\":"+ JSONObject.quote(dossierEnCours.libelle) +","
						+ "\"favoriLigne\":[";
				
				for (Favoris favorisEnCours : dossierEnCours.lesFavoris){
					if(!firstFavoris)
						json+=",";
					json += "{\"updateDate\":\""+ df.format(favorisEnCours.updateDate) +"\","
							+ "\"ficheID\":\""+ favorisEnCours.ficheID +"\"}";
					firstFavoris = false;
				}
				json += "]}";
				firstDossier = false;
			}
		}
		// ajout des élements manquants à la fin
		json += "],[]]";
		
		// affectation de la hiérarchie
		this.JsonHierarchy = json;
	}
	
	public void Rename() {
		if (RenameDialog == null) {
			final EditText renameInput = new EditText(this);
			RenameDialog = new AlertDialog.Builder(this).setTitle("Renomer :")
					.setView(renameInput)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int whichButton) {
									RenameValue = renameInput.getText().toString();
									((FolderView) selectedview).titre
											.setText(RenameValue);
									lesDossiers.get(mainLayout.getPositionForView(selectedview)).libelle = RenameValue;
									dialog.cancel();
								}
							})

					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}
		RenameDialog.show();
	}
	
	public void LoadFavViews() {
		if(SingletonEtatApplication.getInstance().debug)
			System.out.println("LoadFavViews");
		try {
			// charger la hiérarchie du favoris
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// A stored value that fails to parse leaves lesDossiers unchanged and skips the
			// refresh, because the exception is caught below.
			lesDossiers = FavSyncer.parseFavoris(settings.getString(
					"FavHierarchy", ""));
			
			refreshView();
			
			DataJson.User user = ((DataSharer)getApplicationContext()).user;
			
			// si l'utilisateur est connecté on synchronise s'il y a eu des modifications
			if(user != null && !"".equals(user.userID) && !SingletonEtatApplication.getInstance().synchroniseFavoris) {
				// synchronisation du favoris
				FavSyncer syncer = new FavSyncer();
				// This pattern must match the one used in onFinish to write lastSyncDate, or the
				// next parse fails. A missing or unreadable date leaves lastUpdateDate null.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// remplissage des paramètres
				syncer.langueCode = Locale.getDefault().getLanguage();
				try {
					syncer.lastUpdateDate = df.parse(settings.getString("lastSyncDate", ""));
				} catch (ParseException e1){
					syncer.lastUpdateDate = null;
				}
				syncer.userID = ((DataSharer)getApplicationContext()).user.userID;
				syncer.lesFavorisBef = lesDossiers;
				syncer.setOnFinish(new FavSyncerEvent() {
					@Override
					public void onFinish(ArrayList<Dossier> lesDossiers) {
						// sauvegarde etat de la date de la dernière synchronisation
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						settings.edit().putString("lastSyncDate", df.format(Calendar.getInstance().getTime())).commit();
						// rafraichir affichage des favoris
						FavorisActivity.this.lesDossiers = lesDossiers;
						refreshView();
						// sauvegarder en local
						UUID uuid;
						String langue;
						for (Dossier dossier : lesDossiers) {
							for (Favoris favoris : dossier.lesFavoris) {
								uuid = favoris.ficheID;
								// récupération de la langue
								langue = Locale.getDefault().getLanguage();
								SingletonGestionFavoris
										.getInstance(getApplicationContext())
										.saveFavoris(uuid, langue);
							}
						}
					}
				});

				syncer.execute();
			}

		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}

	}
	
	public void createFolder(String folderName){
		// The new folder gets the current time and a random UUID; it is persisted only when onPause
		// runs.
		lesDossiers.add(new Dossier(new ArrayList<Favoris>(), folderName, Calendar.getInstance().getTime(), UUID.randomUUID()));

		mainLayout.setAdapter(new DossierFavorisAdapter(getApplicationContext(),0, lesDossiers));
	}
	
	public void addFav(int indexDossier, String titre, String categorie, String note, String imgurl, UUID ficheID) {
		
		// savoir si cet élément est déja contenue dans un dossier
		boolean contained = false;
		// Duplicates are matched by ficheID. If the favorite is already in the folder, nothing is
		// added, but the folder date and the local save still happen.
		for (Favoris unFavoris : lesDossiers.get(indexDossier).lesFavoris) {
		    if (unFavoris.ficheID.equals(ficheID))
		        contained = true;
		}
		
		if(!contained)
			// Enregistrer le favoris
			lesDossiers.get(indexDossier).lesFavoris.add(new Favoris(Calendar.getInstance().getTime(), ficheID));
		// Enregistrer la modification du dossier
		lesDossiers.get(indexDossier).updateDate = Calendar.getInstance().getTime();
		// Sauvegarder la hiérarchie
		StoreHierarchy();
		// Sauvegarder le favoris en local
		SingletonGestionFavoris.getInstance(getApplicationContext()).saveFavoris(ficheID, Locale.getDefault().getLanguage().substring(0,2));
		
		// Closing the activity triggers onPause, which rebuilds and persists the hierarchy.
		finish();
	}
	
	public void MoveFav(ViewGroup destination, ViewGroup source, FavItemView ClickedView) {


		// Starts at index 1, so child 0 keeps its current visibility.
		for (int i = 1; i < destination.getChildCount(); i++) {
			if (destination.getChildAt(i) != null)
				destination.getChildAt(i).setVisibility(View.VISIBLE);
		}
		source.removeView(ClickedView);
		destination.addView(ClickedView);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		boolean ajoutFavoris = getIntent().getBooleanExtra("addFavoris", false);
		// si on souhaite ajouter le favoris
		if(ajoutFavoris)
            try{
				// The clicked position is used directly as the folder index. A missing or
				// malformed ficheID makes UUID.fromString throw, and the activity then closes
				// without adding anything.
				addFav(position, getIntent().getStringExtra("titre"), getIntent().getStringExtra("categorie"), getIntent().getStringExtra("note"), getIntent().getStringExtra("imgurl"), UUID.fromString(getIntent().getStringExtra("ficheID")));
            }catch(Exception e){
            	finish();
            	if(SingletonEtatApplication.getInstance().debug)
            		Log.d("galvelin", "Erreur dans l'ajout de favoris");
            }
		else {
			if(SingletonEtatApplication.getInstance().debug)
				System.out.println("Click !");
			
			Intent i = new Intent(getApplicationContext(), FavorisDetails.class);
			// The position indexes lesDossiers directly; the folder is passed to the details
			// screen by its favoriID as a string.
			i.putExtra("folder", lesDossiers.get(position).favoriID.toString());
			startActivity(i);
		}
	}

	@Override
	public boolean onItemLongClick(
			android.widget.AdapterView<?> parent, View view,
			int position, long id) {
		
		// Kept in a field because the confirm callback runs later; a second long click before
		// confirming replaces the index.
		this.indexDossierToDelete = position;

		AlertDialog ad = new AlertDialog.Builder(this).setMessage(getString(R.string.deleteFavoris))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int whichButton) {
						// Supprimer le dossier de la hiérarchie
						Dossier dossierToRemove = lesDossiers.get(indexDossierToDelete); 
						// The folder ID is read before the local removal, so the remote delete
						// still targets the right folder. Its result is not checked.
						new FavoriFolderRemover(dossierToRemove.favoriID).execute();
						lesDossiers.remove(indexDossierToDelete);
						// Rafraichir la hiérarchie de favoris
						refreshView();
						
						dialog.cancel();
					}
				})
				
			

				.setNegativeButton(getString(R.string.annuler),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						}).create();
		
		ad.show();

		// Consumed, so the item click does not follow.
		return true;
	}

        /**
         * Runs the remote folder deletion off the UI thread; the execute parameters are ignored
         * and the ID comes from the constructor.
         */
        public class FavoriFolderRemover extends AsyncTask<String, String, String>{

            public UUID dossierID;

            public FavoriFolderRemover(UUID dossierID){
                this.dossierID = dossierID;
            }

            @Override
            protected String doInBackground(String... params) {
                Webservice.deleteFavoriFolder(dossierID);
                return null;
            }           
        }

}
