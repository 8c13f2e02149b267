/*
 * Holds one favourite listing. It starts with only an update date and ficheID, as
 * FavSyncer.parseFavoris builds it, and fillFavorisWithFicheDetails later copies the full details
 * from a FicheDetails. serialize writes one instance as JSON through Gson with custom Date, UUID
 * and list adapters, and deserialize reads a string of such records separated by "####" back into
 * a list.
 */
package com.galvelin.tools;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvelin.tools.DataJson.BonPlan;
import com.galvelin.tools.DataJson.Description;
import com.galvelin.tools.DataJson.FicheDetails;
import com.galvelin.tools.DataJson.Image;
import com.galvelin.tools.DataJson.OptionsDetail;
import com.galvelin.tools.DataJson.Video;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Favoris {

	public int note;
	public int capacite;
	public String nom = null;
	public String tel;
	public String adresse = null;
	public String email = null;
	public String codePostal = null;
	public double longitude;
	public double latitude;
	public String categorieID=null;
	public double tarif = 0;
	public String ouverture = null;
	public int num;
	public String devise = null;
	public String icone = null;
	public String urlBook = null;
	public Date updateDate;
	public ArrayList<Description> descriptions = new ArrayList<Description>();
	public ArrayList<OptionsDetail> options = new ArrayList<OptionsDetail>();
	public String ville = null;
	public UUID ficheID;
	public ArrayList<Image> images = new ArrayList<Image>();
	public Video video = null;
	public String FBLikeUrl = null;
	public BonPlan bonPlan = null;

	/**
	 * Every other field keeps its default (null, zero or an empty list) until filled.
	 */
	public Favoris(Date updateDate, UUID ficheID) {
		this.updateDate = updateDate;
		this.ficheID = ficheID;
	}

	public String serialize () {
		
		GsonBuilder gson = new GsonBuilder();
		gson.registerTypeAdapter(Date.class, new DateSerializer());
		gson.registerTypeAdapter(Date.class, new DateDeserializer());
		gson.registerTypeAdapter(UUID.class, new UUIDDeserializer());
		gson.registerTypeAdapter(new ArrayList<Image>().getClass(), new ArrayListObjectSerializer());
		final Gson ser = gson.create();
		String json = ser.toJson(this);
		return json;
	}

	public static ArrayList<Favoris> deserialize(String lesFavsToDeserialize) {

		ArrayList<Favoris> lesFavs = new ArrayList<Favoris>();

		// The input must be non-null. split drops trailing empty pieces and the check below skips
		// the rest, so "A####B####" and "####A####B" both yield two pieces to parse.
		for(String string : lesFavsToDeserialize.split("####")) {

			// A fresh Gson is built for each piece, with the same adapters every time.
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(Date.class, new DateSerializer());
			gson.registerTypeAdapter(Date.class, new DateDeserializer()); 
			gson.registerTypeAdapter(UUID.class, new UUIDDeserializer());
			gson.registerTypeAdapter(new ArrayList<Description>().getClass(), new ArrayListObjectDeserializer(Description.class));
			gson.registerTypeAdapter(new ArrayList<Favoris>().getClass(), new ArrayListObjectSerializer());
			gson.registerTypeAdapter(new ArrayList<OptionsDetail>().getClass(), new ArrayListObjectDeserializer(OptionsDetail.class));
			gson.registerTypeAdapter(new ArrayList<Favoris>().getClass(), new ArrayListObjectSerializer());
			gson.registerTypeAdapter(new ArrayList<Image>().getClass(), new ArrayListObjectDeserializer(Image.class));
			gson.registerTypeAdapter(new ArrayList<Image>().getClass(), new ArrayListObjectSerializer());

			final Gson ser = gson.create();
			try{ 
				if(!string.equalsIgnoreCase("")) {
					lesFavs.add(ser.fromJson(string, Favoris.class));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return lesFavs;
	}

	@SuppressLint("SimpleDateFormat")
	public void fillFavorisWithFicheDetails(FicheDetails fiche) {

		// Same pattern as FavSyncer.parseFavoris, so both read dates the same way.
		DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss'Z'");

		this.adresse = fiche.adresse;
		this.bonPlan = fiche.bonPlan;
		this.capacite = fiche.capacite;
		this.categorieID = fiche.categorieID;
		this.codePostal = fiche.codePostal;
		// Lists are assigned, not copied, so this object and the fiche share them.
		this.descriptions = fiche.descriptions;
		this.devise = fiche.devise;
		this.email = fiche.email;
		this.FBLikeUrl = fiche.FBLikeUrl;
		// fiche.ficheID is a string here and must hold a valid UUID.
		this.ficheID = UUID.fromString(fiche.ficheID);
		this.icone = fiche.icone;
		this.images = fiche.images;
		this.latitude = fiche.latitude;
		this.longitude = fiche.longitude;
		this.nom = fiche.nom;
		this.note = fiche.note;
		this.num = fiche.num;
		this.options = fiche.options;
		this.ouverture = fiche.ouverture;
		this.tarif = fiche.tarif;
		this.tel = fiche.tel;
		try {
			// An unparseable date leaves updateDate null rather than keeping the old value.
			this.updateDate = df.parse(fiche.ficheUpdateDate);
		} catch (ParseException e) {
			this.updateDate = null;
		}
		this.urlBook = fiche.urlBook;
		this.video = fiche.video;
		this.ville = fiche.ville;
	}
}
