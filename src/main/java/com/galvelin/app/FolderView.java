package com.galvelin.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Classe FolderView.java
 * Permet de créer un layout représentant le folder que l'usager pourra utiliser pour
 * ajouter la fiche en cours sur sa liste de favoris
 * 
 * 
 */
public class FolderView extends TableLayout {

	RelativeLayout layout;
	ImageView folderimg;
	TextView titre;
	
	
	/**
	 * Inflates R.layout.folderview into this TableLayout itself, so the child lookups below only
	 * work after the inflate call.
	 */
	public FolderView(Context context, AttributeSet attr) {
		
		super(context, attr);

		LayoutInflater conv = (LayoutInflater)getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conv.inflate(R.layout.folderview, this, true);
		
		layout = (RelativeLayout)findViewById(R.id.widget39);
		folderimg = (ImageView)findViewById(R.id.imagefolder);
		titre = (TextView)findViewById(R.id.txtfolder);
		
	}

}
