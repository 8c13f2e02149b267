/*
 * A named folder that holds a list of Favoris, with its update time and a UUID. Its Date and list
 * fields are the types that DateSerializer and the list adapters handle.
 */
package com.galvelin.tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * A favourites folder.
 */
public class Dossier {
	public ArrayList<Favoris> lesFavoris;
	public String libelle;
	public Date updateDate;
	public UUID favoriID;

	public Dossier(ArrayList<Favoris> lesFavoris, String libelle, Date updateDate, UUID favoriID) {
		this.lesFavoris = lesFavoris;
		this.libelle = libelle;
		this.updateDate = updateDate;
		this.favoriID = favoriID;
	}
}
