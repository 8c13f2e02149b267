/*
 * Gets the bitmap from SingletonImageCache on a background thread and sets it on the view on the
 * UI thread. Whatever the cache returns is set unchanged, and the view stays referenced until the
 * task ends.
 */
package com.galvelin.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Shows the image at an URL in a view, fetched off the UI thread through SingletonImageCache.
 */
public class AfficheImage {

	public static void afficheImage(final String url, final ImageView view, final Context context) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return SingletonImageCache.getInstance(context).getImage(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				view.setImageBitmap(bitmap);
			}
		}.execute();
	}
}
