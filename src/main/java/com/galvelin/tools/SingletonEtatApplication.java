/*
 * Holds app-wide flags in one lazily created instance, using double-checked locking on the
 * volatile field so every thread gets the same object.
 */
package com.galvelin.tools;

//permet de partager un objet entre les vues
public class SingletonEtatApplication{    

	private static volatile SingletonEtatApplication instance = null;

	public boolean etatConnexion = true;
	public boolean synchroniseFavoris=false;
	/**
	 * Gates the Log calls in ParserJson and SingletonGestionFavoris.
	 */
	public boolean debug=true;

	public final static SingletonEtatApplication getInstance(){
		if (SingletonEtatApplication.instance == null) {
			synchronized(SingletonEtatApplication.class) {
				if (SingletonEtatApplication.instance == null) {
					SingletonEtatApplication.instance = new SingletonEtatApplication();
				}    			  
			}
		}
		return SingletonEtatApplication.instance;
	}

}
