/*
 * Loads one page into the layout's WebView: the "url" extra when present, otherwise the site
 * address held in a string resource.
 */
package com.galvelin.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the "url" extra, or the Galvelin site without one.
 */
public class WebViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		String url = getIntent().getStringExtra("url");
		((WebView) findViewById(R.id.webView1)).loadUrl(url != null ? url : getString(R.string.siteGalvelin));
	}
}
