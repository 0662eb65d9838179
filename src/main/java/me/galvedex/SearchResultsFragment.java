/*
 * Shows deal search results for the query and category passed in the fragment arguments, under a
 * toolbar whose up button goes back. While the list is empty, onResume picks a base URL by
 * category, URL-encodes the query and calls volleyRequest with query and view-count sort
 * parameters. volleyRequest answers from an unexpired Volley cache entry or queues a network
 * request; both paths feed parseJsonFeed, which appends deals to the list the DealsAdapter holds.
 * onPause records the scroll position that onResume restores, and taps are forwarded to the host
 * activity through OnGalvedexSelectedListener.
 */
package me.galvedex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import me.galvedex.adapter.DealsAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends Fragment {

	

	// The container Activity must implement this interface so the frag can
	// deliver messages
	OnGalvedexSelectedListener mCallback;


	
	

	// Log tag
	private static final String TAG = HomeActivity.class.getSimpleName();

	// Data Keys
	String url = null;
	private String URL_SHOP = "https://shop-host.example/shops.json";
	private String URL_EAT = "https://api.deals.example/deals.json?category_name=eat";
	private String URL_RETAIL ="https://api.deals.example/deals.json?category_name=shop";
	private String URL_HEALTH="https://api.deals.example/deals.json?category_name=health";

	// Volley Instantiation
	private ArrayList<DealDetails> dealDetails;
	DealsAdapter listAdapter;

	// Controls
	ListView list;

	// Variables
	ArrayList<String> shopImages;
	private ShopDetails shopDetails;
	long shopId;
	DealAdapter adapter;
	

	String query;
	String status;
	Toolbar toolbar;
	String category;
	int index;
	int top;
	
	ProgressBarCircularIndeterminate circularIndeterminate;
	View empty;
	/**
	 * This interface is nested in this fragment, so the host must implement this one, not the
	 * same-named interface in RestaurantsFragment.
	 */
	public interface OnGalvedexSelectedListener {
		public void galvedexSelected(int position, DealDetails myDeal, long shopId);
	}

	public interface OnSearchSubmittedListener {
		public void searchSubmitted(String query, String category);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time, so every later galvedexSelected call reaches a host
			// of the right type.
			mCallback = (OnGalvedexSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGalvedexSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.search_fragment,
				null);
		

		((ActionBarActivity) getActivity()).getSupportActionBar().hide();

		// Toolbar
		toolbar = (Toolbar) root.findViewById(R.id.toolbar);
		// The layout must contain the toolbar, since its title view is looked up before the null
		// check. The activity's own bar is hidden and the toolbar becomes the support action bar,
		// showing the title through toolbar_title instead of the default title.
		TextView toolbarTitle = (TextView) toolbar
				.findViewById(R.id.toolbar_title);
		toolbarTitle.setText("Search Results");
		if (toolbar != null) {
			((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
			((ActionBarActivity) getActivity()).getSupportActionBar()
					.setDisplayShowTitleEnabled(false);
			((ActionBarActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
		}
		
		// Empty view
		empty = root.findViewById(R.id.emptyview);
		empty.setVisibility(View.GONE);

		circularIndeterminate = (ProgressBarCircularIndeterminate) root
				.findViewById(R.id.progressBarCircularIndetermininate);

		list = (ListView) root.findViewById(R.id.dealslist);

		dealDetails = new ArrayList<DealDetails>();
		listAdapter = new DealsAdapter(getActivity(), dealDetails);

		return root;
	}
	
	/**
	 * Up (android.R.id.home) acts as a back press. The method returns true for every item, so any
	 * selection is marked handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // With retain-instance, this fragment object survives activity recreation, so fields such
		 // as index and top persist. onCreateView still runs again and builds a new list, data
		 // list and adapter.
		 setRetainInstance(true);
		setHasOptionsMenu(true);

	}

	@Override
	public void onPause() {
		super.onPause();


		// index is the first visible row and top is its pixel offset from the list's top edge, or
		// 0 when no row is laid out.
		index = list.getFirstVisiblePosition();
	    View v = list.getChildAt(0);
	    top = (v == null) ? 0 : v.getTop();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * Reads the custom view of the platform action bar, which must contain a tVAbTitle TextView.
	 */
	private void setActionbarTitle(String title) {
		View v = getActivity().getActionBar().getCustomView();
		TextView titleTxtView = (TextView) v.findViewById(R.id.tVAbTitle);
		titleTxtView.setText(title);
	}

	@Override
	public void onResume() {
		super.onResume();

		 // The saved position is applied on every resume; on the first resume index and top are
		 // both 0.
		 list.setSelectionFromTop(index, top); 
		if (list.getCount() == 0) {
			if (getArguments().getString("status") != null) {
				this.status = getArguments().getString("status");
			}
			category = getArguments().getString("category");

			query = getArguments().getString("query");
			try {
				// URLEncoder uses form encoding, so "pizza hut" becomes "pizza+hut".
				query = URLEncoder.encode(query, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// category must be non-null. "shop" maps to URL_RETAIL, "health" to URL_HEALTH and any
			// other value to URL_EAT. For example, "shop" with query "tea" requests URL_RETAIL +
			// "&query=tea&sort=view_count".
			if (category.equals("shop"))
				url = URL_RETAIL;
			else if (category.equals("health"))
				url = URL_HEALTH;
			else
				url = URL_EAT;

			list.setAdapter(listAdapter);
			volleyRequest(url + "&query=" + query + "&sort=view_count");

		}
	}

	private void volleyRequest(String url) {

		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		Cache.Entry entry = cache.get(url);
		// Freshness here is Volley's own isExpired, which is based on the entry's stored expiry
		// time, not a fixed age.
		if (entry != null && !entry.isExpired()) {
			// fetch the data from cache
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
			// making fresh volley request and getting json

			JsonArrayRequest jsonReq = new JsonArrayRequest(url,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							if (response != null)
								parseJsonFeed(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							// On failure, the progress bar is hidden and the empty view shown,
							// while the list keeps its visibility.
							circularIndeterminate.setVisibility(View.GONE);
							empty.setVisibility(View.VISIBLE);
						}
					});
			int socketTimeout = 3000;
			// Up to 3 attempts, starting with a 3000 ms timeout that Volley's backoff raises to
			// 9000 and then 27000 ms.
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2);
			jsonReq.setRetryPolicy(policy);
			// Adding request to volley request queue
			AppController.getInstance().addToRequestQueue(jsonReq);
		}
	}

	/**
	 * Parsing json reponse and passing the data to feed view list adapter
	 * */
	private void parseJsonFeed(JSONArray response) {
		// A missing or mistyped field ends the loop through JSONException; deals parsed before it
		// are kept.
		try {

			for (int i = 0; i < response.length(); i++) {
				JSONObject feedObj = (JSONObject) response.get(i);
				JSONObject objectId = feedObj.getJSONObject("id");
				DealDetails item = new DealDetails();
				item.setDealName(feedObj.getString("deal_name"));
				item.setDescription(feedObj.getString("description"));
				item.setImageurl(feedObj.getString("image_url"));
				item.setLocality(feedObj.getString("shop_location"));
				item.setDealID(objectId.getString("$oid"));
				item.setDealType(feedObj.getString("deal_type"));
				item.setShopName(feedObj.getString("shop_name"));
				if (!feedObj.isNull("fine_print"))
					item.setFinePrint(feedObj.getString("fine_print"));
				item.setShopId(feedObj.getLong("shop_id"));

				item.setStartTime(feedObj.getLong("starts_at_date"));
				item.setEndTime(feedObj.getLong("ends_at_date"));
				item.setStatus(feedObj.getString("status"));
				item.setTimeToStart(feedObj.getString("available_in"));
				// adding deal details to deals array
				dealDetails.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// notify data changes to list adapter

		circularIndeterminate.setVisibility(View.GONE);

		// The list is hidden only when no deals have been gathered at all; otherwise the adapter
		// is notified of the appended rows.
		if (dealDetails.size() == 0) {
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			listAdapter.notifyDataSetChanged();
		}


		// The position indexes dealDetails because the adapter shows that same list. Unlike the
		// restaurant list, this list stays visible when a row is chosen.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				shopId = dealDetails.get(position).getShopId();

				mCallback.galvedexSelected(position, dealDetails.get(position),
						shopId);

			}
		});
	}

}
