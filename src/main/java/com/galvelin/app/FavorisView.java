/*
 * Displays the detail sheet of one favourite whose ID arrives in the "favorisID" extra. onCreate
 * loads the detailed favourite from SingletonGestionFavoris, fills the layout's text views, rating
 * and first cached image, and blanks or hides fields whose values are missing or the text "null".
 * It wires a confirmed phone call, navigation to the coordinates, an image pager, a flip to the
 * offer panel and a link to WebViewer. The category label and option icons come from the category
 * map held by the DataSharer application object. A telephony listener registered in onCreate and
 * removed in onDestroy relaunches the app after a call, and EasyTracker receives events and screen
 * views.
 */
package com.galvelin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.Favoris;
import com.galvelin.tools.SingletonGestionFavoris;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * FICHE DETAILEE POUR CHAQUE FAVORIS
 **/
public class FavorisView extends Activity {
	/**
	 * Same preferences file name that FavorisDetails reads and writes.
	 */
	final String PREFS_NAME = "Galvelin_prefs";
	/**
	 * Replaced in onCreate by the map held by the application object; only its values are scanned,
	 * never its keys.
	 */
	HashMap<String, DataJson.Categorie> listCateg = new HashMap<String, DataJson.Categorie>();
	ArrayList<String> listIcone = new ArrayList<String>();
	/**
	 * Options of the favourite's two-character parent category, gathered in onCreate to decide
	 * which icons to show.
	 */
	ArrayList<DataJson.Option> listOpt = new ArrayList<DataJson.Option>();
	ArrayList<DataJson.Fiche> fiche = new ArrayList<DataJson.Fiche>();
	private Favoris favorisToSee;
	VideoView vidFiche;
	ImageView imgButVideo;
	MediaController ctrlVid;
	TextView txtTitre;
	TextView txtLieu;
	TextView txtCategorie;
	TextView txtBonPlan;
	TextView txtPrix;
	TextView txtOuverture;
	TextView txtDescription;
	TextView txtMail;
	TextView txtOffre;
	TextView txtCondition;
	TextView txtResponsable;
	Button bIti;
	RatingBar rateBar;
	/**
	 * Set to "bonplan" when the offer panel is flipped to.
	 */
	String prev;
	SharedPreferences settings = null;
	ViewFlipper vf_fiche;
	TextView txtTitreBP;
	TextView txtAfficheBP;
	Location locActuelle;
	double dist;
	Intent intent;
	WebDialog diag;
	ImageView imgBord;
	ImageButton galvelin;
	/**
	 * Kept in a field so onDestroy can unregister it from the telephony service.
	 */
	PhoneCallListener phoneListener;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);

		// Send a screen view.
		String id = getIntent().getStringExtra("favorisID");
		// A screen view labelled with the favourite's ID is sent on every stop.
		EasyTracker.getTracker().sendView("Affichage favoris : " + id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (phoneListener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorisdetail);

		// The ID extra must hold a valid UUID, since UUID.fromString throws otherwise; only the ID
		// is set on the Favoris passed in, and the singleton returns the filled version.
		intent = getIntent();

		// On recupere le favoris demandé depuis la liste Favoris
		favorisToSee = SingletonGestionFavoris.getInstance(
				getApplicationContext()).getFavorisWithDetails(
				new Favoris(null, UUID.fromString(intent
						.getStringExtra("favorisID"))));

		EasyTracker.getTracker().sendEvent("Fiche|Click", "Application Mobile",
				favorisToSee.nom + "|" + favorisToSee.num, 1l);

		// On recupere les categories et le lieu actuel
		listCateg = ((DataSharer) this.getApplicationContext()).categorie;
		locActuelle = ((DataSharer) this.getApplicationContext()).location;

		// Description
		String descr = new String();
		// All description parts are joined in order; a null list ends in the caught exception and
		// leaves descr empty.
		try {
			for (int i = 0; i < favorisToSee.descriptions.size(); i++) {
				descr += favorisToSee.descriptions.get(i);
			}
		} catch (NullPointerException e) {
			descr = "";
		}
		// The listener stays registered with the telephony service until onDestroy. After a call
		// ends it relaunches the app through its launch intent.
		phoneListener = new PhoneCallListener();
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// ---- AffichageSimple ----//
		imgBord = new ImageView(this);
		txtTitre = new TextView(this);
		txtLieu = new TextView(this);
		txtCategorie = new TextView(this);
		txtBonPlan = new TextView(this);
		txtPrix = new TextView(this);
		txtOuverture = new TextView(this);
		txtDescription = new TextView(this);
		imgButVideo = new ImageView(this);
		// Two-character prefix of the category ID, matched below to find the parent category whose
		// options apply.
		String tagCat = favorisToSee.categorieID.substring(0, 2);

		// ---- AffichageVideo ----//
		ctrlVid = new MediaController(this);

		// ---- AffichageMail ----//
		txtMail = new TextView(this);
		bIti = new Button(this);

		// ----AffichageBP----//
		txtTitreBP = new TextView(this);
		txtAfficheBP = new TextView(this);
		txtOffre = new TextView(this);
		txtCondition = new TextView(this);
		txtResponsable = new TextView(this);

		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// ---Rating bar---//
		rateBar = new RatingBar(this);
		
		// Each view is looked up in the layout, replacing the instance created above.
		imgBord = (ImageView) findViewById(R.id.imgBord);

		txtTitre = (TextView) findViewById(R.id.txtTitre);

		txtLieu = (TextView) findViewById(R.id.txtLieu);

		txtCategorie = (TextView) findViewById(R.id.txtCategorie);

		txtBonPlan = (TextView) findViewById(R.id.txtBonPlan);

		txtPrix = (TextView) findViewById(R.id.txtPrix);

		txtOuverture = (TextView) findViewById(R.id.txtOuverture);

		txtDescription = (TextView) findViewById(R.id.txtDescription);

		imgButVideo = (ImageView) findViewById(R.id.imgButVideo);

		LinearLayout layIcone = (LinearLayout) findViewById(R.id.listing_icone);
		vf_fiche = (ViewFlipper) findViewById(R.id.vf_fiche);

		txtMail = (TextView) findViewById(R.id.txtMail);

		txtTitreBP = (TextView) findViewById(R.id.txtTitreBP);
		txtAfficheBP = (TextView) findViewById(R.id.txtAfficheBP);
		txtOffre = (TextView) findViewById(R.id.txtOffre);
		txtCondition = (TextView) findViewById(R.id.txtCondition);
		
		txtResponsable = (TextView) findViewById(R.id.txtResponsable);
		rateBar = (RatingBar) findViewById(R.id.ratingBarFiche);
		
		galvelin = (ImageButton) findViewById(R.id.imageButton1);
		galvelin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent t= new Intent(FavorisView.this, WebViewer.class);
				t.putExtra("prev","noPrevious");
				startActivity(t);
			}
		});

		if (favorisToSee.images != null && favorisToSee.images.size() > 0) {
			// Only the first cached image is used, read from <external
			// storage>/Galvelin/<ficheID>0.jpg. If the file is absent, the layout's image stays.
			File imgFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Galvelin/" + favorisToSee.ficheID.toString() + "0.jpg");
			if (imgFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile
						.getAbsolutePath());
				imgButVideo.setScaleType(ImageView.ScaleType.FIT_XY);

				imgButVideo.setImageBitmap(myBitmap);
			}
		}

		Resources res = getResources();

		txtTitre.setText(favorisToSee.nom);

		try {
			txtLieu.setText(favorisToSee.adresse + " " + favorisToSee.codePostal
					+ " " + favorisToSee.ville);
		} catch (Exception e) {

		}

		if (favorisToSee.bonPlan == null) {
			txtBonPlan.setText("");
			txtBonPlan.setVisibility(View.GONE);
		} else {
			txtBonPlan.setText(favorisToSee.bonPlan.offre);
		}

		// Hides the phone icon when there is no number, including the text "null" used for missing
		// values.
		if (favorisToSee.tel == null || favorisToSee.tel.equalsIgnoreCase("null") || favorisToSee.tel.equalsIgnoreCase("") ) {
			imgBord.setVisibility(View.GONE);
		}

		if (favorisToSee.email != null && !favorisToSee.email.equals("null")) {
			txtMail.setText(favorisToSee.email);
		} else {
			txtMail.setText("");
		}
		// A tariff of exactly zero means no price; otherwise the aPartirDe text is followed
		// directly by the tariff and currency with no space, so 12.5 and EUR give …12.5EUR.
		if (favorisToSee.tarif == 0.0) {
			txtPrix.setText("");
		} else {
			txtPrix.setText(res.getString(R.string.aPartirDe)
					+ favorisToSee.tarif + favorisToSee.devise);
		}

		if (favorisToSee.ouverture == null
				|| favorisToSee.ouverture.length() == 0 || favorisToSee.ouverture.equals("null")) {
			txtOuverture.setText("");
		} else {
			txtOuverture.setText(res.getString(R.string.ouverture)
					+ favorisToSee.ouverture);
		}

		if (favorisToSee.descriptions == null
				|| favorisToSee.descriptions.size() < 1) {
			txtDescription.setText("");
		} else {
			// Shows the joined text without its first 34 characters and its last one; a
			// 40-character text keeps only characters 34 to 38.
			txtDescription.setText(descr.substring(34, descr.length() - 1));
			
		
		}

		rateBar.setRating(favorisToSee.note);

		txtTitreBP.setText(favorisToSee.nom);

		if (favorisToSee.bonPlan != null) {
			// The impression event is sent each time a sheet with an offer is opened.
			EasyTracker.getTracker().sendEvent("BonPlan|Impression",
					"Application Mobile",
					favorisToSee.nom + "|" + favorisToSee.num, 1l);

			if (favorisToSee.bonPlan.offre != null) {
				txtOffre.setText(favorisToSee.bonPlan.offre);
			} else {
				txtOffre.setText("");
			}

			if (favorisToSee.bonPlan.condition != null) {
				txtCondition
						.setText(res.getString(R.string.conditions)
								+ favorisToSee.bonPlan.condition);
			} else {
				txtCondition.setText("");
			}
			if (favorisToSee.bonPlan.responsable != null) {

				txtResponsable.setText(res.getString(R.string.responsable)
						+ favorisToSee.bonPlan.responsable);
			} else {
				txtResponsable.setText("");
			}
		}

		// The call handler is attached whenever tel is non-null, even when the icon was hidden
		// above for empty or "null" text.
		if (favorisToSee.tel != null) {
			imgBord = (ImageView) findViewById(R.id.imgBord);
			imgBord.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							FavorisView.this);
					builder.setMessage(
							getString(R.string.voulezVousAppeler) + " ?")
							.setCancelable(true)
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// ACTION_CALL places the call directly, so the dialog
											// is the only confirmation.
											Intent callIntent = new Intent(
													Intent.ACTION_CALL);
											String appel = "tel:"
													+ favorisToSee.tel;

											callIntent
													.setData(Uri.parse(appel));

											startActivity(callIntent);
										}
									})
							.setNegativeButton(getString(R.string.annuler),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();

				}
			});
		}

		
		bIti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Opens turn-by-turn navigation to the favourite's coordinates, as in
				// google.navigation:q=48.85,2.35.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q="
								+ favorisToSee.latitude
								+ ","
								+ favorisToSee.longitude));

				startActivity(i);
			}
		});

		if (favorisToSee.images != null
				&& favorisToSee.images.size() != 0) {

			imgButVideo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The first two entries are the video URL and its preview image, or two "null"
					// placeholders, so pictures start at index 2; with no video and two images the
					// list is ["null","null",url0,url1].
					ArrayList<String> urlImage = new ArrayList<String>();
					// Ajout conditionnel de la vidéo dans le diaporama à
					// partir de la fiche de détails

					if (favorisToSee.video != null) {
						urlImage.add(favorisToSee.video.videoUrlMobile);
						urlImage.add(favorisToSee.video.imageUrl);
					} else {
						urlImage.add("null");
						urlImage.add("null");
					}

					for (int i = 0; i < favorisToSee.images.size(); i++) {
						urlImage.add(favorisToSee.images.get(i).url);
					}

					Intent intent = new Intent(FavorisView.this,
							ImagePagerActivity.class);
					intent.putExtra("url", urlImage);
					intent.putExtra("idFiche", favorisToSee.ficheID.toString());
					intent.putExtra("num", favorisToSee.num);
					intent.putExtra("nom", favorisToSee.nom);
					intent.putExtra("fromFavoris", true);
					startActivity(intent);
				}
			});

		}

		txtBonPlan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker()
						.sendEvent("BonPlan|Click", "Application Mobile",
								favorisToSee.nom + "|" + favorisToSee.num, 1l);

				prev = "bonplan";
				// Moves the flipper to its next child.
				vf_fiche.showNext();
			}

		});

		// String.matches treats each category ID as a regular expression, so a plain ID must equal
		// the whole favourite category ID to set the label, or its two-character prefix to add
		// that category's options.
		for (Map.Entry<String, DataJson.Categorie> pairs : listCateg.entrySet()) {
			if (favorisToSee.categorieID.matches(pairs.getValue().categorieID)) {

				txtCategorie.setText(pairs.getValue().libelle);

			}
			if (tagCat.matches(pairs.getValue().categorieID)) {
				listOpt.addAll(pairs.getValue().options);
			}

		}

		
		if (favorisToSee.options != null) {

			// An icon is added for each pair of a category option and a favourite option with the
			// same ID; option 7 becomes drawable i07 and option 12 becomes i12, shown 40 dp
			// square.
			for (int i = 0; i < listOpt.size(); i++) {
				for (int j = 0; j < favorisToSee.options.size(); j++) {

					String optFiche = String
							.valueOf(favorisToSee.options.get(j).optionID);
					if (optFiche.matches(listOpt.get(i).optionID)) {
						if (optFiche.length() == 1) {
							optFiche = "0" + optFiche;
						}
						optFiche = "i" + optFiche;

						ImageView imageView = new ImageView(this);
						imageView.setImageResource(getImageId(this, optFiche));
						int pixel = getPixels(40);
						RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
								pixel, pixel);
						imageView.setLayoutParams(imageViewLayoutParams);
						layIcone.addView(imageView);
					}
				}
			}

		}

	}

	/**
	 * Looks up a drawable's resource ID by name; getIdentifier returns 0 when none exists.
	 */
	public static int getImageId(Context context, String imageName) {
		return context.getResources().getIdentifier("drawable/" + imageName,
				null, context.getPackageName());
	}

	/**
	 * Converts dp to pixels for this screen; 40 dp at density 2.0 gives 80 px, truncated by the
	 * int cast.
	 */
	private int getPixels(int dipValue) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, r.getDisplayMetrics());
		return px;
	}

	private class PhoneCallListener extends PhoneStateListener {

		String LOG_TAG = "LOGGING 123";
		/**
		 * Reset after each relaunch, so one call leads to at most one restart.
		 */
		private boolean isPhoneCalling = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (TelephonyManager.CALL_STATE_RINGING == state) {
				// phone ringing
				Log.i(LOG_TAG, "RINGING, number: " + incomingNumber);
			}

			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				// active
				Log.i(LOG_TAG, "OFFHOOK");

				isPhoneCalling = true;
			}

			if (TelephonyManager.CALL_STATE_IDLE == state) {
				// run when class initial and phone call ended,
				// need detect flag from CALL_STATE_OFFHOOK
				Log.i(LOG_TAG, "IDLE");

				if (isPhoneCalling) {

					Log.i(LOG_TAG, "restart app");

					// restart app
					Intent restartIntent = getBaseContext()
							.getPackageManager()
							.getLaunchIntentForPackage(
									getBaseContext().getPackageName());
					// With CLEAR_TOP, if the launch activity is already in the task, the
					// activities above it are closed instead of a new copy being stacked.
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(restartIntent);

					isPhoneCalling = false;
				}

			}
		}
	}
}
