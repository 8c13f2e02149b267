/*
 * Refreshes a cached image when the server reports it changed. doInBackground sends a request with
 * If-Modified-Since set from the cache file's modification time and calls getImage unless the
 * reply is 304. onPostExecute then reads the bitmap back from the cache and sets it only if the
 * view's TAG_ONLINE_ID tag still matches the position.
 */
package com.galvelin.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.analytics.tracking.android.Log;
import com.galvelin.app.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ImageValidityVerifier extends AsyncTask<String, String, String> {

	private int position;
	private ImageView ivToLoad;
	private String imgUrl;
	private Context appContext;

	public ImageValidityVerifier(Context appCont, ImageView ivToLoad, String imageUrl, int position) {

		this.appContext = appCont;
		this.ivToLoad = ivToLoad;
		this.imgUrl = imageUrl;
		this.position = position;
	}

	@Override
	protected String doInBackground(String... args) {

		if(isModified(imgUrl)) {
			SingletonImageCache.getInstance(appContext).getImage(imgUrl);
		}

		return "";
	}

	@Override
	protected void onPostExecute(String btm) {
		super.onPostExecute(btm);

		if(position == Integer.parseInt(ivToLoad.getTag(R.id.TAG_ONLINE_ID).toString())) {
			ivToLoad.setImageBitmap(SingletonImageCache.getInstance(appContext).getImageDownloaded(imgUrl));
		} else {
			if(SingletonEtatApplication.getInstance().debug) {
				Log.d("Wrong image");
			}
		}
	}
	
	private boolean isModified(String imageUrl){

        boolean modified = false;
        HttpURLConnection urlConnection = null;

        // The cache file is named by the URL's last path segment, so a URL ending in /img/a.jpg
        // maps to a.jpg; a missing file gives lastModified 0, so the epoch is sent.
        File cacheFile = new File(appContext.getExternalCacheDir().getAbsolutePath() + "/Galvelin/cache/" + imageUrl.split("/")[imageUrl.split("/").length -1]);

        try {
            URL url = new URL(imageUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // HTTP dates use this English, GMT form, hence the fixed locale and zone.
            SimpleDateFormat format = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            urlConnection.setRequestProperty("If-Modified-Since",
                    format.format(new Date(cacheFile.lastModified())));

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED){
                modified = false;
            }else{
                modified = true;
            }

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        // Any malformed URL or I/O failure leaves false, so no refetch happens.
        return modified;
    }
}
