/*
 * Calls the remote web service: each public wrapper builds a single-quoted JSON request string for
 * one service method and hands it to soap. soap POSTs that string to serviceURI plus the method
 * name and returns the raw response body. The wrappers catch IOException and
 * XmlPullParserException and turn them into null, false or nothing, so callers see a failure only
 * as a missing result. parseEnveloppe is a separate step callers apply to a raw response to pull
 * out the payload stored under the d key. Free-text values pass through escape before being
 * inlined; identifiers and codes are inlined as given.
 */
package com.galvelin.tools.Service;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galvelin.tools.Dossier;
import com.galvelin.tools.Favoris;
import com.galvelin.tools.SingletonEtatApplication;
import com.galvelin.tools.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SoapRequest
{
	/**
	 * Base address; soap appends a slash and the method name, giving for example
	 * .../WSMobile.asmx/GetUser.
	 */
	private final static String serviceURI = "http://ws.mobileguide.example/WSMobile.asmx";

	/*Gets the user from his access token*/
	public static final String getUser(String accessToken)
	{
		try
		{
			return soap("GetUser",  "{'accessToken':'" + accessToken + "'}");
		}
		catch(IOException e)
		{
			
		}
		catch(XmlPullParserException e2)
		{
			
		}
		
		return null;
	}
	
	/*Get all the supported languages*/
	public static String getLangues()
	{
		try
		{
			return soap("GetLangues", "{}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		return null;
	}
	
	/*Get all the categories for a language*/
	public static final String getCategorie(String langueCode)
	{
		try
		{
			return soap("GetCategories", "{'langueCode':'" + langueCode + "'}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		return null;
	}
	
	/*Get the list of "fiches" around a position for a category*/
	public static final String getFiches(String categorieID, double latitude, double longitude)
	{
		try
		{
			// The coordinates are doubles concatenated through Double.toString, so they are sent
			// as quoted text such as '48.85'; ficheIDs is always sent empty.
			return soap("GetFiches", "{'categorieID':'" + categorieID + "','latitude':'" + latitude + "','longitude':'" +  longitude + "','ficheIDs':[]}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		
		return null;
	}
	
	
	/*Get all the "fiches" details for list of categories within a square*/
	public static final String getFichesForRegionWithSpecificContent(ArrayList<String> categorieID, double latitudeNE, double latitudeSW, double longitudeNE, double longitudeSW)
	{
		try
		{
			// Builds one criterion object per category, separated by commas. For ["A","B"],
			// criteres becomes
			// {'categories':['A'],'options':[]},{'categories':['B'],'options':[]}. An empty list
			// leaves criteres empty, so the request carries criteres:[].
			String criteres = "";
			
			boolean first = true;
			for (String uneCategorie : categorieID)
			{
				if (!first)
					criteres += ",";
					
				criteres += "{'categories':['" + uneCategorie + "'],'options':[]}";
				
				first = false;
			}
						
			// Parameters arrive as latNE, latSW, lonNE, lonSW but are written as NE latitude, NE
			// longitude, SW latitude, SW longitude; onlyVideo and onlyBonPlan are always the
			// string false.
			return soap("GetFichesForRegionWithSpecificContent", "{'criteres':[" + criteres + "],'latitudeNE':'" + latitudeNE + "','longitudeNE':'" +  longitudeNE + "','latitudeSW':'" + latitudeSW + "','longitudeSW':'" +  longitudeSW + "','ficheIDs':[],'onlyVideo':'false','onlyBonPlan':'false'}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		
		return null;
	}
	
	
	/*Get the details of a "fiche"*/
	public static final String getFicheDetails(String ficheID, String langueCode)
	{
		try
		{
			return soap("GetFicheDetails", "{'ficheID':'" + ficheID +"','langueCode':'" + langueCode +"'}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		
		return null;
	}
	
	
	/*Get all the translations texts for the application*/
	public static final String getTraductions(String langueCode, String page)
	{
		try
		{
			return soap("GetTraductions", "{'langueCode':'" + langueCode +"','page':'" + page + "'}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		
		return null;
	}
	
	
	/*Add a comments and a vote for a "fiche"; false when it could not be sent*/
	public static final boolean addCommentaire(String userID, String ficheID, String titre, String texte, int note)
	{
		try
		{
			// Only titre and texte go through escape. The response is ignored, so true means the
			// POST completed without an exception, not that the server accepted the comment.
			soap("AddCommentaire", "{'userID':'" + userID +"','ficheID':'" + ficheID +"','titre':'" + escape(titre) +"','texte':'" + escape(texte) +"','note':'" + note +"'}");
			return true;
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}
		return false;
	}
	
	
	/*Get all comments for a "fiche"*/
	public static final String getFicheCommentaires(String ficheID)
	{
		try
		{
			return soap("GetFicheCommentaires", "{'ficheID':'" + ficheID + "'}");
		}
		catch(IOException e)
		{
		}
		catch(XmlPullParserException e)
		{
		}	
		
		return null;
	}
	
	
	/*Add the user's vote on a comment*/
	public static final void addCommentaireVote(String commentaireID, String userID)
	{
		try
		{
			soap("AddCommentaireVote", "{'userID':'" + userID +"','commentaireID':'" + commentaireID + "'}");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/*Merge the local "dossier" with the server one*/
	@SuppressLint("SimpleDateFormat")
	public static String mergeFavori(String userID, ArrayList<Dossier> lesFavoris, String langueCode, Date lastUpdateDate)
	{
		// One formatter serves every date in the request; the pattern carries no zone, so values
		// are rendered in the formatter's default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try 
		{
			String lesFavorisEnString = "";
			
			
			boolean firstDossier = true;
			// Each Dossier becomes an object holding its date, its id, its escaped label and a
			// nested favoriLigne array of its Favoris. The first-element flags put commas only
			// between elements, so an empty list gives favoris:[] and an empty dossier gives
			// favoriLigne:[].
			for (Dossier dossier : lesFavoris)
			{
				
				if (!firstDossier)
					lesFavorisEnString += ",";
				
				lesFavorisEnString += "{";
				lesFavorisEnString += "'updateDate':'" + df.format(dossier.updateDate) + "',";
				lesFavorisEnString += "'favoriID':'" + dossier.favoriID.toString() +"',";
				lesFavorisEnString += "'libelle':'" + escape(dossier.libelle) + "',";
				
				lesFavorisEnString += "'favoriLigne':[";
				boolean firstFavoris = true;
				for(Favoris unFavoris : dossier.lesFavoris)
				{
					if (!firstFavoris) 
						lesFavorisEnString += ",";
					
					lesFavorisEnString += "{";
					lesFavorisEnString += "'updateDate':'" + df.format(unFavoris.updateDate) + "',";
					lesFavorisEnString += "'ficheID':'" + unFavoris.ficheID.toString() + "'";
					lesFavorisEnString += "}";
					
					firstFavoris = false;
				}
				
				lesFavorisEnString += "]";
				
				lesFavorisEnString += "}";
				
				firstDossier = false;
			}
			
			String lastUpdateDateString;
			// A null last update is sent as an unquoted JSON null rather than a quoted date
			// string.
			if (lastUpdateDate != null)
				lastUpdateDateString = "'" + df.format(lastUpdateDate) +"'";
			else
				lastUpdateDateString = "null";
				
			return soap("MergeFavori", "{'userID':'" + userID +"','favoris':[" +  lesFavorisEnString + "],'lastUpdateDate':" + lastUpdateDateString + ",'langueCode':'"+langueCode+"'}");
		}
		catch (IOException e2)
		{

		}
		catch (XmlPullParserException e)
		{
		}
		
		return null;
	}
	
	/*Delete a "favori" from server*/
	public static void deleteFavori(UUID dossierID, UUID favorisID)
	{
		try 
		{
			// The dossier id goes under the favoriID key and the favori id under ficheID.
			soap("DelFavori", "{'favoriID':'"+ dossierID.toString() +"','ficheID':'" + favorisID.toString() + "'}");
		} 
		catch (IOException e)
		{

		}
		catch (XmlPullParserException e)
		{
		}
	}
	
	/*Delete a Dossier*/
	public static void deleteFavoriFolder(UUID dossierID)
	{
		try 
		{
			soap("DelFavoriFolder", "{'favoriID':'"+ dossierID.toString() +"'}");
		} catch (IOException e) 
		{ 
		}
		catch (XmlPullParserException e )
		{
		}
	}
	
	
	/*Get the data out of the Json enveloppe*/
	public static String parseEnveloppe(String json)  throws XmlPullParserException, IOException 
	{
		// Starts empty and stays empty when the text is not a JSON object or has no string under
		// d. That error is logged only in debug mode, so callers get "" rather than an exception.
		String withoutEnveloppe = ""; 

		try
		{
		    JSONObject obj = new JSONObject(json);
    		withoutEnveloppe = obj.getString("d");    		 
		}
		catch(Exception e)
		{
			if (SingletonEtatApplication.getInstance().debug)
				Log.e("mobileguide", "Error parsing data " + e.toString());
		}
		

		return withoutEnveloppe;		
	}
	
	/*Escape a free text value for a single-quoted JSON string*/
	private static String escape(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash just added to each quote. For example, it's becomes it\'s and a\b becomes
		// a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/*Post the JSON request to the web service method and return the raw response*/
	public static String soap(String method, String request) throws IOException, XmlPullParserException
    {
		URL connector = new URL(serviceURI + "/" + method);
		HttpURLConnection connection = (HttpURLConnection) connector.openConnection();

		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// The length is counted in UTF-8 bytes, not characters: é is one char but two bytes.
		connection.setRequestProperty("Content-Length", "" + request.getBytes("UTF8").length);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(1000000);
		
		connection.setDoOutput(true);
		connection.setDoInput(true);
		
		OutputStream os = connection.getOutputStream();
		os.write(request.getBytes("UTF8"), 0, request.getBytes("UTF8").length);
		os.close();
		
		// getErrorStream is non-null only when the server answered with an error. Its body is read
		// here just for debug logging, and execution continues to getInputStream, which then
		// throws IOException for error statuses, so the wrappers return null.
		InputStream isError = connection.getErrorStream();
		if (isError != null)
		{
			String error = Utils.convertStreamToString(isError);
			
			if (SingletonEtatApplication.getInstance().debug)
			{
				Log.d("mobileguide", "WS Error : " + error);
			    Log.d("mobileguide", "Request : " + request);
			}
		}
		
		InputStream is = connection.getInputStream();
		
		String result = Utils.convertStreamToString(is);
		
	    return result;
    }
	
}
