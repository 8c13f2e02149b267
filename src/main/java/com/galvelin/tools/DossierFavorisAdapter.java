/*
 * Builds each row as a FolderView that shows the folder's libelle. A recycled view is reused only
 * if it is a FolderView. The layout id passed to the constructor is never inflated, because
 * getView makes its own view.
 */
package com.galvelin.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvelin.app.FolderView;
import com.galvelin.app.R;

import java.util.ArrayList;

/**
 * One FolderView a folder, showing its name.
 */
public class DossierFavorisAdapter extends ArrayAdapter<Dossier> {

	public DossierFavorisAdapter(Context context, int textViewResourceId, ArrayList<Dossier> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView instanceof FolderView ? convertView : new FolderView(getContext(), null);
		((TextView) v.findViewById(R.id.txtfolder)).setText(getItem(position).libelle);
		return v;
	}
}
