/*
 * Static wrappers around the SOAP calls. Each one sends a request, extracts the JSON payload from
 * the reply envelope and parses it into the app's data types. XML and I/O failures while
 * unwrapping are only logged in debug mode and leave the payload null, which is still passed to
 * the JSON parser. A JSON parse failure makes most methods return null instead of a value, so
 * callers must handle a null result as well as an empty one.
 */
package com.galvelin.tools;

import com.galvelin.tools.Service.SoapRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice {

	// ------------GET LANGUE SUPPORTEE--------------//
	public static ArrayList<DataJson.Pays> getLangue() {
		// Starts as an empty list but is replaced either by the parser's result or by null.
		ArrayList<DataJson.Pays> pays = new ArrayList<DataJson.Pays>();

		// Raw reply of the SOAP call, still wrapped in its envelope.
		String langues = SoapRequest.getLangues();

		String jsonPays = null;
		try {
			// If the envelope cannot be read, jsonPays stays null and is still passed to
			// parseLangue.
			jsonPays = SoapRequest.parseEnveloppe(langues);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml fiches");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO fiches");
			}
		}


		try {
			pays = ParserJson.parseLangue(jsonPays);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json Pays");
			}
			// null, not an empty list, signals a parse failure.
			pays = null;

		}
		return pays;

	}

	/**
	 * Sends the local favourite folders together with the language and the last update date, and
	 * returns the folders from the reply. Parsing goes through FavSyncer rather than ParserJson.
	 */
	public static ArrayList<Dossier> mergeFavori(String userID,
			ArrayList<Dossier> lesFavoris, String langueCode, Date lastUpdateDate) {
		ArrayList<Dossier> lesDossiers = new ArrayList<Dossier>();
		String fiches = SoapRequest.mergeFavori(userID, lesFavoris, langueCode, lastUpdateDate);

		String jsonFiche = null;
		try {
			jsonFiche = SoapRequest.parseEnveloppe(fiches);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml fiches");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO fiches");
			}
		}

		try {
			// Any exception is swallowed and the empty list is kept, so a parse failure here never
			// produces null.
			lesDossiers = FavSyncer.parseFavoris(jsonFiche);
		} catch (Exception e) {
			
		}
		return lesDossiers;
	}

	/**
	 * No result is passed back to the caller.
	 */
	public static void deleteFavori(UUID dossierID, UUID favorisID) {
		SoapRequest.deleteFavori(dossierID, favorisID);
	}
	
	public static void deleteFavoriFolder(UUID dossierID) {
		SoapRequest.deleteFavoriFolder(dossierID);
	}

	// ------------GET DES FICHES--------------//
	public static ArrayList<DataJson.Fiche> getFiches(String categorieID, double latitude,
			double longitude) {

		// Fetches the records for one category around a point; returns null on a JSON failure.
		ArrayList<DataJson.Fiche> fichesResult = new ArrayList<DataJson.Fiche>();
		String fiches = SoapRequest.getFiches(categorieID, latitude, longitude);

		String jsonFiche = null;
		try {
			jsonFiche = SoapRequest.parseEnveloppe(fiches);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml fiches");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO fiches");
			}
		}

		try {
			fichesResult = ParserJson.parseFiche(jsonFiche);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json fiches");
			}
			fichesResult = null;

		}
		return fichesResult;
	}
	
	// ------------GET DES FICHES--------------//
	public static ArrayList<DataJson.Fiche> getFichesForRegionWithSpecificContent(ArrayList<String> categorieID,
			double latitudeNE, double latitudeSW, double longitudeNE, double longitudeSW) {

		// Same flow as getFiches, but for a list of categories inside a box given by its
		// north-east and south-west corners, passed on in the same argument order.
		ArrayList<DataJson.Fiche> fichesResult = new ArrayList<DataJson.Fiche>();
		String fiches = SoapRequest.getFichesForRegionWithSpecificContent(categorieID, latitudeNE, latitudeSW, longitudeNE, longitudeSW);

		String jsonFiche = null;
		try {
			jsonFiche = SoapRequest.parseEnveloppe(fiches);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml fiches");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO fiches");
			}
		}

		try {
			fichesResult = ParserJson.parseFiche(jsonFiche);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json fiches");
			}
			fichesResult = null;

		}
		return fichesResult;
	}

	// ------------GET DES CATEGORIES--------------//
	public static HashMap<String, DataJson.Categorie> getCategorie(String langueCode) {
		// Returns the categories in the map built by ParserJson.parseCategories, or null on a JSON
		// failure.
		HashMap<String, DataJson.Categorie> categorie = new HashMap<String, DataJson.Categorie>();
		String categories = SoapRequest.getCategorie(langueCode);
		String jsonCategorie = null;
		try {
			jsonCategorie = SoapRequest.parseEnveloppe(categories);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml categorie");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO categorie");
			}
		}

		try {
			categorie = ParserJson.parseCategories(jsonCategorie);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json Categorie");
			}
			categorie = null;

		}
		return categorie;

	}

	// ------------GET DES DETAILS--------------//
	public static DataJson.FicheDetails getFicheDetails(String ficheID, String langueCode) {
		// Starts as null, so unlike the list methods there is no empty default.
		DataJson.FicheDetails ficheDetail = null;
		String ficheDetails = SoapRequest.getFicheDetails(ficheID, langueCode);
		String jsonFicheDetail = null;
		try {
			jsonFicheDetail = SoapRequest
					.parseEnveloppe(ficheDetails);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml details");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO details");
			}
		}
		try {

			ficheDetail = ParserJson.parseFicheDetails(jsonFicheDetail);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json details");
			}
			ficheDetail = null;
		}
		return ficheDetail;

	}

	// ----------------GET LES TRADUCTIONS---------------//
	public static ArrayList<DataJson.Traduction> getTraductions(String langueCode, String page) {
		ArrayList<DataJson.Traduction> traduction = new ArrayList<DataJson.Traduction>();

		String traductions = SoapRequest.getTraductions(langueCode, page);

		String jsonTraduction = null;
		try {
			jsonTraduction = SoapRequest
					.parseEnveloppe(traductions);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml traduction");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO traduction");
			}
		}

		try {
			traduction = ParserJson.parseTraductions(jsonTraduction);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json traduction");
			}
			traduction = null;

		}
		return traduction;

	}

	// --------------GET LES COMMENTAIRES---------------//
	public static ArrayList<DataJson.Commentaire> getFicheCommentaires(String idFiche) {
		// Fetches the comments of one record; returns null on a JSON failure.
		ArrayList<DataJson.Commentaire> commentaire = new ArrayList<DataJson.Commentaire>();
		String commentaires = SoapRequest.getFicheCommentaires(idFiche);
		String jsonCommentaires = null;
		try {
			jsonCommentaires = SoapRequest
					.parseEnveloppe(commentaires);
		} catch (XmlPullParserException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Xml traduction");
			}
		} catch (IOException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur IO traduction");
			}
		}

		try {
			commentaire = ParserJson.parseCommentaire(jsonCommentaires);
		} catch (JSONException e) {
			if (SingletonEtatApplication.getInstance().debug) {
				System.out.println("Erreur Parse Json traduction");
			}
			commentaire = null;

		}
		return commentaire;

	}

	/**
	 * Resolves the user for an access token. Every failure only prints a stack trace, and the
	 * result is then null.
	 */
	public static DataJson.User getUser(String accessToken) {
		String xmlUser =  SoapRequest.getUser(accessToken);
		String jsonUser = null;
		try {
			jsonUser = SoapRequest.parseEnveloppe(xmlUser);
		} catch (XmlPullParserException e1) {
			
			e1.printStackTrace();
		} catch (IOException e1) {
			
			e1.printStackTrace();
		}
		DataJson.User user = null;
		try {
			user = ParserJson.parseUser(jsonUser);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	

}
