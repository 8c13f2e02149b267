package com.galvelin.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galvelin.app.R;
import com.galvelin.tools.DataJson.Categorie;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows favourites in a list. The context must be a DataSharer, because getView casts it to read
 * categories.
 */
public class FavorisFicheAdapter extends ArrayAdapter<Favoris> {

	private ArrayList<Favoris> items;
	private Context context;

	public FavorisFicheAdapter(Context context, int textViewResourceId, ArrayList<Favoris> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Check if an existing view is being reused, otherwise inflate the view
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the layout params on the root of favitemview are not
			// applied.
			v = vi.inflate(R.layout.favitemview, null);
		}

		Favoris item = items.get(position);

		if (item != null) {


			TextView titre = (TextView) v.findViewById(R.id.titre);

			titre.setText(item.nom);


			TextView categorie = (TextView) v.findViewById(R.id.soustitre);

			// Looked up by categorieID. An unknown id empties the subtitle.
			Categorie laCat = ((DataSharer)this.context).categorie.get(item.categorieID);
			String cat = null;

			if(laCat != null) {
				cat = laCat.libelle;
			}

			categorie.setText(cat);


			RatingBar rtb = (RatingBar) v.findViewById(R.id.ratingBar);

			rtb.setRating(item.note);

			// The image is read from external storage under Galvelin, named by ficheID plus "0.jpg".
			// ficheID must be non-null. The image is decoded on the UI thread; without the file a
			// recycled row shows none.
			File imgFile = new  File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Galvelin/" + item.ficheID.toString() + "0.jpg");

			ImageView myImage = (ImageView) v.findViewById(R.id.img);
			if(imgFile.exists()){

				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

				myImage.setScaleType(ScaleType.CENTER_INSIDE);
				myImage.setImageBitmap(myBitmap);

			}
			else
				myImage.setImageDrawable(null);

		}
		return v;
	}
}
