/*
 * Inflates favitemview with this TableLayout as parent and attaches it, so the layout's views are
 * found through this view.
 */
package com.galvelin.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;

import com.galvelin.app.R;

/**
 * A favourite's view, inflated from R.layout.favitemview like FolderView.
 */
public class FavItemView extends TableLayout {

	public FavItemView(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater.from(context).inflate(R.layout.favitemview, this, true);
	}
}
