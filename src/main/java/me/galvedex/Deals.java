/*
 * Shows a fixed list of four identical sample deals through a DealAdapter, built once in onCreate.
 */
package me.galvedex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class Deals extends Activity {
	
	DealAdapter adapter;
	ListView list;
	
	ArrayList<DealDetails> details = new ArrayList<DealDetails>();
	
	DealDetails deal1 = new DealDetails("image", "Corner Cafe", "JP Nagar", "Buy 1 get 1 offer on Arabian roll.Double Happiness at half the price.");	
	DealDetails deal2 = new DealDetails("image", "Corner Cafe", "JP Nagar", "Buy 1 get 1 offer on Arabian roll.Double Happiness at half the price.");
	DealDetails deal3 = new DealDetails("image", "Corner Cafe", "JP Nagar", "Buy 1 get 1 offer on Arabian roll.Double Happiness at half the price.");
	DealDetails deal4 = new DealDetails("image", "Corner Cafe", "JP Nagar", "Buy 1 get 1 offer on Arabian roll.Double Happiness at half the price.");

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is hidden through getActionBar, which needs the activity's theme to provide an
		// action bar.
		getActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.dealslist);
		list = (ListView) findViewById(R.id.dealslist);
		loadList();
	}
	
	/**
	 * This appends all four deals on each call; it is called only from onCreate, so the list holds
	 * exactly four rows.
	 */
	private void loadList() {
		details.add(deal1);
		details.add(deal2);
		details.add(deal3);
		details.add(deal4);
		
		adapter = new DealAdapter(getBaseContext(), details);
		list.setAdapter(adapter);
	}
	
}
