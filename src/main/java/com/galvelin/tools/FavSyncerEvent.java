/*
 * Callback given the merged folder list when a FavSyncer finishes.
 */
package com.galvelin.tools;

import java.util.ArrayList;
import java.util.EventListener;

public interface FavSyncerEvent extends EventListener {
	
	public void onFinish(ArrayList<Dossier> lesFavorisDeTous);
	
}
