/*
 * Shows a list of pub deals fetched as a JSON array, with a floating button that filters by live
 * status and by a 5-unit radius around the current location. onResume starts the first load, and
 * swipe-to-refresh and the filter dialog's OK button start later ones. All loads go through
 * getRequestUrl and then volleyRequest. volleyRequest either parses a fresh Volley cache entry
 * directly or sends a network request, and both paths end in parseJsonFeed, which fills the shared
 * dealDetails list behind listAdapter and switches between list and empty views. The two filter
 * flags are static, so every instance shares them and they last for the life of the process.
 */
package me.galvedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.RelativeLayout;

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

public class PubsFragment extends Fragment {

	String query;
	String category;
	String status;
	ListView list;
	DealAdapter adapter;
	private ArrayList<DealDetails> dealDetails;
	private ShopDetails shopDetails;
	DealsAdapter listAdapter;
	ButtonFloat filter;
	View empty;
	ArrayList<String> shopImages;
	SwipeRefreshLayout mSwipeRefreshLayout;
	ProgressBarCircularIndeterminate circularIndeterminate;
	Parcelable state;
	int index, top;
	long shopId;
	OnGalvedexSelectedListener mCallback;
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;

	private static final String TAG = HomeActivity.class.getSimpleName();
	private String URL_SHOP = "https://shops.example/shops.json";
	private String URL_EAT = "https://api.deals.example/deals.json?shop_type=pub";
	private String URL_RETAIL = "https://api.deals.example/deals.json?category_name=shop";
	private String URL_HEALTH = "https://api.deals.example/deals.json?category_name=health";
	public static final String TUTORIAL_PREFERENCES = "DealsTutPrefs";

	/**
	 * Static, so a filter chosen in one instance still applies after the fragment is recreated;
	 * setUpFilter and getRequestUrl both read these flags.
	 */
	private static boolean isNearMeChecked = false;
	private static boolean isLiveChecked = false;

	String url = null;

	public interface OnGalvedexSelectedListener {
		public void galvedexSelected(int position, DealDetails dealDetails,
				long shopId);

	}

	public interface OnSearchSubmittedListener {
		public void searchSubmitted(String query, String category);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnGalvedexSelectedListener; any other activity fails here
		// with a ClassCastException.
		try {
			mCallback = (OnGalvedexSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGalvedexSelectedListener, OnSearchSubmittedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.dealslist, null);

		mSwipeRefreshLayout = (SwipeRefreshLayout) result
				.findViewById(R.id.swipe_refresh_layout);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			// Drops the cache entry for the current filtered URL first, so volleyRequest cannot
			// serve the stale copy and always goes to the network.
			@Override
			public void onRefresh() {
				
				// parseJsonFeed appends rather than replaces, so the list must be emptied before
				// any reload or deals would appear twice.
				dealDetails.clear();
				listAdapter.notifyDataSetChanged();
				AppController.getInstance().getRequestQueue().getCache()
						.remove(getRequestUrl(URL_EAT));
				volleyRequest(getRequestUrl(URL_EAT));
			}
		});

		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
		empty = result.findViewById(R.id.emptyview);
		empty.setVisibility(View.GONE);
		filter = (ButtonFloat) result.findViewById(R.id.buttonFilter);
		setUpFilter();
		circularIndeterminate = (ProgressBarCircularIndeterminate) result
				.findViewById(R.id.progressBarCircularIndetermininate);

		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(
				"About");

		list = (ListView) result.findViewById(R.id.dealslist);
		dealDetails = new ArrayList<DealDetails>();
		// The adapter is only attached to the ListView in onResume, not here.
		listAdapter = new DealsAdapter(getActivity(), dealDetails);

		return result;
	}

	/**
	 * Chooses the "applied" icon when either filter flag is set, so the button shows whether
	 * results are narrowed.
	 */
	private void setUpFilter() {
		if (isNearMeChecked || isLiveChecked)
			filter.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_filter_applied));
		else
			filter.setDrawableIcon(getResources().getDrawable(
					R.drawable.ic_action_filter));
		filter.setBackgroundColor(Color.parseColor("#e33627"));
		filter.setRippleSpeed(12f);
	}

	private void showOverlay() {
		// The flag is committed before the dialog appears; parseJsonFeed checks only for the key's
		// presence, so the overlay shows once per preferences store.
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
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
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
		// Assigned here rather than in onCreateView, so parseJsonFeed, which reads it, only works
		// for loads started on or after onResume.
		sharedpreferences = getActivity().getSharedPreferences(
				TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);

		category = getArguments().getString("category");
		url = URL_EAT;
		filter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		HomeActivity.GalvedexBasket = false;
		// Loads only when the list is empty, so returning to a fragment that already holds deals
		// keeps them without refetching.
		if (list.getCount() == 0) {
			if (getArguments().getString("status") != null)
				status = getArguments().getString("status");

			if (list != null) {
				// Saves the scroll position before setAdapter resets it, then restores it right
				// after.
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

	protected void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.filterdialog, null);

		// Pre-checks the boxes from the static flags; the flags change only when OK is pressed, so
		// Cancel leaves the filter untouched.
		final CheckBox live = (CheckBox) view.findViewById(R.id.checkBox1);
		final CheckBox nearMe = (CheckBox) view.findViewById(R.id.checkBox2);

		if (isLiveChecked)
			live.setChecked(true);

		if (isNearMeChecked)
			nearMe.setChecked(true);

		builder.setView(view);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				isNearMeChecked = nearMe.isChecked();
				isLiveChecked = live.isChecked();
				setUpFilter();
				dealDetails.clear();
				listAdapter.notifyDataSetChanged();
				circularIndeterminate.setVisibility(View.VISIBLE);

				list.setVisibility(View.VISIBLE);
				empty.setVisibility(View.GONE);
				mSwipeRefreshLayout.setVisibility(View.VISIBLE);

				volleyRequest(getRequestUrl(URL_EAT));
			}
		}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		builder.create();
		builder.show();
	}

	/**
	 * Appends with "&" because the base URLs already carry a query string. With both flags on and
	 * a location of 51.5, -0.12, this returns the base followed by
	 * "&status=live&radius=5&location=51.5,-0.12". If no location is available, the near-me part
	 * is skipped with no notice.
	 */
	protected String getRequestUrl(String url) {
		if (isLiveChecked)
			url = url + "&status=live";
		if (isNearMeChecked) {
			Location location = HomeActivity.getCurrentLocation();
			if (location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				url = url + "&radius=5&location=" + latitude + "," + longitude;
			}
		}
		return url;

	}

	private void volleyRequest(String url) {

		Calendar rightNow = Calendar.getInstance();

		// The cache key is the full filtered URL, so each filter combination is cached and expired
		// separately. An entry whose server date is 15 or more minutes old, by
		// DateTimeUtils.minutesSinceServerCall, is evicted so that the lookup below misses and a
		// network request is made.
		if (AppController.getInstance().getRequestQueue().getCache().get(url) != null) {
			long serverDate = AppController.getInstance().getRequestQueue()
					.getCache().get(url).serverDate;
			long mins = DateTimeUtils.minutesSinceServerCall(
					rightNow.getTimeInMillis(), serverDate);

			if (mins >= 15)
				AppController.getInstance().getRequestQueue().getCache()
						.remove(url);
		}

		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		Cache.Entry entry = cache.get(url);
		// A cache hit is parsed synchronously on this thread and no request is sent. A decoding or
		// JSON failure only prints a stack trace and never reaches parseJsonFeed, so the spinner
		// stays visible.
		if (entry != null) {
			// Decode the cached data into a string
			try {
				String data = new String(entry.data, "UTF-8");
				// Parse the data.
				try {
					parseJsonFeed(new JSONArray(data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				// Log exception
				e.printStackTrace();
			}
		} else {

			JsonArrayRequest jsonReq = new JsonArrayRequest(url,
					new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray response) {
							if (response != null)
								parseJsonFeed(response);

						}
					}, new Response.ErrorListener() {

						// On failure, stops any refresh animation and swaps the list area and
						// spinner for the empty view; onResume and the filter dialog make these
						// views visible again before the next load.
						@Override
						public void onErrorResponse(VolleyError error) {
							if (mSwipeRefreshLayout.isRefreshing()) {
								mSwipeRefreshLayout.setRefreshing(false);
							}
							mSwipeRefreshLayout.setVisibility(View.GONE);
							circularIndeterminate.setVisibility(View.GONE);
							empty.setVisibility(View.VISIBLE);
						}
					});

			// Volley's DefaultRetryPolicy here allows 2 retries with backoff 2, so each timeout
			// grows by twice itself: 3000 ms, then 9000 ms, then 27000 ms, for up to three
			// attempts.
			int socketTimeout = 3000;// 3 seconds
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					2, 2f);

			jsonReq.setRetryPolicy(policy);
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(jsonReq);
		}
	}

	/**
	 * Each element must hold the required keys, including a nested "id" object with "$oid". A
	 * missing key throws, ending the loop while keeping items already added; only "fine_print" may
	 * be null or absent.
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
				if (!feedObj.isNull("fine_print"))
					item.setFinePrint(feedObj.getString("fine_print"));

				item.setShopId(feedObj.getLong("shop_id"));
				item.setStartTime(feedObj.getLong("starts_at_date"));
				item.setEndTime(feedObj.getLong("ends_at_date"));
				item.setStatus(feedObj.getString("status"));
				item.setTimeToStart(feedObj.getString("available_in"));
				dealDetails.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs whether or not parsing failed, so a partial list is still shown, and an array that
		// yields no items shows the empty view.
		circularIndeterminate.setVisibility(View.GONE);

		if (dealDetails.size() == 0) {
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			mSwipeRefreshLayout.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			// The tutorial overlay is shown only after a load that produced at least one deal.
			if (!sharedpreferences.contains("Tutorial")) {
				showOverlay();
			}

			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}

			listAdapter.notifyDataSetChanged();
		} 

		// Re-registered after each parse. A tap hides the list and passes the tapped deal and its
		// shop id to the host activity through mCallback.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				list.setVisibility(View.GONE);
				shopId = dealDetails.get(position).getShopId();
				mCallback.galvedexSelected(position, dealDetails.get(position),
						shopId);

			}
		});

	}
}
