/*
 * Shows the fiche layout with an action-bar drop-down of three entries (carte, liste, recherche)
 * built from string resources, and opens MyMapView when the second entry is picked. Analytics
 * tracking starts and stops with the activity, and the activity finishes itself as soon as it is
 * paused, so it never stays behind another screen.
 */
package com.galvelin.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;

public class Fiche extends SherlockActivity implements ActionBar.OnNavigationListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fiche);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		Context context = getSupportActionBar().getThemedContext();
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getResources().getString(R.string.carte));
		spinnerArray.add(getResources().getString(R.string.liste));
		spinnerArray.add(getResources().getString(R.string.recherche));

		// toArray() gives an Object[]; copying it with String[].class yields the String[] the
		// adapter's constructor needs, with the same order and length.
		String[] stringArray = Arrays.copyOf(spinnerArray.toArray(),
				spinnerArray.size(), String[].class);

		ArrayAdapter<String> list = new ArrayAdapter<String>(context,
				R.layout.sherlock_spinner_item, stringArray);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		// List mode is what makes the adapter show as a drop-down in the action bar, in place of
		// the title hidden above.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(list, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu is empty.
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Only position 1, the second entry, acts; positions 0 and 2 do nothing.
		if (itemPosition == 1) {
			Intent intent = new Intent(this, MyMapView.class);
			startActivity(intent);

		}

		return false;
	}
	
	 @Override
	    protected void onPause(){
	    	super.onPause();
	    	// Because the activity finishes here, starting MyMapView removes it from the back
	    	// stack, and Back from the map does not return to it.
	    	finish();
	    }
}
