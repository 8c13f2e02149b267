/*
 * Fetches a named PNG from a fixed remote folder into an import folder on external storage the
 * first time it is requested, then decodes it from that file. getImage builds the local path and
 * calls downloadFromUrl, which skips the network when the file already exists. It then decodes the
 * file if it is present. There is no lock and no size limit, and nothing here deletes files.
 */
package com.galvelin.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Downloads named PNG images once into "Galvelin/import/" on external storage and decodes them from
 * there.
 */
public class SingletonImageImport {

	/**
	 * Shared instance created on first use; it is volatile for the double-checked locking in
	 * getInstance.
	 */
	private static volatile SingletonImageImport instance = null;

	public SingletonImageImport() {

	}

	public static final SingletonImageImport getInstance() {
		if (SingletonImageImport.instance == null) {
			synchronized (SingletonImageImport.class) {
				// Double check
				if (SingletonImageImport.instance == null) {
					SingletonImageImport.instance = new SingletonImageImport();
				}
			}
		}
		return SingletonImageImport.instance;
	}
	
	/**
	 * The name is used for both the remote file and the local file, with ".png" appended; for
	 * example, "logo" is saved as ".../import/logo.png". Returns null when the file is still
	 * missing after the download attempt or cannot be decoded.
	 */
	public Bitmap getImage(String image) {
		Bitmap myBitmap=null;

		File folder= new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()+"/Galvelin/import/");
		if(!folder.exists()){
			folder.mkdirs();
		}
		downloadFromUrl("http://www.image-service.example/images/import/"+image+".png",
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Galvelin/import/" + image + ".png");
		File imgFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Galvelin/import/"+image+".png");
		if (imgFile.exists()) {

			myBitmap = BitmapFactory.decodeFile(imgFile
					.getAbsolutePath());

		}
		
		return myBitmap;
		
	}
	/**
	 * fileName is a full local path here, not just a name.
	 */
	private void downloadFromUrl(String imageURL, String fileName) {

		try {

			File f = new File(fileName);
			// The download happens only when the file is absent.
			if (!f.exists()) {
				URL url = new URL(imageURL);

				long startTime = System.currentTimeMillis();
				if(SingletonEtatApplication.getInstance().debug){
					Log.d("galvelin", "download begining");
					Log.d("galvelin", "download url:" + url);
					Log.d("galvelin", "downloaded file name:" + fileName);
				}
				URLConnection ucon = url.openConnection();

				/*
				 * Define InputStreams to read from the URLConnection.
				 */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				/*
				 * Read bytes to the Buffer until there is nothing more to read
				 * (-1).
				 */
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				// The whole body is buffered in memory before the output file is opened.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				FileOutputStream fos = new FileOutputStream(fileName);
				fos.write(baf.toByteArray());
				fos.close();
				if(SingletonEtatApplication.getInstance().debug){
					Log.d("galvelin",
							"download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");
				}

			}

		} catch (IOException e) {
			// Failures are swallowed apart from a debug log; getImage then finds no file and
			// returns null.
			if (SingletonEtatApplication.getInstance().debug) {
				Log.d("galvelin", "Error: " + e);
			}
		}

	}
}
