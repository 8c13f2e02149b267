/*
 * Rebuilds the saved favourites from shared preferences. Each entry whose key starts with "fav"
 * holds a JSON string, which is parsed into a detail record.
 */
package com.galvelin.tools;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class ToolsFav {

	// ====================================GET====================================//
	public static ArrayList<DataJson.FicheDetails> getAllFav(SharedPreferences settings) {
		Map<String, ?> prefs = settings.getAll();
		ArrayList<DataJson.FicheDetails> allFav = new ArrayList<DataJson.FicheDetails>();
		for (@SuppressWarnings("rawtypes")
		Iterator it = prefs.entrySet().iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) it.next();
			// matches requires the whole key to fit the pattern, so "fav.*" keeps keys that begin
			// with "fav", such as "fav42".
			if (pairs.getKey().matches("fav.*")) {
				if (SingletonEtatApplication.getInstance().debug) {
					System.out.println(pairs.getValue());
				}
				try {
					// The value is cast to String. An entry that fails to parse is skipped after
					// its stack trace is printed, so the list can be shorter than the number of
					// matching keys.
					allFav.add(ParserJson
							.parseFicheDetails((String) pairs.getValue()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return allFav;
	}

}
