/*
 * Holds a list of translation entries in a shared instance and looks up a label by its control
 * key.
 */
package com.galvelin.tools;

import android.content.Context;

import java.util.ArrayList;

public class SingletonTraduction {
	private static volatile SingletonTraduction instance = null;
	/**
	 * Translation entries; this field is checked for null on every lookup.
	 */
	private ArrayList<DataJson.Traduction> trads;

	public SingletonTraduction() {

	}

	public static final SingletonTraduction getInstance() {
		if (SingletonTraduction.instance == null) {
			synchronized (SingletonTraduction.class) {
				// Double check
				if (SingletonTraduction.instance == null) {
					SingletonTraduction.instance = new SingletonTraduction();
				}
			}
		}
		return SingletonTraduction.instance;
	}
	
	public void fillTrads(Context myContext){
	
	}
	
	//------------------GET--------------------------//
	
	public String getTradForControl(String control){
		// Linear scan that returns the label of the first entry whose control equals the key.
		// Returns an empty string, not null, when nothing matches or the list is null.
		if(trads!=null){
			for (DataJson.Traduction tradToTest : trads) {
				if(tradToTest.control.equals(control)){
					return tradToTest.libelle;
				}
			}
		}
		return "";
	}
}
