/*
 * Shows the deals of one category, given in the fragment arguments, as a list filled from a JSON
 * array that comes from the Volley cache or from a network request. onCreateView builds the views
 * and an adapter over dealDetails. Each onResume picks the base URL from the category and adds the
 * status, location and sort parameters, but it starts a load only while the list is empty.
 * parseJsonFeed fills dealDetails, switches the spinner and the empty view, shows a tutorial
 * overlay the first time there are deals, and wires item clicks. Search submits and item picks go
 * to the host activity through the two listener interfaces, which onAttach requires it to
 * implement.
 */
package me.galvedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import me.galvedex.adapter.DealsAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment extends Fragment {

	/**
	 * Both callbacks hold the host activity itself, cast in onAttach; item clicks and search
	 * submits call them.
	 */
	OnGalvedexSelectedListener mCallback;
	OnSearchSubmittedListener searchCallback;
	/**
	 * Shared with listAdapter: parseJsonFeed appends to it and item clicks index into it by
	 * position, so it must stay the same list the adapter was built on.
	 */
	private ArrayList<DealDetails> dealDetails;
	ListView list;
	DealsAdapter listAdapter;
	/**
	 * Scroll state of the list, saved just before the adapter is set in onResume and restored
	 * right after it.
	 */
	Parcelable state;
	long shopId;
	int top, index;
	String category;
	private ShopDetails shopDetails;
	ArrayList<String> shopImages;
	ProgressBarCircularIndeterminate circularIndeterminate;
	View empty;
	/**
	 * Fetched in onResume; a stored "Tutorial" key means the overlay has already been shown.
	 */
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;
	public static final String TUTORIAL_PREFERENCES = "DealsTutPrefs";
	/**
	 * Built in onResume; for example, category eat with status live and near-me off gives URL_EAT
	 * + "&status=live&sort=view_count".
	 */
	String url = null;
	String status,query;
	private String URL_SHOP = "https://shops-api.example/shops.json";
	private String URL_EAT = "https://api.deals.example/deals.json?category_name=eat";
	private String URL_RETAIL = "https://api.deals.example/deals.json?category_name=shop";
	private String URL_HEALTH = "https://api.deals.example/deals.json?category_name=health";
	ButtonFloat filter;
	DealAdapter adapter;
	private static final String TAG = HomeActivity.class.getSimpleName();	

	/**
	 * The host opens a deal through this, getting the list position, the deal and that deal's shop
	 * id.
	 */
	public interface OnGalvedexSelectedListener {
		public void galvedexSelected(int position,DealDetails deals,long shopId);
	}

	/**
	 * The host runs a search through this; the current category travels with the query.
	 */
	public interface OnSearchSubmittedListener{
		public void searchSubmitted(String query,String category);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts share one try, so an activity that implements only one of the interfaces is
		// rejected with the combined message.
		try {
			mCallback = (OnGalvedexSelectedListener) activity;
			searchCallback = (OnSearchSubmittedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGalvedexSelectedListener, OnSearchSubmittedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dealslist, null);

		empty = root.findViewById(R.id.emptyview);
		// Hidden at first; parseJsonFeed on an empty result or the request's error listener makes
		// it visible.
		empty.setVisibility(View.GONE);
		filter = (ButtonFloat) root.findViewById(R.id.buttonFilter);
		filter.setBackgroundColor(Color.parseColor("#e33627"));
		filter.setRippleSpeed(12);
		circularIndeterminate = (ProgressBarCircularIndeterminate) root
				.findViewById(R.id.progressBarCircularIndetermininate);
		
		((ActionBarActivity) getActivity())
		.getSupportActionBar()
		.setSubtitle("About");

		list = (ListView) root.findViewById(R.id.dealslist);
		// The list and adapter are new on every view creation, so after a rebuilt view the list
		// count is 0 again and onResume loads anew.
		dealDetails = new ArrayList<DealDetails>();
		listAdapter = new DealsAdapter(getActivity(), dealDetails);
		return root;
	}

	/**
	 * The "Tutorial" key is written before the dialog shows, so later loads skip the overlay even
	 * if it is never tapped away; sharedpreferences must already be set by onResume.
	 */
	private void showOverlay() {
		
		editor = sharedpreferences.edit();
		editor.putBoolean("Tutorial", true);
		editor.commit();

		final Dialog dialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dealslist_tutorial);
		RelativeLayout layout = (RelativeLayout) dialog
				.findViewById(R.id.overlayLayout);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across configuration changes; setHasOptionsMenu lets
		// onCreateOptionsMenu add the search item.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final MenuItem item = menu.add("Search");	
		// The SearchView uses the action bar's themed context and becomes the item's collapsible
		// action view.
		final SearchView searchView = new SearchView(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext());	
		item.setActionView(searchView);
		item.setIcon(R.drawable.ic_search_white);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchView.setQueryHint(Html.fromHtml("<font color = #dddddd>Locality/Restaurants</font>"));

		// Finds the SearchView's own text field by id so that typed text shows in white.
		EditText et = (EditText) searchView.findViewById(R.id.search_src_text);
		et.setTextColor(Color.WHITE);
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the SearchView's default submit handling in place after
				// the host gets the query.
				searchCallback.searchSubmitted(query,category);		
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}


		});

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Losing focus collapses the item and clears the query, so search opens empty next
				// time.
				if (!hasFocus) {
					item.collapseActionView();
					searchView.setQuery("", false);
				}
			}
		});

	}

	
	private void setActionbarTitle(String title) {
		TextView titleTxtView = (TextView) getActivity().getActionBar()
				.getCustomView().findViewById(R.id.tVAbTitle);
		titleTxtView.setText(title);
	}



	@Override
	public void onResume() {
		
		super.onResume();
		// Must be set before parseJsonFeed or showOverlay read it.
		sharedpreferences = getActivity().getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
		// Only "eat", "shop" and "health" set url and the title; any other category keeps url as
		// it was.
		category = getArguments().getString("category");
		if (category.equals("eat")) {
			url = URL_EAT;
			((ActionBarActivity)getActivity()).setTitle("F&B");
		} else if (category.equals("shop")) {
			url = URL_RETAIL;
			((ActionBarActivity)getActivity()).setTitle("RETAIL");
		} else if (category.equals("health")) {
			url = URL_HEALTH;
			((ActionBarActivity)getActivity()).setTitle("HEALTHCARE");
		}

		filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment dialog = new FilterDialogFragment();
				dialog.show(getActivity().getSupportFragmentManager(), null);

			}
		});

		HomeActivity.GalvedexBasket = false;

		// Loads only while the list is empty, so resuming with deals already listed sends no new
		// request.
		if(list.getCount() == 0){

			// The stored status is replaced only when the argument is present; otherwise the value
			// from an earlier resume stays.
			if(getArguments().getString("status") != null){
				status = getArguments().getString("status");
			}
			
			if(status.equalsIgnoreCase("live"))
				url += "&status=live";

			// With near-me on and a known location, adds a radius of 5 around it, e.g.
			// "&radius=5&location=12.9,77.6".
			if (HomeActivity.isNearMeChecked()) {
				Location location = HomeActivity.getCurrentLocation();
				if (location != null) {
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();

					url += "&radius=5&location=" + latitude + "," + longitude;
				}
			}


			url += "&sort=view_count";

			if (list != null) 
				state = list.onSaveInstanceState();


			list.setAdapter(listAdapter);
			// Restoring right after setting the adapter keeps the scroll position that was saved
			// just above.
			list.onRestoreInstanceState(state);
			// An earlier failed or empty load may have hidden these views.
			circularIndeterminate.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			volleyRequest(url);
		}

	}

	private void volleyRequest(String url) {
		
		// A cache entry for this exact URL is parsed at once and no request is sent; the key is
		// the full URL, so another status or location misses the cache.
		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		Cache.Entry entry = cache.get(url);
		if (entry != null) {
			try {
				String data = new String(entry.data, "UTF-8");
				try {
					parseJsonFeed(new JSONArray(data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {

			JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>(){
				@Override
				public void onResponse(JSONArray response) {
					// A null response changes nothing, so the spinner stays visible.
					if(response != null)
						parseJsonFeed(response);	
				}}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						circularIndeterminate.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
					}

				});


			// Up to three attempts; DefaultRetryPolicy adds timeout times backoff on each retry,
			// so the timeouts are 3000, 9000 and 27000 ms.
			int socketTimeout = 3000;
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					2,
					2.0f);
			jsonReq.setRetryPolicy(policy);

			AppController.getInstance().addToRequestQueue(jsonReq);

		}

	}

	/**
	 * Every element needs the listed keys (fine_print may be missing) and an "id" object holding
	 * "$oid". A missing key throws, which ends the loop; the deals already added are shown.
	 */
	private void parseJsonFeed(JSONArray response) {		
		try {
			for (int i = 0; i < response.length(); i++) {

				JSONObject feedObj = (JSONObject) response.get(i);
				JSONObject objectId = feedObj.getJSONObject("id");

				DealDetails item = new DealDetails();
				item.setDealName(feedObj.getString("deal_name"));
				item.setDescription(feedObj.getString("description"));
				item.setImageurl(feedObj.getString("image_url"));
				item.setLocality(feedObj.getString("shop_location"));
				item.setDealType(feedObj.getString("deal_type"));
				item.setDealID(objectId.getString("$oid"));
				item.setShopName(feedObj.getString("shop_name"));
				
				// isNull is true both for a missing key and for JSON null, so either case leaves
				// the fine print unset.
				if(!feedObj.isNull("fine_print"))		
					item.setFinePrint(feedObj.getString("fine_print"));
				
				item.setShopId(feedObj.getLong("shop_id"));
				item.setStartTime(feedObj.getLong("starts_at_date"));
				item.setEndTime(feedObj.getLong("ends_at_date"));
				item.setStatus(feedObj.getString("status"));
				item.setTimeToStart(feedObj.getString("available_in"));			
				// Appends to the list from onCreateView; the adapter only sees the new rows after
				// notifyDataSetChanged below.
				dealDetails.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Hidden even when parsing stopped early on a bad element.
		circularIndeterminate.setVisibility(View.GONE);

		if(dealDetails.size() == 0){
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
		else{
			// The overlay appears on the first load that yields deals, never on an empty one.
			if (!sharedpreferences.contains("Tutorial")) {
				showOverlay();
			}
			listAdapter.notifyDataSetChanged();
		}	

		// Set again after every parse; the position indexes dealDetails directly, matching the
		// adapter's rows.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The list is hidden before the host takes over; onResume makes it visible again
				// on the next load.
				list.setVisibility(View.GONE);
				shopId = dealDetails.get(position).getShopId();
				mCallback.galvedexSelected(position,dealDetails.get(position), shopId);
			}
		});
	}

}
