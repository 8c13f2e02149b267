/*
 * Keeps downloaded images as files in a cache subfolder of the app's external cache directory,
 * naming each file after the text that follows the last slash of its URL. getImage downloads an
 * image only when its file is absent and then decodes the file. getImageDownloaded only decodes a
 * file that is already on disk. Both hold the class lock, and downloadFromUrl is only called from
 * inside that lock. After each new download the folder is measured, and when it holds more than
 * 5,000,000 bytes the older part of its files is deleted.
 */
package com.galvelin.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Caches downloaded images as files under the app's external cache dir in "Galvelin/cache/", keyed by
 * the last path segment of the image URL.
 */
public class SingletonImageCache {

	
	
	
	/**
	 * Single shared instance, published through a volatile field so that the double-checked
	 * locking in getInstance sees a fully built object.
	 */
	private static volatile SingletonImageCache instance = null;
	/**
	 * Context whose external cache directory is the root of every path; the context passed on the
	 * first getInstance call is kept for the life of the instance.
	 */
	private Context appContext;
	
	

	public SingletonImageCache(Context appContext) {
		
		this.appContext=appContext;
		
	}

	/**
	 * Later calls ignore their argument and return the instance built with the first context.
	 */
	public static final SingletonImageCache getInstance(Context appContext) {
		if (SingletonImageCache.instance == null) {
			synchronized (SingletonImageCache.class) {
				// Double check
				if (SingletonImageCache.instance == null) {
					SingletonImageCache.instance = new SingletonImageCache(appContext);
				}
			}
		}
		return SingletonImageCache.instance;
	}
	
	
	public Bitmap getImageDownloaded(String image) {
		synchronized (SingletonImageCache.class) {
			Bitmap myBitmap=null;
			// The cache name is the last '/'-separated segment, so two URLs that end in the same
			// name share one file.
			File f= new File(appContext.getExternalCacheDir().getAbsolutePath()+"/Galvelin/cache/"+image.split("/")[image.split("/").length-1]);
			if(f.exists()){
				myBitmap = BitmapFactory.decodeFile(appContext.getExternalCacheDir().getAbsolutePath()+"/Galvelin/cache/"+image.split("/")[image.split("/").length-1]);
			}
			return myBitmap;
		}
		
	}
	/**
	 * Downloads first, which does nothing when the file exists, then decodes from disk. If the
	 * download fails before any file is written, decoding finds no file and returns null.
	 */
	public Bitmap getImage(String image) {
		synchronized (SingletonImageCache.class) {
			downloadFromUrl(image,image.split("/")[image.split("/").length-1]);
			Bitmap myBitmap = BitmapFactory.decodeFile(appContext.getExternalCacheDir().getAbsolutePath()+"/Galvelin/cache/"+image.split("/")[image.split("/").length-1]);
			return myBitmap;
		}

	}
	/**
	 * Errors are logged only when debug is on and are never thrown, so callers learn of a failure
	 * only through a missing file.
	 */
	private void downloadFromUrl(String imageURL, String fileName) {

		try {

			File folder= new File(appContext.getExternalCacheDir().getAbsolutePath()+"/Galvelin/cache/");
			// mkdirs creates any missing parent folders and leaves existing ones alone.
			folder.mkdirs();
			File f= new File(appContext.getExternalCacheDir().getAbsolutePath()+"/Galvelin/cache/"+fileName);
			
			// An existing file is never downloaded again, so a cached image is kept until the size
			// check deletes it.
			if(!f.exists()){
			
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
				// Reads the whole body one byte at a time into a growable buffer, so the output
				// file is opened only after the download has finished.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
	
				
					FileOutputStream fos = new FileOutputStream(appContext.getExternalCacheDir().getAbsolutePath()+"/Galvelin/cache/"+fileName);
					fos.write(baf.toByteArray());
					fos.close();
					
					if(SingletonEtatApplication.getInstance().debug){
						Log.d("galvelin",
								"download ready in"
										+ ((System.currentTimeMillis() - startTime) / 1000)
										+ " sec");
					}
					// The size is measured after the new file is written, so that file counts
					// toward the 5,000,000-byte limit.
					if(dirSize(folder)>5000000){
						deleteOlderFile(folder);
					}
			}

		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				Log.d("galvelin", "Error: " + e);
			}
		}

	}
	
	/**
	 * Deletes the files last modified before the midpoint between the oldest time and the mean
	 * time. Example: times 10, 20 and 60 give a mean of 30 and a cutoff of (10+30)/2 = 20, so only
	 * the file at 10 is removed. Only direct children of the folder are checked.
	 */
	private void deleteOlderFile(File folder) {
		long olderDate=Long.MAX_VALUE;
		long middleDate=0;
		int nbItem=0;
		//on cherche la plus ancienne date
		for (File oneFile : folder.listFiles()) {
			// Running sum of all modification times, divided by the count below to give the mean.
			middleDate+=oneFile.lastModified();
			nbItem++;
			if(olderDate>oneFile.lastModified()){
				olderDate=oneFile.lastModified();
			}
			
		}
		//on ce met à égal entre plus petites date et le date moyenne
		middleDate=(olderDate+(middleDate/nbItem))/2;
		for (File oneFile : folder.listFiles()) {
			if (oneFile.lastModified()<middleDate) {
				oneFile.delete();
			}
			
		}
		
		
	}
	
	/**
	 * Totals the sizes of all files below dir using an explicit stack instead of recursion. Each
	 * folder popped from the stack pushes its subfolders and adds the lengths of its files.
	 */
	private static long dirSize(File dir) {

	        long result = 0;
	        Stack<File> dirlist= new Stack<File>();
	        dirlist.clear();

	        dirlist.push(dir);

	        while(!dirlist.isEmpty())
	        {
	            File dirCurrent;

				dirCurrent = dirlist.pop();


	            File[] fileList= dirCurrent.listFiles();
	            for (int i = 0; i < fileList.length; i++) {
	                if(fileList[i].isDirectory())
	                    dirlist.push(fileList[i]);
	                else
	                    result += fileList[i].length();
	            }
	        }

	        return result;
	}

}
