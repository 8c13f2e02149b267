/*
 * Filters locally stored fiches down to those whose categorieID appears in a given list of
 * category IDs.
 */
package com.galvelin.tools;

import java.util.ArrayList;

public class Recherche {

	public static ArrayList<DataJson.Fiche> rechercheAv(ArrayList<String> categorieId,ArrayList<DataJson.Fiche> fichesLocale){
		ArrayList<DataJson.Fiche> fiches = new ArrayList<DataJson.Fiche>();
		
		// Results are grouped in the order of categorieId, and a repeated ID adds its fiches
		// again.
		for(int i = 0;i<categorieId.size();i++)
			for(int j = 0;j<fichesLocale.size();j++){
				if(categorieId.get(i).equals(fichesLocale.get(j).categorieID)){
					fiches.add(fichesLocale.get(j));
				}
			}
		
		return fiches;
	}
}
