package com.galvelin.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvelin.tools.AfficheImage;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.SingletonEtatApplication;
import com.galvelin.tools.SingletonImageImport;
import com.galvelin.tools.Webservice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Montre toutes les informations dont l'utilisateur a besoin.
 * Peut aussi afficher les bons plans si présent.
 *
 */
public class AffichageFiche extends SherlockActivity implements ActionBar.OnNavigationListener 
{

	/**
	 * Création des différents éléments nécessaires à l'affichage. 
	 */
	ArrayList<DataJson.Fiche> fiche;
	Intent intent;
	ImageButton fav;
	ImageButton galvelin;
	MediaController ctrlVid;
	WebDialog diag;
	VideoView vidFiche;
	RatingBar rateBar ; 
	Button bIti; 
	TextView txtTitre;
	TextView txtLieu;
	ImageView iconeImport;
	TextView txtCategorie;
	TextView txtBonPlan;
	TextView txtPrix;
	TextView txtOuverture;
	TextView txtDescription;
	ImageView imgButVideo;
	LinearLayout ficheFille;
	DataJson.FicheDetails ficheDet;
	String prev;
	TextView txtTitreBP;
	TextView txtAfficheBP;
	TextView txtOffre;
	TextView txtCondition;
	TextView txtResponsable;
	TextView txtMail;
	Location locActuelle;
	double dist;
	TextView txtDist;
	final String PREFS_NAME = "Galvelin_prefs";
	private static final int ACTIVITY_FAVORIS = 0;
	/**
	 * Reset in onActivityResult when the favourites or sign-in screen returns.
	 */
	private boolean favorisEverOpened = false;
	ViewFlipper vf_fiche;
	// On prend la liste des catégories et des options de l'application
	HashMap<String, DataJson.Categorie> listCateg = new HashMap<String, DataJson.Categorie>();
	ArrayList<String> listIcone= new ArrayList<String>();
	ArrayList<DataJson.Option> listOpt = new ArrayList<DataJson.Option>();

	SharedPreferences settings=null;
	PhoneCallListener phoneListener;

	//Google Analytics
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);  
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		String id = getIntent().getStringExtra("Fiche");
		// On the favoris path the "Fiche" extra may be absent, and the view name then ends in
		// "null".
		EasyTracker.getTracker().sendView("Affichage fiche : " + id);  
	}

	/**
	 * C'est ici qu'est construit l'interface et qu'on le remplit. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fiche);
		intent = getIntent();
		prev = intent.getStringExtra("prev");



		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		getSupportActionBar().setNavigationMode(4);

		// The "prev" extra must always be present, since equals is called on it directly. With
		// "favoris" the detail comes from the application object and fills the screen at once; any
		// other value fetches the detail in the background.
		if(intent.getStringExtra("prev").equals("favoris"))
		{
			ficheDet = ((DataSharer) this.getApplicationContext()).ficheFav;
			finishLoadFiche();
		}

		else
		{
			// The screen is filled only when the task finishes, in finishLoadFiche.
			LoadFiche load = new LoadFiche();
			load.execute();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(phoneListener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	// -------------------------------------------------------------------------------------------
	// -------------------------- ICI COMMENCE LE CODE SUR L'ACTION BAR -------------------------
	// -------------------------------------------------------------------------------------------	

	/**
	 * Action bar de l'application, en bas de l'écran. 
	 * On ajoute une option de commentaire, de calcul d'itinéraire, et d'ajout des favoris. 
	 */	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		menu.add(0, 1, 0, "Commentaires")
		.setIcon(R.drawable.icone_affcomm)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 2, 1, "Itineraire")
		.setIcon(R.drawable.icone_itin)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, 3, 2, "Ajout Favoris")
		.setIcon(R.drawable.icone_ajoutfav)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	
		return true;
	}   

	/**
	 * Au click sur un des items de l'action bar. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		switch (item.getItemId())
		{
		case 1 : 
		{
			Intent t = new Intent(this, AffichageCommentaires.class);
			// On passe l'id de la fiche qui était affiché à l'écran
			t.putExtra("idFiche", ficheDet.ficheID);
			startActivity(t);
			break;
		}
		case 2 : 
			//Itinéraire

			//On lance la navigation google maps 
			//gestion du cas de la non connectivité et localisation
			
			if(locActuelle != null && ficheDet != null)
			{Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("http://maps.google.com/maps?saddr="+String.valueOf(locActuelle.getLatitude())+","+String.valueOf(locActuelle.getLongitude())+"&daddr="+String.valueOf(ficheDet.latitude)+","+String.valueOf(ficheDet.longitude)));
			startActivity(intent);
			}
			break;

		case 3 : 
			// On récupère les paramètres utilisateur
			if(!favorisEverOpened)
			{
				favorisEverOpened = true;

				if(( (DataSharer) this.getApplicationContext()).user == null)
				{

					// Si le nom d'utilisateur n'a pas été récupéré avant
					ficheDet.ajoutFav(settings, txtCategorie.getText().toString());
					Intent l = new Intent(this, FbConnect.class);
					l.putExtra("prev", "favoris");
					l.putExtra("addFavoris", true);
					l.putExtra("titre", ficheDet.nom);
					l.putExtra("categorie", ficheDet.categorieID);
					l.putExtra("note", ficheDet.note);
					l.putExtra("ficheID", ficheDet.ficheID);
					// For a result, so that onActivityResult resets the flag when sign-in ends.
					this.startActivityForResult(l, ACTIVITY_FAVORIS);
					break;


				}
				// On envoie ceci vers la page des favoris
				Intent t = new Intent(this, FavorisActivity.class);
				t.putExtra("addFavoris", true);
				t.putExtra("titre", ficheDet.nom);
				t.putExtra("categorie", ficheDet.categorieID);
				t.putExtra("note", ficheDet.note);
				t.putExtra("ficheID", ficheDet.ficheID);
				// The favourites screen always gets an imgurl extra, empty when the fiche has no
				// image.
				if(ficheDet.images.size() > 0)
				{
					t.putExtra("imgurl", ficheDet.images.get(0).url);
				}	
				else
					t.putExtra("imgurl", "");


				this.startActivityForResult(t, ACTIVITY_FAVORIS);
			}
			break;

		// Any other item ID, such as the home arrow, is treated as back.
		default : 

			onBackPressed(); //On a cliqué sur la flèche retour dans l'action bar

		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Au retour de la page des favoris.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == ACTIVITY_FAVORIS)
		
			favorisEverOpened = false;
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Pour les onglets de l'action bar
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{
		if(itemPosition == 1)
		{
			// On affiche la page de la carte 
			Intent intent = new Intent(this, MyMapView.class);
			startActivity(intent);
		}

		// Position 2 opens the same map as position 1, but adds an empty "TabFiche" bundle the map
		// screen can test for.
		if(itemPosition == 2)
		{
			// On affiche la page de la carte 
			Intent intent = new Intent(this, MyMapView.class);
			Bundle tabBundle = new Bundle();
			intent.putExtra("TabFiche", tabBundle);
			startActivity(intent);

		}
			


		if(itemPosition == 3)
		{
			// On démarre la recherche textuelle.
			Intent intent = new Intent(this, Recherche.class);
			startActivity(intent);
		}

		return false;
	}

	/**
	 * Quitter l'affichage du bon plan pour revenir à la fiche.
	 */
	@Override
	public void onBackPressed() 
	{
		if(vf_fiche != null)
		{
			// Child 2 is the bon plan page and child 1 is the fiche. Back from the bon plan
			// returns to the fiche instead of closing the activity.
			if(vf_fiche.getDisplayedChild()==2)
				vf_fiche.setDisplayedChild(1);
			else
				super.onBackPressed();
		}
		else
			super.onBackPressed();
	}

	// -----------------------------------------------------------------------------
	// ---------------------- ICI COMMENCE LE CODE DE L'AFFICHAGE ------------------
	// -----------------------------------------------------------------------------

		private void finishLoadFiche() 
		{
		 
		try 
		{
			// Fails with a NullPointerException when the detail could not be loaded. That case is
			// only logged in debug mode.
			EasyTracker.getTracker().sendEvent("Fiche|Click", "Application Mobile",
				   ficheDet.nom + "|" + ficheDet.num, 1L);

		} 
		catch (NullPointerException e) 
		{
			if(SingletonEtatApplication.getInstance().debug)
				Log.d("galvelin","Pas de détails disponible pour la fiche en cours");
		}
		
		listCateg = ( (DataSharer) this.getApplicationContext()).categorie;
		locActuelle = ( (DataSharer) this.getApplicationContext()).location; //On récupère la position actuelle
		fiche = ( (DataSharer) this.getApplicationContext()).fiche;


		// On affecte la distance 
		try	{
			// The last fiche with the same ID sets the distance. If the list or the detail is
			// null, dist keeps its default of 0.
			for(int i =0; i< fiche.size(); i++)
			{
				// Si l'id est le même, on prend la distance
				if(fiche.get(i).ficheID.equals(ficheDet.ficheID))
				{

					dist = fiche.get(i).distance;
				}

			}
		} 
		catch (NullPointerException e) { }
		String descr = new String();

		try {
			// Concatenates the description parts with no separator. A null list leaves descr
			// empty.
			for (int i = 0; i<ficheDet.descriptions.size();i++){
				descr = descr + ficheDet.descriptions.get(i);

			}
		}
		catch (NullPointerException e) {
			descr = "";
		}

		//Pour controller l'appel
		phoneListener = new PhoneCallListener();
		// A listener is registered on every load and removed in onDestroy. It relaunches the app
		// after a call placed from this screen.
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


		//Toutes les variables relatives aux bons plans, et aux fiches 
		txtTitre = new TextView(this);
		txtLieu = new TextView(this);
		txtCategorie = new TextView(this);
		txtBonPlan= new TextView(this);
		txtPrix = new TextView(this);
		txtOuverture = new TextView(this);
		txtDescription = new TextView(this);
		imgButVideo = new ImageView(this);
		ctrlVid = new MediaController(this);

		txtMail = new TextView(this);
		txtTitreBP = new TextView(this);
		txtAfficheBP = new TextView(this);
		txtOffre= new TextView(this);
		txtCondition= new TextView(this);
		txtResponsable= new TextView(this);

		bIti = new Button(this);
		settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		rateBar = new RatingBar(this);
		txtDist = new TextView(this);

		// Any exception in this block silently ends the remaining setup. Views assigned after the
		// failing line keep their placeholder or default state.
		try
		{

			//Pour le site de réservation
			FrameLayout layRes = (FrameLayout)findViewById(R.id.layRes);

			// The literal text "null" counts as missing, as with tel, email and ouverture below.
			if(ficheDet.urlBook != null && !ficheDet.urlBook.equalsIgnoreCase("null") && !ficheDet.urlBook.equalsIgnoreCase(""))
			{
				layRes.setOnClickListener(new View.OnClickListener() 
				{

					@Override
					public void onClick(View v)
					{
						//lancement du webviewer
						Intent i = new Intent(getApplicationContext(), WebViewer.class);
						i.putExtra("url",ficheDet.urlBook);
						startActivity(i);
					}

				});
			}
			else
				layRes.setVisibility(View.GONE);

			// The first two characters of the category ID select which categories supply options
			// below. An ID shorter than two characters throws here, and the outer catch skips the
			// rest of the setup.
			String tagCat = ficheDet.categorieID.substring(0, 2); 


			ficheFille = (LinearLayout)findViewById(R.id.ficheFille);
			iconeImport = (ImageView)findViewById(R.id.imgImport);
			txtTitre = (TextView)findViewById(R.id.txtTitre);
			txtLieu = (TextView)findViewById(R.id.txtLieu);
			txtCategorie = (TextView)findViewById(R.id.txtCategorie);
			txtBonPlan= (TextView)findViewById(R.id.txtBonPlan);
			txtPrix = (TextView)findViewById(R.id.txtPrix);
			txtOuverture = (TextView)findViewById(R.id.txtOuverture);
			txtDescription = (TextView)findViewById(R.id.txtDescription);
			imgButVideo = (ImageView) findViewById(R.id.imgButVideo);
			LinearLayout layIcone = (LinearLayout)findViewById(R.id.listing_icone);
			vf_fiche = (ViewFlipper)findViewById(R.id.vf_fiche);

			///Avec les textview
			txtMail = (TextView)findViewById(R.id.txtMail);
			fav = (ImageButton)findViewById(R.id.fav);
			txtTitreBP = (TextView)findViewById(R.id.txtTitreBP);
			txtAfficheBP = (TextView)findViewById(R.id.txtAfficheBP);
			txtOffre = (TextView)findViewById(R.id.txtOffre);
			txtCondition= (TextView)findViewById(R.id.txtCondition);
			txtResponsable= (TextView)findViewById(R.id.txtResponsable);

			rateBar = (RatingBar)findViewById(R.id.ratingBarFiche);
			txtDist = (TextView)findViewById(R.id.txtDist);
			galvelin = (ImageButton)findViewById(R.id.imageButton1);
			galvelin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent i = new Intent(getApplicationContext(), WebViewer.class);
					
					startActivity(i);

				}
			}); 

			if (ficheDet.images!=null && ficheDet.images.size() > 0)
			{
				AfficheImage.afficheImage(ficheDet.images.get(0).url,imgButVideo,this.getApplicationContext());
			}

			Resources res = getResources();

			//Les fiches filles
			if(ficheDet.fichesFilles.size()>0 && ficheDet.parentAffiche.equalsIgnoreCase("true"))
			{
				int i = 0;
				for(DataJson.Fiche uneFicheFille : ficheDet.fichesFilles)
				{
					Button btnFiche = new Button(getApplicationContext());
					// The tag holds the loop index as text, and the click handler parses it back.
					// The index stays valid only while the buttons are added in the same order as
					// fichesFilles.
					btnFiche.setTag(R.id.TAG_ONLINE_ID,i+"");
					btnFiche.setText(uneFicheFille.nom);
					btnFiche.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v)
						{
							Intent t = new Intent(AffichageFiche.this, AffichageFiche.class);
							t.putExtra("Fiche", ficheDet.fichesFilles.get(Integer.parseInt(v.getTag(R.id.TAG_ONLINE_ID).toString())).ficheID);
							// Any value other than "favoris" makes the child screen load its
							// detail through LoadFiche.
							t.putExtra("prev", "liste");

							startActivity(t);
						}
					});

					ficheFille.addView(btnFiche);
					i++;
				}
			}
			txtTitre.setText(ficheDet.nom);
			try {
				txtLieu.setText(ficheDet.adresse+ " "+ ficheDet.codePostal+" "+ficheDet.ville);
			}
			catch  (Exception e)
			{

			}


			//Le bon plan
			if(ficheDet.bonPlan == null)
			{
				txtBonPlan.setText("");
				txtBonPlan.setVisibility(View.GONE);

			}
			else 
			{
				txtBonPlan.setText(ficheDet.bonPlan.offre);
			}

			//tel
			if(ficheDet.tel == null || ficheDet.tel.equals("null") || ficheDet.tel.equalsIgnoreCase(""))
			{
				ImageView imgBord= (ImageView)findViewById(R.id.imgBord);

				imgBord.setVisibility(View.GONE);
			}
			
			if(ficheDet.email != null && !ficheDet.email.equals("null"))
				txtMail.setText(ficheDet.email);
			else
				txtMail.setText("");

			//prix
			if(ficheDet.tarif == 0)
			{
				txtPrix.setText("");
			}
			else 
			{
				txtPrix.setText(res.getString(R.string.aPartirDe) + " : " + ficheDet.tarif + ficheDet.devise);
			}
			//horaires
			if(ficheDet.ouverture == null || ficheDet.ouverture.length() == 0 || ficheDet.ouverture.equals("null"))
			{
				txtOuverture.setText("");
			}
			else 
			{
				txtOuverture.setText(res.getString(R.string.ouverture) + " : "+ficheDet.ouverture);
			}


			
			//description
			if(ficheDet.descriptions == null || ficheDet.descriptions.size() < 1){
				txtDescription.setText("");
			}
			else 
			{
				// On enlève les 34 premiers caractères et le dernier, s'il y en a assez
				txtDescription.setText(descr.length() > 34 ? descr.substring(34, descr.length()-1) : "");
			}

			// On définit la note par l'arrondi en étoile
			rateBar.setRating(Math.round(ficheDet.note) );


			// On affiche la distance en Km
			DecimalFormat df = new DecimalFormat("#.#");
			txtDist.setText(df.format(dist)+"Km");



			fav.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					if(((DataSharer) AffichageFiche.this.getApplicationContext()).user == null)
					{
						Intent t = new Intent(AffichageFiche.this, FbConnect.class);
						t.putExtra("prev", "favoris");
						startActivity(t);		
					}
					else
					{
						Intent t = new Intent(AffichageFiche.this, FavorisActivity.class);
						startActivity(t);		
					}


				}
			});


			//affichage logo import
			if (ficheDet.importIcone != null)
			{
				// The import logo is fetched off the UI thread and set when ready.
				new ImageLoader(iconeImport, ficheDet.importIcone).execute();				
			}



			// Bond plan
			txtTitreBP.setText(ficheDet.nom);

			// Records an impression only when the fiche has a bon plan.
			if(ficheDet.bonPlan != null)
			{

				EasyTracker.getTracker().sendEvent("BonPlan|Impression", "Application Mobile",
						ficheDet.nom + "|" + ficheDet.num, 1L);

				if(ficheDet.bonPlan.offre != null)
				{
					txtOffre.setText(ficheDet.bonPlan.offre);
				}
				else txtOffre.setText("");

				if(ficheDet.bonPlan.condition != null)
				{
					txtCondition.setText(res.getString(R.string.conditions) +ficheDet.bonPlan.condition);
				}
				else txtCondition.setText("");

				if(ficheDet.bonPlan.responsable != null)
				{
					txtResponsable.setText(res.getString(R.string.responsable) +ficheDet.bonPlan.responsable);

				}
				else txtResponsable.setText("");
			}

			//Pour appeler
			if(ficheDet.tel != null)
			{
				ImageView imgBord= (ImageView)findViewById(R.id.imgBord);
				imgBord.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(AffichageFiche.this);
						builder.setMessage(getString(R.string.voulezVousAppeler) +" ?")
						.setCancelable(true)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								Intent callIntent = new Intent(Intent.ACTION_CALL);

								String appel = "tel:"+ficheDet.tel;
								callIntent.setData(Uri.parse(appel));
								startActivity(callIntent);
							}
						}).setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() 
						{
									public void onClick(final DialogInterface dialog, final int id) 
									{
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}
				});


			}

			// Itinéraire
			bIti.setOnClickListener(new Button.OnClickListener() 
			{ 
				public void onClick(View v) 
				{
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+ficheDet.latitude+","+ficheDet.longitude));
					startActivity(i);
				} 
			}); 

			ImageView btnVideo = (ImageView) findViewById(R.id.imgVideo);
			//si pas de vidéo, on cache le bouton
			if (ficheDet.video == null)
			{

				btnVideo.setVisibility(View.GONE);
			}

			btnVideo.bringToFront();

			if(ficheDet.images != null && ficheDet.images.size()!=0)
			{
				imgButVideo.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{	
						ArrayList<String> copyrightImage = new ArrayList<String>();
						ArrayList<String> urlImage = new ArrayList<String>() ;
						if(ficheDet.video!= null)
						{
							urlImage.add(ficheDet.video.videoUrlMobile);
							urlImage.add(ficheDet.video.imageUrl);
							copyrightImage.add("");
						}
						else
						{
							urlImage.add("null");
							urlImage.add("null");
						}
						for(int i=0;i<ficheDet.images.size();i++)
						{
							urlImage.add(ficheDet.images.get(i).url);
							copyrightImage.add(ficheDet.images.get(i).libelle);
						}

						Intent intent = new Intent(AffichageFiche.this, ImagePagerActivity.class);
						//le tableau contient états frame_url clips url
						intent.putExtra("url", urlImage);
						intent.putExtra("copyright", copyrightImage);
						intent.putExtra("idFiche", ficheDet.ficheID);
						intent.putExtra("num", ficheDet.num);	
						intent.putExtra("nom", ficheDet.nom);	
						startActivity(intent);
					}									    			
				});
			}


			txtBonPlan.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					
					EasyTracker.getTracker().sendEvent("BonPlan|Click", "Application Mobile",
							ficheDet.nom + "|" + ficheDet.num, 1L);
					// Marks that the bon plan page is shown. Back then returns to child 1.
					prev = "bonplan";
					vf_fiche.setDisplayedChild(2);
				}
			});

			// On parcourt la liste des catégories pour trouver la catégorie correspondant
			// et ainsi que pour chercher les options correspondantes
			Iterator<Map.Entry<String, DataJson.Categorie>> it = listCateg.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, DataJson.Categorie> pairs = it.next();
				// Si la catégorie correspond on met le nom dans la fiche
				if(ficheDet.categorieID.matches(pairs.getValue().categorieID))
				{
					txtCategorie.setText(pairs.getValue().libelle);
				}
				// Si deux premiers lettres sont pareils on ajoute les options de cette catégorie
				if(tagCat.matches(pairs.getValue().categorieID))
				{
					listOpt.addAll(pairs.getValue().options);
				}
			}

			if(ficheDet.options != null)
			{
				// On teste si les options de la fiche correspond à celle de la catégorie
				for(int i = 0; i < listOpt.size(); i++)
				{ 

					// On parcourt la liste des options de la fiche
					for(int j = 0; j < (ficheDet.options.size()); j++)
					{
						String optFiche=(String.valueOf(ficheDet.options.get(j).optionID));

						// On compare les options avec la liste d'option de la catégorie
						if( optFiche.matches(listOpt.get(i).optionID))
						{
							// On prépare le nom de l'image qu'on collera dans l'array List
							if(optFiche.length()==1) //si l'id de l'option est sur 1 chiffre (par exemple : 1), on ajoute un 0 (01)
								optFiche = "0"+optFiche;
							 optFiche = "i"+optFiche;
							final String txtOption = listOpt.get(i).libelle;
							final ImageView imageView=new ImageView(this);

							imageView.setImageResource(getImageId(this, optFiche));

							imageView.setOnClickListener(new View.OnClickListener() 
							{
								@Override
								public void onClick(View arg0) 
								{

									Toast t = Toast.makeText(getApplicationContext(), txtOption, Toast.LENGTH_SHORT);
									t.show();

								}
							});
							// 40 dp becomes 80 px on a 2.0 density screen.
							int pixel = getPixels(40);
							LinearLayout.LayoutParams imageViewLayoutParams=new LinearLayout.LayoutParams(pixel,pixel);

							imageView.setLayoutParams(imageViewLayoutParams);
							layIcone.addView(imageView);

						}
					}
				}

				// Si les options de la fiche sont nulles
				if(ficheDet.options.size() < 1)
				{
					layIcone.setVisibility(View.GONE);
				}
			}
			else
			{
				layIcone.setVisibility(View.GONE);
			}

		}	
		catch (Exception e)
		{

		}

		//On enlève la roue de chargement
		try {
				// Showing child 1 replaces the loading wheel. This runs even when the setup above
				// stopped early, as long as vf_fiche was found.
				vf_fiche.setDisplayedChild(1);
			}
		catch (NullPointerException e) {}

		

	}
	public static int getImageId(Context context, String imageName) 
	{
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
	}

	/** Le convertisseur de dp en px **/
	private int getPixels(int dipValue)
	{
		Resources r = getResources();
		// The cast truncates: 40 dp at density 1.33 gives 53.2, returned as 53.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		return px;
	}

	// -----------------------------------------------------------------------------------------
	// ---------------------- ICI COMMENCE LE CODE DE LA GESTION D'APPEL ------------------------ 
	// ----------------------------------------------------------------------------------------- 
	private class PhoneCallListener extends PhoneStateListener 
	{

		/**
		 * Set only on OFFHOOK. The IDLE state delivered when the listener is registered therefore
		 * does not relaunch the app.
		 */
		private boolean isPhoneCalling = false;

		String LOG_TAG = "LOGGING 123";


		/**
		 * Relance l'application une fois l'appel terminé.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) 
		{

			if (TelephonyManager.CALL_STATE_RINGING == state) 
				{
				// phone ringing
				Log.i(LOG_TAG, "RINGING, number: " + incomingNumber);
				}

			if (TelephonyManager.CALL_STATE_OFFHOOK == state)
				// active
			{

				Log.i(LOG_TAG, "OFFHOOK");
				isPhoneCalling = true;
			}

			//Si l'appel est fini
			if (state == TelephonyManager.CALL_STATE_IDLE) 
			{
				// run when class initial and phone call ended, need detect flag
				// from CALL_STATE_OFFHOOK to CALL_STATE_IDLE
				Log.i(LOG_TAG, "IDLE");

				if (isPhoneCalling) 
				{

					Log.i(LOG_TAG, "restart app");

					// restart app
					Intent i = getBaseContext()
							.getPackageManager()
							.getLaunchIntentForPackage(
									getBaseContext().getPackageName());


					// CLEAR_TOP brings the launch activity back, removing activities stacked above
					// it.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

					// Reset so that a later IDLE without a new call does not relaunch again.
					isPhoneCalling = false;
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// ---------------------- ICI COMMENCE LE CODE DE L'ASYNCTASK ----------------------------
	// ---------------------------------------------------------------------------------------
	public class ImageLoader extends AsyncTask<String, String, String>
	{

		public  ImageView imgToLoad;

		public Bitmap cacheBitmap;

		public String imageAsked;	


		public ImageLoader(ImageView imgToLoad, String urlAsked) 
		{
			this.imgToLoad = imgToLoad;
			imageAsked = urlAsked;
		}

		/**
		 * Chargement de l'image en tâche de fond.
		 */
		@Override
		protected  String doInBackground(String... params) 
		{
			//On envoie vers le singleton pour récupérer l'image entrée en paramètre

			cacheBitmap =  SingletonImageImport.getInstance().getImage(imageAsked);						
			return null;
		}

		/** 
		 * Après avoir chargé l'image, on l'affiche.
		 */
		@Override
		protected void onPostExecute(String unused) 
		{
			// Runs on the UI thread, so the view is touched only after the background fetch is
			// done.
			imgToLoad.setImageBitmap(cacheBitmap);
		}
	}

	// ---------------------------------------------------------------------------------------
	// ---------------------- ICI COMMENCE LE CODE DU LOAD FICHE ---------------------------
	// ---------------------------------------------------------------------------------------

	/**
	 * Charge la fiche par AsyncTask.
	 */
	class LoadFiche extends AsyncTask<Void, Integer, Integer>
	{

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			int progress = 0 ;
			String id = getIntent().getStringExtra("Fiche");

			try
			{
				// A detail that could not be loaded (null) or a NullPointerException leaves progress
				// at 0, which makes onPostExecute show the error and close the screen.
				ficheDet = Webservice.getFicheDetails(id,((DataSharer) getApplicationContext()).langue);
				if(ficheDet != null)
					progress = 100 ; 
				this.publishProgress(progress);

			}catch (NullPointerException e) {}

			return progress;
		}

		// À la fin on remplit l'affichage, sinon on prévient et on quitte.
		@Override
		protected void onPostExecute(Integer result) 
		{

			// Only a result of exactly 100 counts as success.
			if(result!=null && result==100)
				finishLoadFiche();
			else
			{
				Toast t = Toast.makeText(getApplicationContext(), getResources().getString(R.string.pasDeConnexion) , Toast.LENGTH_LONG);
				t.show();
				finish();
			}
		}
	}

}
