/*
 * An Application subclass that holds the state the screens share through getApplicationContext().
 * Any screen may overwrite a field, and the last write wins.
 */
package com.galvelin.tools;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application object: what the screens share.
 */
public class DataSharer extends Application {
	/**
	 * Latitude and longitude stay at 0 until a real position is copied in.
	 */
	public Location location = new Location("galvelin");
	public String langue = "en";
	public HashMap<String, DataJson.Categorie> categorie = new HashMap<String, DataJson.Categorie>();
	public ArrayList<DataJson.Fiche> fiche = new ArrayList<DataJson.Fiche>();
	public ArrayList<String> listCategIDCoche = new ArrayList<String>();
	public LatLng center;
	/**
	 * Must be set before getFichesTask.loadFiches runs, because that method reads its corners.
	 */
	public LatLngBounds coordNESW;
	/** Null while signed out. */
	public DataJson.User user;
	public DataJson.FicheDetails ficheFav;
}
