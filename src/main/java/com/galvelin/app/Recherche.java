/*
 * Category search screen. Top-level categories from DataSharer.categorie are shown as rows, each
 * with a checkbox and a label. Tapping a label flips a ViewFlipper to the next level, and the
 * length of the category ID chooses which nested list gets filled. Checking or unchecking a box
 * adds or removes the ID in listCategIDCoche through TriRecherche. Validating, or picking the
 * third action-bar entry, filters DataSharer.fiche by the checked IDs (or by every ID when none
 * are checked), writes the IDs and the filtered fiches back to DataSharer, and closes. cpt tracks
 * the flipper depth so that Back climbs levels before leaving the screen.
 */
package com.galvelin.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.galvelin.tools.DataJson;
import com.galvelin.tools.DataSharer;
import com.galvelin.tools.TriRecherche;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Recherche extends SherlockActivity implements ActionBar.OnNavigationListener{

	// Pour le bouton des Favoris
	ImageButton fav;

	/**
	 * May be the same list object as DataSharer.listCategIDCoche, since the reference is assigned
	 * and not copied, so Clean's clear() also empties the shared list.
	 */
	ArrayList<String> listCategIDCoche = new ArrayList<String>();
	/**
	 * Rebuilt on each validation with only the two-character, first-level IDs from the checked
	 * list.
	 */
	ArrayList<String> categorieMenu = new ArrayList<String>();
	HashMap<String,DataJson.Categorie> listCateg = new HashMap<String,DataJson.Categorie>();
	Intent intent;
	ListView listRech;
	
	ViewFlipper vf;
	/**
	 * getView appends a checkbox on every bind, and rows are recycled, so the same checkbox can
	 * appear here several times. Clean unchecks each entry.
	 */
	ArrayList<CheckBox> listCB = new ArrayList<CheckBox>();
	
	/**
	 * Every category ID, used as the filter when nothing is checked, so an empty selection keeps
	 * fiches of all categories.
	 */
	ArrayList<String> listAllCateg = new ArrayList<String>();

	String prev = "liste";
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getTracker().sendView("Affichage de la recherche");
    }
	
	
	// Fermer la session du Easy Tracker
	@Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance().activityStop(this);
    }
	
	
	

	/**
	 * Number of ViewFlipper levels opened past the first list, incremented in GestionViewFlipper
	 * and decremented by Back.
	 */
	int cpt = 0 ;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recherche);


		
		intent = getIntent();
		
		if(intent.hasExtra("prev"))
		{
			prev = intent.getStringExtra( "prev");
		}
		


		fav = (ImageButton) findViewById(R.id.imageButton2);
		fav.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				Intent t;
				// Without a logged-in user, favourites go through FbConnect with "prev" set to
				// "favoris". Otherwise FavorisActivity opens directly.
				if(((DataSharer)getApplicationContext()).user == null)
				{
					t = new Intent(Recherche.this,FbConnect.class);
					t.putExtra("prev", "favoris");
					startActivity(t);
				}
				else
				{
					t = new Intent(Recherche.this,FavorisActivity.class);
					startActivity(t);
				}
			}
		});

		// Keeps the categories checked on an earlier visit, or the "01" preset from the launch
		// screen.
		if(((DataSharer)getApplicationContext()).listCategIDCoche != null) { listCategIDCoche = ((DataSharer)getApplicationContext()).listCategIDCoche; }

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		Context context = getSupportActionBar().getThemedContext();
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getResources().getString(R.string.recherche));
		spinnerArray.add(getResources().getString(R.string.carte));
		spinnerArray.add(getResources().getString(R.string.liste));
		// Copies the Object[] into a String[] for the adapter. The order fixes positions 0 search,
		// 1 map and 2 list, which onNavigationItemSelected relies on.
		String[] stringArray = Arrays.copyOf(spinnerArray.toArray(), spinnerArray.size(), String[].class);
		ArrayAdapter<String> listBar = new ArrayAdapter<String>(context ,R.layout.sherlock_spinner_item, stringArray);

		listBar.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(listBar, this);

		listRech = (ListView) findViewById(R.id.mainListRech);

		if(((DataSharer)getApplicationContext()).listCategIDCoche != null) this.listCategIDCoche = ((DataSharer)getApplicationContext()).listCategIDCoche ;
		this.listCateg = ((DataSharer)getApplicationContext()).categorie;
		ArrayList<DataJson.Categorie> listMainCateg = new ArrayList<DataJson.Categorie>();
		// A null parent is passed for the first list, while deeper levels pass the tapped
		// category's ID.
		listMainCateg = TriRecherche.triCategorie(listCateg,null);

		CategorieArrayAdapter adapter = new CategorieArrayAdapter(Recherche.this, listMainCateg); 

		
		listRech.setAdapter(adapter);


	    // on récupère les identifiants de toutes les catégories
       Iterator it = listCateg.entrySet().iterator();
       // Collects every category ID from the map values for the no-selection case.
       while (it.hasNext()) {
	       Map.Entry pairs = (Map.Entry)it.next();
	         DataJson.Categorie cat = (DataJson.Categorie) pairs.getValue();
	         listAllCateg.add(cat.categorieID);
	         
       }
		
		
		Button buttonValid = (Button)findViewById(R.id.bValid);
		buttonValid.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				ArrayList<DataJson.Fiche> ficheFiltre = new ArrayList<DataJson.Fiche>();
				// An empty selection falls back to every category, so validating never filters
				// everything out.
				if(listCategIDCoche.size()>0	){
					ficheFiltre = TriRecherche.triRecherche(listCategIDCoche, ((DataSharer)getApplicationContext()).fiche);
				}
				else
				{		
					ficheFiltre = TriRecherche.triRecherche(listAllCateg, ((DataSharer)getApplicationContext()).fiche);
				}

				((DataSharer)getApplicationContext()).listCategIDCoche =listCategIDCoche;
				((DataSharer)getApplicationContext()).fiche = ficheFiltre;
				categorieMenu.clear();
				for(int i = 0 ; i < ((DataSharer)getApplicationContext()).listCategIDCoche.size() ; i++){
					// Two-character IDs are the first level. Example: of "01" and "0102", only
					// "01" is added.
					if(((DataSharer)getApplicationContext()).listCategIDCoche.get(i).length()==2)
					{
						
						categorieMenu.add(((DataSharer)getApplicationContext()).listCategIDCoche.get(i));
					}
					
				}
			
				// Closes the screen and returns to whatever opened it, with the filtered fiches
				// now in DataSharer.
				finish();


			}
		});

		Button buttonClean = (Button)findViewById(R.id.bClean);
		buttonClean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the checked IDs and unchecks every recorded checkbox, without changing
				// the flipper level.
				if(listCategIDCoche != null) listCategIDCoche.clear();
				for (int i = 0 ; i < listCB.size() ; i++) 
				{
					listCB.get(i).setChecked(false);
				}
			}
		});

		Button buttonRetour = (Button)findViewById(R.id.bRetour);
		buttonRetour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Recherche.this.onBackPressed();



			}
		});


	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onBackPressed() {
		// While a sub-level is shown, Back flips to the previous list instead of leaving.
		if(cpt>0){
			cpt--;
			vf.showPrevious();
		}
		else{
			super.onBackPressed();
		}


	}

	
	public void GestionCategorieCoche(View v)
	{
		CheckBox cb = (CheckBox)v; 
		if(cb.isChecked())
		{	
			// The checkbox tag is the category ID set in getView. TriRecherche also receives the
			// category map, and its returned list replaces the current one.
			listCategIDCoche = TriRecherche.addCat(listCategIDCoche, listCateg,(String) cb.getTag());
		
		}
		else
		{	
			listCategIDCoche = TriRecherche.removeCat(listCategIDCoche, listCateg,(String) cb.getTag());
		}
	}
	
	
	public void GestionViewFlipper(View v)
	{
		TextView txtV = (TextView)v;
		
		
		ArrayList<DataJson.Categorie> listSousCateg = null;
		// The tapped ID's length picks the target list: 2 fills subListRech, 4 fills
		// subSubListRech, 6 fills subSubSubListRech. Any other length leaves listSousCateg null,
		// and nothing happens. Example: "0102" fills subSubListRech.
		if(((String) txtV.getTag()).length() == 2){
		
			listRech = (ListView) findViewById(R.id.subListRech);
			listSousCateg = TriRecherche.triCategorie(listCateg,(String) txtV.getTag());
		}
		else 
			if(((String) txtV.getTag()).length()== 4)
			{
				listRech = (ListView) findViewById(R.id.subSubListRech);
				listSousCateg = TriRecherche.triCategorie(listCateg,(String) txtV.getTag());
			}
			else
				if(((String) txtV.getTag()).length()== 6)
				{
					listRech = (ListView) findViewById(R.id.subSubSubListRech);
					listSousCateg = TriRecherche.triCategorie(listCateg,(String) txtV.getTag());
				}

		// No new level opens unless the children list has more than one entry.
		if(listSousCateg != null && listSousCateg.size()>1)
		{
			CategorieArrayAdapter adapter = new CategorieArrayAdapter(Recherche.this, listSousCateg); 

			vf = (ViewFlipper)findViewById(R.id.vf_recherche);
			// Each showNext moves one child forward, and cpt records it so onBackPressed can step
			// back the same number of times.
			vf.showNext();
			listRech.setAdapter(adapter);
			cpt +=1;
		}	
		
	}
	
	/**
	 * Stored as the row's tag so a recycled row gives back its checkbox and label without further
	 * findViewById calls.
	 */
	private static class CategViewHolder { 
		private CheckBox checkBox ; 
		private TextView textView ; 

		public CategViewHolder(TextView t, CheckBox ck) { 
			checkBox = ck ; 
			textView = t ; 
		} 

		public CheckBox getCheckBox() { 
			return checkBox ; 
		} 
		public TextView getTextView() { 
			return textView ; 
		} 

	}
	
	 private class CategorieArrayAdapter extends ArrayAdapter<DataJson.Categorie> { 
		    private LayoutInflater inflater ;

		    public CategorieArrayAdapter(Context context, List<DataJson.Categorie> categList) { 
		      super(context, R.layout.simplerow_recherche,R.id.rowTextView, categList) ; 
		      inflater = LayoutInflater.from(context) ;
		    } 

		    /**
		     * New rows are inflated and get their click listeners once. Both listeners read the
		     * view's tag when clicked, so recycled rows act on their current category. Every bind
		     * then resets tags, checked state and text.
		     */
		    @Override public View getView(int position, View convertView, ViewGroup parent) {
		      CategViewHolder viewHolder ;
		      CheckBox checkBox ;
		      TextView textView ;
		      DataJson.Categorie categorie = getItem(position) ;
		      // check to see if the reused view is null or not, if is not 
		      // null then reuse it
		      if (convertView == null) { 

		        convertView = inflater.inflate(R.layout.simplerow_recherche, null) ;
		        textView = (TextView)convertView.findViewById(R.id.rowTextView) ;
		        checkBox = (CheckBox)convertView.findViewById(R.id.CheckBox01) ;
		        convertView.setTag(new CategViewHolder(textView,checkBox));
		        
		        textView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						GestionViewFlipper(v);
					}
				});
		        
		        checkBox.setOnClickListener(new View.OnClickListener() {
					
				
					public void onClick(View v) {
					
						GestionCategorieCoche(v);
					}
				});


		      }
		      else { 
		        viewHolder = (CategViewHolder) convertView.getTag() ;
		        checkBox = viewHolder.getCheckBox() ;
		        textView = viewHolder.getTextView() ;
		      }

		      

		      // Set on every bind so a recycled checkbox reports the category now shown in its
		      // row.
		      checkBox.setTag(categorie.categorieID);
		      

		      listCB.add(checkBox);
		      
		      // The checked state is reset from the list on every bind, so a recycled row does not
		      // keep the state of its previous category.
		      if(listCategIDCoche != null)
		      {
		    	
		    	  if(listCategIDCoche.contains(categorie.categorieID))
		    	  {
		    		  checkBox.setChecked(true);
		    		 
		    	  }
		    	  else
		    	  {	
		    		checkBox.setChecked(false);
		    	  }
		    		  
		      }
		      textView.setText(categorie.libelle) ;
		      textView.setTag(categorie.categorieID) ;

		      return convertView;
		    }
		  }

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Position 1 opens the map and leaves this screen open, position 2 does the same as the
		// Validate button, and position 0 does nothing.
		if(itemPosition == 1){
			Intent intent = new Intent(this,MyMapView.class);
			startActivity(intent);
		}
		if(itemPosition == 2)
		{
			ArrayList<DataJson.Fiche> ficheFiltre = new ArrayList<DataJson.Fiche>();
			if(listCategIDCoche.size()>0	){
				ficheFiltre = TriRecherche.triRecherche(listCategIDCoche, ((DataSharer)getApplicationContext()).fiche);
			}
			else
			{		
				ficheFiltre = TriRecherche.triRecherche(listAllCateg, ((DataSharer)getApplicationContext()).fiche);
			}

			((DataSharer)getApplicationContext()).listCategIDCoche =listCategIDCoche;
			((DataSharer)getApplicationContext()).fiche = ficheFiltre;
			categorieMenu.clear();
			for(int i = 0 ; i < ((DataSharer)getApplicationContext()).listCategIDCoche.size() ; i++){
				if(((DataSharer)getApplicationContext()).listCategIDCoche.get(i).length()==2)
				{
					
					categorieMenu.add(((DataSharer)getApplicationContext()).listCategIDCoche.get(i));
				}
				
			}
		
			finish();
		}
		return false;
	}
}
