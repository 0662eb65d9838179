/*
 * Shows a pull-to-refresh list of restaurant deals, fetched as a JSON array, with optional
 * live-only and near-me filters. onCreateView builds the views and an empty deal list bound to a
 * DealsAdapter. onResume attaches the adapter and starts the first load, but only while the list
 * is empty. Every load builds its URL with getRequestUrl and passes it to volleyRequest, which
 * answers from the Volley cache when a recent entry exists and otherwise queues a network request.
 * Both paths end in parseJsonFeed, which appends deals, switches between the list and the empty
 * view, and forwards taps to the host activity.
 */
package me.galvedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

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
import java.util.Calendar;

import me.galvedex.adapter.DealsAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;
import me.galvedex.utils.DateTimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantsFragment extends Fragment {

	/**
	 * Name of the preferences file that onResume opens in private mode.
	 */
	public static final String TUTORIAL_PREFERENCES = "DealsTutPrefs";
	SharedPreferences sharedpreferences;

	/**
	 * The host activity must implement this interface. onAttach casts the activity to it, and each
	 * tap on a row calls galvedexSelected with the row position, that row's deal and its shop id.
	 */
	public interface OnGalvedexSelectedListener {
		public void galvedexSelected(int position, DealDetails myDeal, long shopId);
	}

	public interface OnSearchSubmittedListener {
		public void searchSubmitted(String query, String category);
	}

	/**
	 * These flags are static, so the filter choices outlast this fragment instance for as long as
	 * the process lives. setUpFilter, showFilterDialog and getRequestUrl all read them.
	 */
	private static boolean isNearMeChecked = false;
	private static boolean isLiveChecked = false;
	// The container Activity must implement this interface so the frag can
	// deliver messages
	OnGalvedexSelectedListener mCallback;
	SharedPreferences.Editor editor;
	String url = null;
	// Log tag
	private static final String TAG = HomeActivity.class.getSimpleName();

	// Data Keys
	private String URL_SHOP = "https://shop-host.example/shops.json";
	private String URL_EAT = "https://api.deals.example/deals.json?shop_type=restaurant";
	private String URL_RETAIL ="https://api.deals.example/deals.json?category_name=shop";
	private String URL_HEALTH="https://api.deals.example/deals.json?category_name=health";
	
	// Volley Instantiation
	private ArrayList<DealDetails> dealDetails;
	DealsAdapter listAdapter;

	// Controls
	ButtonFloat filter;
	ListView list;
	Parcelable state;

	// Variables
	ArrayList<String> shopImages;
	private ShopDetails shopDetails;
	long shopId;
	DealAdapter adapter;
	SwipeRefreshLayout mSwipeRefreshLayout;
	View empty;
	String query;
	String status;
	String category;
	int index;
	int top;

	ProgressBarCircularIndeterminate circularIndeterminate;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time with a message naming the activity, so later
			// galvedexSelected calls never meet a wrong host type.
			mCallback = (OnGalvedexSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGalvedexSelectedListener, OnSearchSubmittedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(
				R.layout.dealslist, null);
		mSwipeRefreshLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						// Clear the list first because parseJsonFeed only appends. Then drop the
						// cache entry for the exact filtered URL, or volleyRequest would serve the
						// cached copy instead of fetching again.
						dealDetails.clear();
						listAdapter.notifyDataSetChanged();

						// Remove from cache to enable Fresh api request
						AppController.getInstance().getRequestQueue().getCache()
								.remove(getRequestUrl(URL_EAT));
						volleyRequest(getRequestUrl(URL_EAT));

					}
				});
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

		// Empty view
		empty = root.findViewById(R.id.emptyview);
		// The empty view stays hidden until a load fails or leaves the list with no deals.
		empty.setVisibility(View.GONE);

		filter = (ButtonFloat) root.findViewById(R.id.buttonFilter);

		// filter must already be assigned here, because setUpFilter sets its icon and colour.
		setUpFilter();
		

		circularIndeterminate = (ProgressBarCircularIndeterminate) root
				.findViewById(R.id.progressBarCircularIndetermininate);

		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(
				"About");

		list = (ListView) root.findViewById(R.id.dealslist);

		// The adapter holds this same list. All later updates change it in place and then notify
		// the adapter, so the field must not be pointed at a new list.
		dealDetails = new ArrayList<DealDetails>();
		listAdapter = new DealsAdapter(getActivity(), dealDetails);

		return root;
	}

	/**
	 * Shows the applied-filter icon when either flag is set and the plain filter icon otherwise.
	 * It is called on view creation and again after OK in the filter dialog.
	 */
	private void setUpFilter() {
		if(!isNearMeChecked&&!isLiveChecked)
		{
			filter.setDrawableIcon(getResources().getDrawable(R.drawable.ic_action_filter));
		}
		else
			filter.setDrawableIcon(getResources().getDrawable(R.drawable.ic_filter_applied));
		
		filter.setBackgroundColor(Color.parseColor("#e33627"));
		filter.setRippleSpeed(12);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onResume() {
		super.onResume();


		sharedpreferences = getActivity().getSharedPreferences(
				TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
		// getArguments() must be non-null here; the category argument is read on every resume.
		category = getArguments().getString("category");

		url = URL_EAT;

		filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();

			}
		});

		HomeActivity.GalvedexBasket = false;
		// The load runs only while the list has no rows. Before setAdapter the list has no
		// adapter, so the count is 0. Returning from a deal with rows still loaded skips the fetch
		// and avoids duplicate rows.
		if (list.getCount() == 0) {
			if (getArguments().getString("status") != null) {
				this.status = getArguments().getString("status");
			}
			if (list != null) {
				// The scroll state is saved before setAdapter and restored after it, so swapping
				// in the adapter keeps the list's position.
				state = list.onSaveInstanceState();
			}
			list.setAdapter(listAdapter);
			list.onRestoreInstanceState(state);
			// An earlier failed or empty load may have hidden these views.
			circularIndeterminate.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			volleyRequest(getRequestUrl(URL_EAT));

		}



	}

	/**
	 * The checkboxes open preset from the static flags. Only OK writes the choices back and
	 * reloads; Cancel changes nothing.
	 */
	protected void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.filterdialog, null);
		final CheckBox live = (CheckBox) root.findViewById(R.id.checkBox1);
		final CheckBox nearMe = (CheckBox) root.findViewById(R.id.checkBox2);

		if (isLiveChecked)
			live.setChecked(true);
		if (isNearMeChecked)
			nearMe.setChecked(true);

		builder.setView(root);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isNearMeChecked = nearMe.isChecked();
						isLiveChecked = live.isChecked();
						setUpFilter();

						// Reset the list and the views before reloading, because the new results
						// are appended and an earlier failure may have hidden the list.
						dealDetails.clear();
						listAdapter.notifyDataSetChanged();
						circularIndeterminate.setVisibility(View.VISIBLE);
						list.setVisibility(View.VISIBLE);
						empty.setVisibility(View.GONE);
						mSwipeRefreshLayout.setVisibility(View.VISIBLE);

						volleyRequest(getRequestUrl(URL_EAT));

					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
		// Create the AlertDialog object
		builder.create();

		builder.show();
	}

	/**
	 * Builds the filtered URL from the base URL, which already holds a query string, so parameters
	 * are joined with "&". With live on and a location of 12.9, 77.6, the result is base +
	 * "&status=live&radius=5&location=12.9,77.6". When near-me is on but no location is known,
	 * that filter is left out.
	 */
	protected String getRequestUrl(String url) {
		if (isLiveChecked) {
			url += "&status=live";
		}

		if (isNearMeChecked) {
			Location location = HomeActivity.getCurrentLocation();
			if (location != null) {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				url += "&radius=5&location=" + lat + "," + lng;
			}
		}
		return url;
	}

	private void volleyRequest(String url) {

		// Drop cached responses that are 15 minutes old or older
		Calendar cal = Calendar.getInstance();
		// A cached entry whose serverDate is 15 or more minutes old is removed, so the lookup
		// below misses and a network request follows. For example, an entry cached 20 minutes ago
		// gives 20 >= 15 and is dropped.
		if (AppController.getInstance().getRequestQueue().getCache().get(url) != null) {
			long serverDate = AppController.getInstance().getRequestQueue() .getCache()
					.get(url).serverDate;
			if (DateTimeUtils.minutesSinceServerCall(cal.getTimeInMillis(),serverDate) >= 15) {
				AppController.getInstance().getRequestQueue().getCache().remove(url);
			}
		}

		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		Cache.Entry entry = cache.get(url);
		// On a cache hit, parseJsonFeed runs at once on the calling thread, so the list is filled
		// before this method returns.
		if (entry != null) {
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
							// On failure, stop any refresh spinner, hide the refresh layout and
							// the progress bar, and show the empty view. onResume and the filter
							// dialog's OK make them visible again.
							if (mSwipeRefreshLayout.isRefreshing())
								mSwipeRefreshLayout.setRefreshing(false);
							mSwipeRefreshLayout.setVisibility(View.GONE);
							circularIndeterminate.setVisibility(View.GONE);
							empty.setVisibility(View.VISIBLE);
						}
					});
			// DefaultRetryPolicy(3000, 2, 2) allows up to 3 attempts. Volley grows the timeout by
			// timeout × 2 after each failure, so the attempts wait 3000, 9000 and 27000 ms.
			int socketTimeout = 3000;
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
		// A missing field or a wrong type throws JSONException, which ends the loop. Deals parsed
		// before it stay in the list; the rest of the response is dropped. fine_print is optional:
		// isNull is true both for JSON null and for a missing key.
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
				// The deal id is the string under "$oid" inside the nested "id" object.
				item.setDealID(objectId.getString("$oid"));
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
		if (mSwipeRefreshLayout.isRefreshing())
			mSwipeRefreshLayout.setRefreshing(false);

		circularIndeterminate.setVisibility(View.GONE);

		// This check counts the whole accumulated list, not just this response.
		if (dealDetails.size() == 0) {
			if (mSwipeRefreshLayout.isRefreshing())
				mSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			if (mSwipeRefreshLayout.isRefreshing())
				mSwipeRefreshLayout.setRefreshing(false);

			listAdapter.notifyDataSetChanged();
		}

		// The listener is set again after every parse. The position indexes dealDetails directly
		// because the adapter shows that same list. The list is hidden before the host is told
		// about the selection.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				list.setVisibility(View.GONE);
				shopId = dealDetails.get(position).getShopId();

				mCallback.galvedexSelected(position, dealDetails.get(position),
						shopId);

			}
		});
	}

}
