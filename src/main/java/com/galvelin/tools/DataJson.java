/*
 * Plain records for the web service's data, each with public fields and one constructor that sets
 * them all. FicheDetails is the full form of a fiche: it nests lists of Description, OptionsDetail
 * and Image, plus a Video, a BonPlan and child Fiche records. Categorie nests its ReferenceLibelle
 * and Option lists. Gson writes these records by field name, as ajoutFav shows, so renaming a
 * field changes its JSON key unless @SerializedName keeps the old one.
 */
package com.galvelin.tools;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The data the web service sends, as ParserJson builds it.
 */
public class DataJson {

	public static class Pays {
		public String langueCode;
		public String name;

		public Pays(String langueCode, String name) {
			this.langueCode = langueCode;
			this.name = name;
		}
	}

	/**
	 * Price and capacity labels for one category in one language, matched through categorieID and
	 * langueCode.
	 */
	public static class ReferenceLibelle {
		public String categorieID;
		public String langueCode;
		public String prixLibelle;
		public String capaciteLibelle;

		public ReferenceLibelle(String categorieID, String langueCode, String prixLibelle, String capaciteLibelle) {
			this.categorieID = categorieID;
			this.langueCode = langueCode;
			this.prixLibelle = prixLibelle;
			this.capaciteLibelle = capaciteLibelle;
		}
	}

	/**
	 * Options are tied to their category by categorieID. optionID is a string here but an int in
	 * OptionsDetail, so matching the two needs a conversion.
	 */
	public static class Option {
		public String categorieID;
		public String optionID;
		public String langueCode;
		public String libelle;
		public String icone;

		public Option(String categorieID, String optionID, String langueCode, String libelle, String icone) {
			this.categorieID = categorieID;
			this.optionID = optionID;
			this.langueCode = langueCode;
			this.libelle = libelle;
			this.icone = icone;
		}
	}

	public static class Categorie {
		public String categorieID;
		public String langueCode;
		public String libelle;
		public String icone;
		public String description;
		public String categorieDefault;
		public ArrayList<ReferenceLibelle> referenceLibelle;
		public String categorieUrl;
		public ArrayList<Option> options;

		public Categorie(String categorieID, String langueCode, String libelle, String icone, String description,
				String categorieDefault, ArrayList<ReferenceLibelle> referenceLibelle, String categorieUrl,
				ArrayList<Option> options) {
			this.categorieID = categorieID;
			this.langueCode = langueCode;
			this.libelle = libelle;
			this.icone = icone;
			this.description = description;
			this.categorieDefault = categorieDefault;
			this.referenceLibelle = referenceLibelle;
			this.categorieUrl = categorieUrl;
			this.options = options;
		}
	}

	/**
	 * The short record, also used for the children in FicheDetails.fichesFilles. Its note is a
	 * double here but an int in FicheDetails.
	 */
	public static class Fiche {
		public String ficheID;
		public String nom;
		public String categorieID;
		public double tarif;
		public String devise;
		public double note;
		public double distance;
		public double latitude;
		public double longitude;
		public boolean bonplan;
		public boolean video;
		public String imageUrl;
		public String icone;
		public int num;

		public Fiche(String ficheID, String nom, String categorieID, double tarif, String devise, double note,
				double distance, double latitude, double longitude, boolean bonplan, boolean video, String imageUrl,
				String icone, int num) {
			this.ficheID = ficheID;
			this.nom = nom;
			this.categorieID = categorieID;
			this.tarif = tarif;
			this.devise = devise;
			this.note = note;
			this.distance = distance;
			this.latitude = latitude;
			this.longitude = longitude;
			this.bonplan = bonplan;
			this.video = video;
			this.imageUrl = imageUrl;
			this.icone = icone;
			this.num = num;
		}
	}

	/**
	 * One text of a fiche, with the language it is written in.
	 */
	public static class Description {
		public String langueCode;
		public String texte;

		public Description(String langueCode, String texte) {
			this.langueCode = langueCode;
			this.texte = texte;
		}

		/** AffichageFiche and FavorisView cut this down to the text (34 characters before, 1 after). */
		@Override
		public String toString() {
			// With a two-letter langueCode such as "fr", 24 + 2 + 8 = 34 characters come before
			// texte and one comes after, which is the cut the callers make. A longer code, or any
			// change to this format, shifts the text they get.
			return "Description [langueCode=" + langueCode + ", texte=" + texte + "]";
		}
	}

	public static class Image {
		public String url;
		public String libelle;

		public Image(String url, String libelle) {
			this.url = url;
			this.libelle = libelle;
		}
	}

	/**
	 * Both URLs of a fiche's single video: a still image and the mobile video.
	 */
	public static class Video {
		public String imageUrl;
		public String videoUrlMobile;

		public Video(String imageUrl, String videoUrlMobile) {
			this.imageUrl = imageUrl;
			this.videoUrlMobile = videoUrlMobile;
		}
	}

	public static class OptionsDetail {
		public int optionID;

		public OptionsDetail(int optionID) {
			this.optionID = optionID;
		}
	}

	/**
	 * The dates are kept as the strings received; nothing here parses them.
	 */
	public static class BonPlan {
		public String debutDate;
		public String finDate;
		public String bonPlanID;
		public String offre;
		public String condition;
		public String code;
		public String responsable;

		public BonPlan(String debutDate, String finDate, String bonPlanID, String offre, String condition, String code,
				String responsable) {
			this.debutDate = debutDate;
			this.finDate = finDate;
			this.bonPlanID = bonPlanID;
			this.offre = offre;
			this.condition = condition;
			this.code = code;
			this.responsable = responsable;
		}
	}

	/** Field names follow the keys ParserJson.parseFicheDetails reads, so ajoutFav can store it as such. */
	public static class FicheDetails {
		public String ficheID;
		public String nom;
		public String adresse;
		public String codePostal;
		public String tel;
		public double latitude;
		public double longitude;
		public String categorieID;
		public double tarif;
		public String ouverture;
		public String devise;
		public int capacite;
		public String icone;
		public String urlBook;
		public String ficheUpdateDate;
		public int note;
		public ArrayList<Description> descriptions;
		public ArrayList<OptionsDetail> options;
		public String ville;
		public ArrayList<Image> images;
		public Video video;
		/**
		 * Gson uses this name as the JSON key, capital F included.
		 */
		public String FBLikeUrl;
		public BonPlan bonPlan;
		public String email;
		public int num;
		/**
		 * import is a Java keyword, so the field takes another name and this annotation keeps the
		 * JSON key import.
		 */
		@SerializedName("import")
		public String importIcone;
		public String parentAffiche;
		/**
		 * The JSON key is ficheFilles, and ajoutFav looks the array up under that key, so both
		 * must change together.
		 */
		@SerializedName("ficheFilles")
		public ArrayList<Fiche> fichesFilles;
		public String parentID;

		public FicheDetails(String ficheID, String nom, String adresse, String codePostal, String tel, double latitude,
				double longitude, String categorieID, double tarif, String ouverture, String devise, int capacite,
				String icone, String urlBook, String ficheUpdateDate, int note, ArrayList<Description> descriptions,
				ArrayList<OptionsDetail> options, String ville, ArrayList<Image> images, Video video, String FBLikeUrl,
				BonPlan bonPlan, String email, int num, String importIcone, String parentAffiche,
				ArrayList<Fiche> fichesFilles, String parentID) {
			this.ficheID = ficheID;
			this.nom = nom;
			this.adresse = adresse;
			this.codePostal = codePostal;
			this.tel = tel;
			this.latitude = latitude;
			this.longitude = longitude;
			this.categorieID = categorieID;
			this.tarif = tarif;
			this.ouverture = ouverture;
			this.devise = devise;
			this.capacite = capacite;
			this.icone = icone;
			this.urlBook = urlBook;
			this.ficheUpdateDate = ficheUpdateDate;
			this.note = note;
			this.descriptions = descriptions;
			this.options = options;
			this.ville = ville;
			this.images = images;
			this.video = video;
			this.FBLikeUrl = FBLikeUrl;
			this.bonPlan = bonPlan;
			this.email = email;
			this.num = num;
			this.importIcone = importIcone;
			this.parentAffiche = parentAffiche;
			this.fichesFilles = fichesFilles;
			this.parentID = parentID;
		}

		/**
		 * Stores the fiche under "fav" + ficheID as the JSON that ParserJson.parseFicheDetails
		 * reads, with the category label shown on screen.
		 */
		public void ajoutFav(SharedPreferences settings, String categorie) {
			// serializeNulls keeps a key for every field even when its value is null, so the
			// stored object always has the full set of keys.
			JsonObject json = new GsonBuilder().serializeNulls().create().toJsonTree(this).getAsJsonObject();
			// The category label is added beside categorieID; it is not a field of this class, so
			// only the stored JSON carries it.
			json.addProperty("categorie", categorie);
			// parseFicheDetails reads each child's category under "categorieLibelle".
			if (fichesFilles != null)
				for (JsonElement fille : json.getAsJsonArray("ficheFilles"))
					fille.getAsJsonObject().add("categorieLibelle", fille.getAsJsonObject().get("categorieID"));
			// There is one entry per fiche id, so saving the same fiche again replaces its entry.
			// commit writes synchronously.
			settings.edit().putString("fav" + ficheID, json.toString()).commit();
		}
	}

	public static class Traduction {
		public String control;
		public String libelle;

		public Traduction(String control, String libelle) {
			this.control = control;
			this.libelle = libelle;
		}
	}

	/**
	 * AffichageCommentaires shows titre, texte, username with commentaireDate, note as stars and
	 * vote as a count. It sends commentaireID when voting.
	 */
	public static class Commentaire {
		public String commentaireID;
		public String commentaireDate;
		public String titre;
		public String texte;
		public int note;
		public int vote;
		public String userID;
		public String username;
		public String picture;
		public String ville;
		public String pays;

		public Commentaire(String commentaireID, String commentaireDate, String titre, String texte, int note,
				int vote, String userID, String username, String picture, String ville, String pays) {
			this.commentaireID = commentaireID;
			this.commentaireDate = commentaireDate;
			this.titre = titre;
			this.texte = texte;
			this.note = note;
			this.vote = vote;
			this.userID = userID;
			this.username = username;
			this.picture = picture;
			this.ville = ville;
			this.pays = pays;
		}
	}

	/**
	 * FbConnect sets this in DataSharer.user after sign-in, and userID is what votes send.
	 */
	public static class User {
		public String userID;
		public String nom;
		public String prenom;
		public String genre;
		public String ville;
		public String picture;
		public long FBID;
		public String pays;
		public String updateDate;

		public User(String userID, String nom, String prenom, String genre, String ville, String picture, long FBID,
				String pays, String updateDate) {
			this.userID = userID;
			this.nom = nom;
			this.prenom = prenom;
			this.genre = genre;
			this.ville = ville;
			this.picture = picture;
			this.FBID = FBID;
			this.pays = pays;
			this.updateDate = updateDate;
		}
	}
}
