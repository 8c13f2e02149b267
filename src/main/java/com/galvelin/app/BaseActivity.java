/*
 * Gives subclasses the app-wide ImageLoader singleton and configures it with defaults in onCreate,
 * so a subclass must call super.onCreate before loading any image.
 */
package com.galvelin.app;

import android.app.Activity;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds the Universal Image Loader of the screens that show remote images.
 */
public abstract class BaseActivity extends Activity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
	}
}
