/*
 * Turns JSON text returned by the web services into the DataJson value types used elsewhere in the
 * app. Each method parses one payload shape. Top-level arrays become ArrayLists, a few single
 * objects become one value, and categories become a map keyed by categorieID. parseCategories and
 * parseFicheDetails receive nested arrays or objects as JSON text and pass that text to the other
 * parse methods, so those methods also act as sub-parsers. Fields are read with strict getters, so
 * a missing or mistyped key throws JSONException and discards the whole result, except where
 * parseFicheDetails catches it explicitly.
 */
package com.galvelin.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//parser les donnees venant des web services
public class ParserJson {	
	
	//parsing de la langue
	public static ArrayList<DataJson.Pays> parseLangue(String data) throws JSONException {		
		// A failed parse is logged when debug is on, then thrown as the declared exception.
		JSONArray jArray = null;           
		// Elements are appended in array order; an empty array "[]" gives an empty list, not null.
		ArrayList<DataJson.Pays> pays= new ArrayList<DataJson.Pays>();
		//recuperer le tableau 
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		// parcourrir le tableau des langues 
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);
			// getString throws JSONException when a key is absent, so one incomplete element
			// aborts the whole list instead of being skipped.
			String langueCode = childJSONObject.getString("langueCode");        	 
			String name = childJSONObject.getString("name");        			  
			//stockage des valeurs
			pays.add(new DataJson.Pays(langueCode, name));				
		}
		return(pays);
	}

	//parsing des references libelle
	public static ArrayList<DataJson.ReferenceLibelle> parseReferenceLibelle(String data) throws JSONException {		
		// Called on its own and by parseCategories, which passes the text of each category's
		// ReferenceLibelle array; a failure here therefore also aborts parseCategories.
		JSONArray jArray = null;         
		ArrayList<DataJson.ReferenceLibelle> referenceLibelle= new ArrayList<DataJson.ReferenceLibelle>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);	        	 
			String categorieID = childJSONObject.getString("categorieID");			
			String langueCode = childJSONObject.getString("langueCode");			
			String prixLibelle = childJSONObject.getString("prixLibelle");			
			String capaciteLibelle= childJSONObject.getString("capaciteLibelle");        	 
			//stockage des valeurs
			referenceLibelle.add(new DataJson.ReferenceLibelle(categorieID, langueCode, prixLibelle, capaciteLibelle));				
		}
		return(referenceLibelle);
	}

	//parsing des options
	public static ArrayList<DataJson.Option> parseOptions(String data) throws JSONException {		
		// Also the sub-parser for each category's Options array; all five fields, icone included,
		// must be present in every element.
		JSONArray jArray = null;         
		ArrayList<DataJson.Option> options= new ArrayList<DataJson.Option>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);	        	 		
			String categorieID  = childJSONObject.getString("categorieID");			
			String optionID = childJSONObject.getString("optionID");			
			String langueCode = childJSONObject.getString("langueCode");			
			String libelle = childJSONObject.getString("libelle");      
			String icone = childJSONObject.getString("icone");      

			options.add(new DataJson.Option(categorieID, optionID, langueCode, libelle, icone));				
		}
		return(options);
	}

	//parsing des categories	
	public static HashMap<String, DataJson.Categorie> parseCategories(String data) throws JSONException {		
		JSONArray jArray = null;          
		// Keyed by categorieID: when two elements share an ID, the later one replaces the earlier,
		// and the HashMap keeps no element order.
		HashMap<String, DataJson.Categorie> categorie= new HashMap<String, DataJson.Categorie>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data" + e.toString());
			throw e;
		}
								
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);		        	 	
			String categorieID = childJSONObject.getString("categorieID");			
			String langueCode = childJSONObject.getString("langueCode");			
			String libelle = childJSONObject.getString("libelle");			
			String icone = childJSONObject.getString("icone");			
			String description = childJSONObject.getString("description");			
			String categorieDefault = childJSONObject.getString("categorieDefault");	     
			String categorieUrl = childJSONObject.getString("categorieUrl");
			// The Options and ReferenceLibelle keys, capitalised unlike the others, hold nested
			// arrays; getString returns them as JSON text, which is parsed again below.
			String optTemp = childJSONObject.getString("Options");		
			// The nested parses run before put, so a malformed sub-array throws out of the loop
			// and no map is returned at all, not even the categories already read.
			String refTemp = childJSONObject.getString("ReferenceLibelle");
		

			//remplir les Options 
			ArrayList<DataJson.Option> options = parseOptions(optTemp);
			// remplir les refence libelle						
			ArrayList<DataJson.ReferenceLibelle> referenceLibelle= parseReferenceLibelle(refTemp);
			//stockage des valeurs
			categorie.put(categorieID, new DataJson.Categorie(categorieID, langueCode, libelle, icone, description, categorieDefault, referenceLibelle, categorieUrl, options));				
		}		
		return(categorie);
	}

	/**
	 * Unlike its siblings, a top-level parse failure is only logged: jArray stays null, the loop
	 * is skipped and an empty list comes back. A missing or unconvertible field inside an element
	 * still throws JSONException.
	 */
	public static ArrayList<DataJson.Fiche> parseFiche(String data) throws JSONException {		
		JSONArray jArray = null;         
		ArrayList<DataJson.Fiche> fiche= new ArrayList<DataJson.Fiche>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
		}		
		if(jArray!=null)
			for(int i=0;i<jArray.length();i++){  			
				JSONObject childJSONObject = jArray.getJSONObject(i);    
				
				String ficheID = childJSONObject.getString("ficheID");			
				String nom = childJSONObject.getString("nom");
				String categorieID = childJSONObject.getString("categorieID");
				// Numbers are read with getDouble or getInt and flags with getBoolean, each
				// throwing JSONException when the value cannot be converted.
				double tarif = childJSONObject.getDouble("tarif");
				String devise = childJSONObject.getString("devise");
				double note = childJSONObject.getDouble("note");
				double distance = childJSONObject.getDouble("distance");
				double latitude = childJSONObject.getDouble("latitude");
				double longitude = childJSONObject.getDouble("longitude");
				boolean bonplan = childJSONObject.getBoolean("bonplan");
				boolean video = childJSONObject.getBoolean("video");
				String imageUrl = childJSONObject.getString("imageUrl");
				String icone = childJSONObject.getString("icone");
				int num = childJSONObject.getInt("num");
				fiche.add(new DataJson.Fiche(ficheID, nom, categorieID, tarif, devise, note, distance, latitude, longitude, bonplan, video, imageUrl, icone, num));	
			}
		return(fiche);
	}	

	/**
	 * Used by parseFicheDetails on the descriptions field, where a failure is caught and leaves
	 * descriptions null.
	 */
	public static ArrayList<DataJson.Description> parseDescription(String data) throws JSONException {		
		JSONArray jArray = null;         
		ArrayList<DataJson.Description> description= new ArrayList<DataJson.Description>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i); 			
			String langueCode = childJSONObject.getString("langueCode");	
			String texte = childJSONObject.getString("texte");
			
			//stockage des valeurs
			description.add(new DataJson.Description(langueCode, texte));				
		}
		return(description);
	}

	/**
	 * The position of each image in this list later names its downloaded file for a favourite
	 * (ficheID followed by the index, then .jpg).
	 */
	public static ArrayList<DataJson.Image> parseImage(String data) throws JSONException {		
		JSONArray jArray = null;         
		ArrayList<DataJson.Image> images= new ArrayList<DataJson.Image>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}								
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);	        	 
			String url = childJSONObject.getString("url");
			String libelle = childJSONObject.getString("libelle");

			//stockage des valeurs
			images.add(new DataJson.Image(url, libelle));				
		}
		return(images);
	}

	/**
	 * Expects a single JSON object, not an array; parseFicheDetails calls it only when the video
	 * field is not null.
	 */
	public static DataJson.Video parseVideo(String data) throws JSONException {		
		JSONObject childJSONObject = null;         
		DataJson.Video video = null;
		try {
			childJSONObject = new JSONObject(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		String imageUrl = childJSONObject.getString("imageUrl");
		String videoUrlMobile = childJSONObject.getString("videoUrlMobile");
		//stockage des valeurs
		video = new DataJson.Video(imageUrl, videoUrlMobile);									

		return(video);
	}
	
	public static ArrayList<DataJson.OptionsDetail> parseOptionsDetails(String data) throws JSONException {		
		JSONArray jArray = null;         
		ArrayList<DataJson.OptionsDetail> options= new ArrayList<DataJson.OptionsDetail>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);	        	 		
			// Only the numeric optionID is kept; here it is read as an int, while parseOptions
			// reads optionID as a string.
			int optionID = childJSONObject.getInt("optionID");
			
			//stockage des valeurs
			options.add(new DataJson.OptionsDetail(optionID));			
		}
		return(options);
	}
	
	//parsing du bon plan
	public static DataJson.BonPlan parseBonPlan(String data) throws JSONException {		
		JSONObject childJSONObject = null;         
		DataJson.BonPlan bonPlan = null;
		try {
			childJSONObject = new JSONObject(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		// Dates are kept as the raw strings sent by the service; no format is checked.
		String debutDate = childJSONObject.getString("debutDate");	
		String finDate = childJSONObject.getString("finDate");	
		String bonplanID = childJSONObject.getString("bonPlanID");	
		String offre = childJSONObject.getString("offre");	
		String condition = childJSONObject.getString("condition");	
		String code = childJSONObject.getString("code");	
		String responsable = childJSONObject.getString("responsable");
		//stockage des valeurs
		bonPlan = new DataJson.BonPlan(debutDate, finDate, bonplanID, offre, condition, code, responsable);									

		return(bonPlan);
	}
	
	//parsing des details de la fiche
	public static DataJson.FicheDetails parseFicheDetails(String data) throws JSONException {		
		// Reads one detailed fiche object and builds its nested parts through the other parse
		// methods.
		JSONObject childJSONObject = null;         
		try {
			childJSONObject = new JSONObject(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		String ficheID = childJSONObject.getString("ficheID");
		String nom = childJSONObject.getString("nom");
		String tel = childJSONObject.getString("tel");
		String adresse = childJSONObject.getString("adresse");
		String codePostal = childJSONObject.getString("codePostal");
		double latitude = childJSONObject.getDouble("latitude");
		double longitude = childJSONObject.getDouble("longitude");
		String categorieID = childJSONObject.getString("categorieID");
		int num = childJSONObject.getInt("num");
		// tarif, capacite and note are optional: a missing or non-numeric value makes the getter
		// throw, the exception is swallowed, and the field stays 0.
		double tarif = 0;				
		try{			
			tarif = childJSONObject.getDouble("tarif");
		}catch(JSONException e){			
		}		
		String ouverture = childJSONObject.getString("ouverture");		
		String devise = childJSONObject.getString("devise");
		int capacite = 0;
		try{					
			capacite = childJSONObject.getInt("capacite");			
		}catch(JSONException e){			
		}		
		String icone = childJSONObject.getString("icone");
		String urlbook = childJSONObject.getString("urlBook");
		String ficheUpdateDate = childJSONObject.getString("ficheUpdateDate");
		int note = 0;
		try{		
			// note is read as an int here, while parseFiche reads it as a double.
			note = childJSONObject.getInt("note");
		}catch(JSONException e){			
		}		
		String optionsTemp = childJSONObject.getString("options");
		// The options array is required: a malformed one throws out of parseFicheDetails, because
		// this call is not guarded.
		ArrayList<DataJson.OptionsDetail> options = parseOptionsDetails(optionsTemp);		
		String ville =  childJSONObject.getString("ville");
		String FBLikeUrl =  childJSONObject.getString("FBLikeUrl");
		
		String imagesTemp =  childJSONObject.getString("images");		
		String videoTemp =  childJSONObject.getString("video");
		String bonPlansTemp =  childJSONObject.getString("bonPlan");
		// These four fields are fetched as JSON text; each key must be present even when its value
		// is JSON null.
		String descriptionTemp =  childJSONObject.getString("descriptions");
		
		ArrayList<DataJson.Description> descriptions = null;
		// Descriptions and images fall back to null on a parse error, so callers must handle null
		// lists.
		try{ descriptions = parseDescription(descriptionTemp); } catch(JSONException e){}
		ArrayList<DataJson.Image> images = null;
		try{images = parseImage(imagesTemp);	} catch(JSONException e){}				
		DataJson.Video video = null;
		// A JSON null comes back from getString as the text "null", which is why this string is
		// compared; any other malformed video or bonPlan still throws.
		if(!"null".equals(videoTemp))video = parseVideo(videoTemp);		
		DataJson.BonPlan bonplan = null;
		if(!"null".equals(bonPlansTemp))bonplan = parseBonPlan(bonPlansTemp);		
		String email = childJSONObject.getString("email");	
		String importIcone = childJSONObject.getString("import");	
		String parentAffiche = childJSONObject.getString("parentAffiche");	
		//recupere le fiches qui depende de la fiche actuelle 		
		JSONArray jArray = null;
		// Child fiches are optional. The catch below covers a missing ficheFilles key and bad
		// entries alike, and keeps any children added before the failure. For example, if the
		// third entry's num is not an integer, the first two stay in the list.
		ArrayList<DataJson.Fiche> fichesFilles= new ArrayList<DataJson.Fiche>();
		try {
			jArray = childJSONObject.getJSONArray("ficheFilles");		
			// Each child carries only ficheID, nom, categorieLibelle and num, and the other Fiche
			// fields are 0, false or null. num arrives as a string and goes through
			// Integer.parseInt, and its NumberFormatException is caught by the broad catch.
			for(int i=0;i<jArray.length();i++)	    
				fichesFilles.add(new DataJson.Fiche(((JSONObject)jArray.get(i)).getString("ficheID"), ((JSONObject)jArray.get(i)).getString("nom"), ((JSONObject)jArray.get(i)).getString("categorieLibelle"), 0, null, 0, 0, 0, 0, false, false, null, null, Integer.parseInt(((JSONObject)jArray.get(i)).getString("num"))));	
		}catch (Exception e) {
			if(SingletonEtatApplication.getInstance().debug)Log.d("galvelin", "Pas de fiches filles");
		}	
		// parentID is read after the children, so it is still required even when ficheFilles is
		// absent.
		String parentID = childJSONObject.getString("parentID");	
				
		
		return(new DataJson.FicheDetails(ficheID, nom, adresse, codePostal, tel, latitude, longitude, categorieID, tarif, ouverture, devise, capacite, icone, urlbook, ficheUpdateDate, note, descriptions, options, ville, images, video, FBLikeUrl, bonplan, email, num, importIcone, parentAffiche, fichesFilles, parentID));
	}
	
	/**
	 * Each element pairs a control key with its libelle text; duplicates are kept, in array order.
	 */
	public static ArrayList<DataJson.Traduction> parseTraductions(String data) throws JSONException {		
		JSONArray jArray = null;         
		ArrayList<DataJson.Traduction> traductions= new ArrayList<DataJson.Traduction>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}	
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i); 			
			String control = childJSONObject.getString("control");	
			String libelle = childJSONObject.getString("libelle");
			//stockage des valeurs
			traductions.add(new DataJson.Traduction(control, libelle));				
		}		
		return(traductions);
	}

	public static DataJson.Pays parsePays(String data) throws JSONException {		
		DataJson.Pays pays = null;	
		
		return(pays);
	}

	/**
	 * note and vote must be integers; every other field is read as a string, IDs and dates
	 * included.
	 */
	public static ArrayList<DataJson.Commentaire> parseCommentaire(String data) throws JSONException {		
		JSONArray jArray = null;         
		ArrayList<DataJson.Commentaire> commentaire= new ArrayList<DataJson.Commentaire>();
		try {
			jArray = new JSONArray(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data" + e.toString());
			throw e;
		}								
		for(int i=0;i<jArray.length();i++){  			
			JSONObject childJSONObject = jArray.getJSONObject(i);        	 
			String commentaireID = childJSONObject.getString("commentaireID");
			String commentaireDate = childJSONObject.getString("commentaireDate");
			String titre = childJSONObject.getString("titre");
			String texte = childJSONObject.getString("texte");
			int note = childJSONObject.getInt("note");
			int vote = childJSONObject.getInt("vote");
			String userID = childJSONObject.getString("userID");
			String username = childJSONObject.getString("username");
			String picture = childJSONObject.getString("picture");
			String ville = childJSONObject.getString("ville");
			String pays = childJSONObject.getString("pays");
			//stockage des valeurs
			commentaire.add(new DataJson.Commentaire(commentaireID, commentaireDate, titre, texte, note, vote, userID, username, picture, ville, pays));				
		}		
		return(commentaire);		
	}

	/**
	 * FBID is read with getLong, so an ID too large for an int still fits.
	 */
	public static DataJson.User parseUser(String data) throws JSONException {		
		JSONObject childJSONObject = null;         
		DataJson.User user = null;
		try {
			childJSONObject = new JSONObject(data);
		} catch (JSONException e) {
			if(SingletonEtatApplication.getInstance().debug)Log.e("galvelin", "Error parsing data " + e.toString());
			throw e;
		}						
		String userID = childJSONObject.getString("userID");	
		String nom = childJSONObject.getString("nom");	
		String prenom = childJSONObject.getString("prenom");	
		String genre = childJSONObject.getString("genre");	
		String ville = childJSONObject.getString("ville");	
		String picture = childJSONObject.getString("picture");	
		long FBID = childJSONObject.getLong("FBID");	
		String pays = childJSONObject.getString("pays");	
		String updateDate = childJSONObject.getString("updateDate");
		//stockage des valeurs
		user = new DataJson.User(userID, nom, prenom, genre, ville, picture, FBID, pays, updateDate);

		return(user);
	}
}
