/*
 * Puts an image from a URL into an ImageView through SingletonImageCache. load shows a cached
 * bitmap at once and starts an ImageValidityVerifier to refresh it, or else fetches it in a
 * TaskImageDownloader. Both background paths set the view only if its TAG_ONLINE_ID tag still
 * equals the given position, so a reused view keeps its current row's image.
 */
package com.galvelin.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.analytics.tracking.android.Log;
import com.galvelin.app.R;

import java.util.concurrent.ExecutionException;

public class ImageDownloader {

	private int position;
	private ImageView ivToLoad;
	private String urlToLoad;
	private Context appContext;

	public ImageDownloader(ImageView iv, String url, int position, Context appContext) {
		this.ivToLoad = iv;
		this.urlToLoad = url;
		this.position = position;
		this.appContext = appContext;
	}

	public void load() {

		Bitmap dl = SingletonImageCache.getInstance(this.appContext).getImageDownloaded(urlToLoad);

		if(dl != null) {
			ivToLoad.setImageBitmap(dl);
			new ImageValidityVerifier(appContext, ivToLoad, urlToLoad, position).execute();
		} else {
			new TaskImageDownloader().execute(urlToLoad);
		}
	}

	public void loadSynchronously() {

		Bitmap dl = SingletonImageCache.getInstance(this.appContext).getImageDownloaded(urlToLoad);

		if(dl != null) {
			ivToLoad.setImageBitmap(dl);
		} else {
			try {
				// get blocks the calling thread until the fetch returns; on interruption or
				// failure the view is left unchanged.
				ivToLoad.setImageBitmap(new TaskImageDownloader().execute(urlToLoad).get());
			} catch (InterruptedException | ExecutionException e) {}
		}
	}

	public class TaskImageDownloader extends AsyncTask<String, String, Bitmap> {


		@Override
		protected Bitmap doInBackground(String... args) {

			return SingletonImageCache.getInstance(appContext).getImage(args[0]);
		}

		@Override
		protected void onPostExecute(Bitmap btm) {
			super.onPostExecute(btm);

			// The tag must hold an integer string, or this throws.
			if(position == Integer.parseInt(ivToLoad.getTag(R.id.TAG_ONLINE_ID).toString())) {
				ivToLoad.setImageBitmap(btm);
			} else {
				if(SingletonEtatApplication.getInstance().debug) {
					Log.d("Wrong image");
				}
			}
		}
	}
}
