/*
 * Filters search results and category maps by category ID. The code treats each level of the ID
 * hierarchy as two more characters added to the parent's ID, so prefix patterns and length checks
 * select children or whole subtrees. addCat and removeCat grow or shrink a list of IDs by prefix.
 * The prefix patterns are built from the IDs with matches, so they are read as regular
 * expressions.
 */
package com.galvelin.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TriRecherche {

	public TriRecherche() {
		
	}
	
	
	//----------------TRI DES RESULTAT DE LA RECHERCHE MAP LIST----------------//
	static public ArrayList<DataJson.Fiche> triRecherche(
			ArrayList<String> categorieId, ArrayList<DataJson.Fiche> fichesLocale) {
		// Output follows the order of categorieId. A record is added once for each matching ID, so
		// duplicate IDs produce duplicate records.
		ArrayList<DataJson.Fiche> fiches = new ArrayList<DataJson.Fiche>();
		
		// A null ID list gives an empty result.
		if (categorieId==null){
			categorieId=new ArrayList<String>();
		}
		
		for (int i = 0; i < categorieId.size(); i++) {
			for (int j = 0; j < fichesLocale.size(); j++) {
				if (categorieId.get(i).equals(
						fichesLocale.get(j).categorieID)) {
					System.out.println(fichesLocale.get(j).categorieID + "::"
							+ fichesLocale.get(j).nom);
					fiches.add(fichesLocale.get(j));
				}
			}
		}
		if(SingletonEtatApplication.getInstance().debug){
			System.out.println(fiches);
		}
		return fiches;
	}

	// ----------TRI DES CATEGORIE DE PREMIER NIVEAU OU DU NIVEAU SUIVANT----------//
	static public ArrayList<DataJson.Categorie> triCategorie(HashMap<String, DataJson.Categorie> categorie,
			String categorieIDsortie) {
		ArrayList<DataJson.Categorie> catTrié = new ArrayList<DataJson.Categorie>();
		Iterator<Map.Entry<String, DataJson.Categorie>> it = categorie.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DataJson.Categorie> pairs = it.next();
			if (categorieIDsortie != null) {
				// Keeps direct children only: an ID exactly two characters longer than the parent
				// that starts with it. For parent "01", "0105" is kept, but "01" and "010502" are
				// not.
				if (pairs.getValue().categorieID.length() == (categorieIDsortie
						.length() + 2)
						&& pairs.getValue().categorieID.matches(categorieIDsortie + ".*")) {
					catTrié.add(pairs.getValue());
				}
			} else {
				// With no parent given, the two-character IDs form the top level.
				if ((pairs.getValue().categorieID.length() == 2)) {
					catTrié.add(pairs.getValue());
				}
			}
		}

		return catTrié;
	}

	// ----------GARDE LES ID PRESENTS DANS LA LISTE ET VIDE LA MAP----------//
	static public ArrayList<String> triCategorieID(HashMap<String, DataJson.Categorie> categorie,
			 ArrayList<String> categorieIDsortie) {
		// Returns the map's IDs that appear in the list, compared ignoring case, and empties the
		// map as it goes.
		ArrayList<String> catTrié = new ArrayList<String>();
		Iterator<Map.Entry<String, DataJson.Categorie>> it = categorie.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DataJson.Categorie> pairs = it.next();
			for (int j = 0; j < categorieIDsortie.size(); j++) {
				if (categorieIDsortie != null) {
					if (pairs.getValue().categorieID.equalsIgnoreCase(categorieIDsortie.get(j))) {
						catTrié.add(pairs.getValue().categorieID);
					}else if(pairs.getValue().categorieID==categorieIDsortie.get(j)){
						catTrié.add(pairs.getValue().categorieID);
					}
				}

			}
			// Every entry is removed, matched or not, so the caller's map is empty afterwards.
			it.remove();
		}

		return catTrié;
	}

	// ----------AJOUTE DANS LA LISTE DES CATEGORIE----------//
	static public ArrayList<String> addCat(ArrayList<String> ListCategIDCoche,
			HashMap<String, DataJson.Categorie> categorie, String idCategorieCochée) {

		// A null list is replaced by a new one, so callers must use the returned list.
		if (ListCategIDCoche == null) {
			ListCategIDCoche = new ArrayList<String>();
		}

		Iterator<Map.Entry<String, DataJson.Categorie>> it = categorie.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DataJson.Categorie> pairs = it.next();

			// Adds the checked ID and every ID that starts with it. There is no duplicate check,
			// so IDs already in the list are added again.
			if (pairs.getValue().categorieID.matches(idCategorieCochée + ".*")) {
				ListCategIDCoche.add(pairs.getValue().categorieID);
			}

		}

		return ListCategIDCoche;

	}

	// ----------remove DANS LA LISTE DES CATEGORIE----------//
	static public ArrayList<String> removeCat(ArrayList<String> listCategIDCoche,
			HashMap<String, DataJson.Categorie> categorie, String idCategorieCochee) {

		// Removes every ID starting with the given one, that is, that category and its subtree. i
		// is stepped back after each removal so the element that shifts into slot i is not
		// skipped.
		for (int i = 0; i < listCategIDCoche.size(); i++) {
			if (listCategIDCoche.get(i).matches(idCategorieCochee + ".*")) {
				listCategIDCoche.remove(listCategIDCoche.get(i));
				i--;
			}

		}

		return listCategIDCoche;

	}
}
