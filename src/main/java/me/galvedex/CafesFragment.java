/*
 * Shows a pull-to-refresh list of cafe deals, loaded as a JSON array from URL_EAT, with optional
 * "live" and "near me" filters added to the query string. onCreateView builds the views and an
 * empty dealDetails list bound to a DealsAdapter, and onResume then attaches the adapter and
 * starts the first load, so onResume relies on onCreateView having run. Every load, whether it
 * comes from resume, a refresh or the filter dialog, goes through volleyRequest. It replays a
 * Volley cache entry younger than 15 minutes or queues a network request, and both paths end in
 * parseJsonFeed. Tapping a row passes the deal to the host activity.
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

public class CafesFragment extends Fragment {


    /**
     * The host activity implements this; onAttach casts to it, and each row tap calls it with the
     * row position, that row's deal and its shop id.
     */
    public interface OnGalvedexSelectedListener {

        public void galvedexSelected(int pos, DealDetails dealDetails, long shopId);
    }

    public interface OnSearchSubmittedListener {

        public void searchSubmitted(String query, String category);
    }

    /**
     * Name of the private preferences file that onResume opens.
     */
    public static final String TUTORIAL_PREFERENCES = "DealsTutPrefs";
    SharedPreferences.Editor editor;
    SharedPreferences sharedpreferences;

    OnGalvedexSelectedListener mCallback;

    SwipeRefreshLayout mSwipeRefreshLayout;

    ListView list;

    private ArrayList<DealDetails> dealDetails;

    // url to fetch list of deals
    String url = null;

    private String URL_SHOP = "https://shops.example/shops.json";
    private String URL_EAT = "https://api.deals.example/deals.json?shop_type=cafe";
    private String URL_RETAIL = "https://api.deals.example/deals.json?category_name=shop";
    private String URL_HEALTH = "https://api.deals.example/deals.json?category_name=health";

    private ShopDetails shopDetails;

    DealsAdapter listAdapter;

    ProgressBarCircularIndeterminate circularIndeterminate;

    private static final String TAG = HomeActivity.class
            .getSimpleName();

    int index, top;

    DealAdapter adapter;

    Parcelable state;
    /**
     * Shop id of the most recently tapped deal, set just before the host callback runs.
     */
    long shopId;

    View empty;

    String category;
    String status;

    /**
     * Static, so the filter choice is shared by every instance of this fragment and lasts for the
     * life of the process.
     */
    private static boolean isNearMeChecked = false;

    private static boolean isLiveChecked = false;

    ArrayList<String> shopImages;

    ButtonFloat filter;

    String query;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Only OnGalvedexSelectedListener is required by this cast; a host without it fails at
            // attach time rather than on the first item click.
            mCallback = (OnGalvedexSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGalvedexSelectedListener, OnSearchSubmittedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root.
        View root = inflater.inflate(R.layout.dealslist, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The list is cleared first because parseJsonFeed appends. The cache entry for the
                // current filtered URL is removed so that volleyRequest goes to the network
                // instead of replaying a stored response.
                dealDetails.clear();
                listAdapter.notifyDataSetChanged();
                AppController.getInstance().getRequestQueue().getCache().remove(getRequestUrl(URL_EAT));
                volleyRequest(getRequestUrl(URL_EAT));
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        empty = root.findViewById(R.id.emptyview);
        empty.setVisibility(View.GONE);

        filter = (ButtonFloat) root.findViewById(R.id.buttonFilter);
        setUpFilter();

        circularIndeterminate = (ProgressBarCircularIndeterminate)
                root.findViewById(R.id.progressBarCircularIndetermininate);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle("About");

        list = (ListView) root.findViewById(R.id.dealslist);
        dealDetails = new ArrayList<DealDetails>();
        listAdapter = new DealsAdapter(getActivity(), dealDetails);

        return root;
    }

    /**
     * The icon shows whether at least one filter is on; this runs at view creation and again after
     * the dialog's OK.
     */
    private void setUpFilter() {
        if (!(isNearMeChecked || isLiveChecked)) {
            filter.setDrawableIcon(getResources().getDrawable(R.drawable.ic_action_filter));
        } else {
            filter.setDrawableIcon(getResources().getDrawable(R.drawable.ic_filter_applied));
        }

        filter.setBackgroundColor(Color.parseColor("#e33627"));
        filter.setRippleSpeed(12);
    }

    /**
     * Each active filter adds a parameter after the existing "?shop_type=cafe". With both filters
     * on and a fix at 12.9, 77.6, the result is URL_EAT +
     * "&status=live&radius=5&location=12.9,77.6". If no location is available, the near-me filter
     * is left out of the URL without any notice.
     */
    protected String getRequestUrl(String url) {
        String requestUrl = url;
        if (isLiveChecked) {
            requestUrl = url + "&status=live";
        }

        if (isNearMeChecked) {

            Location location = HomeActivity.getCurrentLocation();
            if (location != null) {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                requestUrl = requestUrl + "&radius=5&location=" + latitude + ","
                        + longitude;
            }
        }

        return requestUrl;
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

        // The fragment must be created with arguments; a null getArguments() would throw here.
        category = getArguments().getString("category");

        url = URL_EAT;

        filter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        HomeActivity.GalvedexBasket = false;

        // The count is 0 only before the adapter is set or after a load that produced no deals.
        // Returning from a detail screen with items still listed therefore keeps them and does not
        // fetch again.
        if (list.getCount() == 0) {
            if (getArguments().getString("status") != null) {
                status = getArguments().getString("status");
            }

            if (list != null) {
                // The scroll state is saved before setAdapter and restored after it, so that the
                // list's position survives the adapter being attached.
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

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.filterdialog, null);

        final CheckBox live = (CheckBox) root.findViewById(R.id.checkBox1);
        final CheckBox nearMe = (CheckBox) root.findViewById(R.id.checkBox2);

        // The checkboxes start from the current static flags, so the dialog shows the filters
        // already in use.
        if (isLiveChecked) {
            live.setChecked(true);
        }

        if (isNearMeChecked) {
            nearMe.setChecked(true);
        }

        builder.setView(root);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only OK writes the flags back; Cancel leaves both flags and the list as they
                // were.
                isNearMeChecked = nearMe.isChecked();
                isLiveChecked = live.isChecked();

                setUpFilter();

                // This clears the list because parseJsonFeed appends, then shows the spinner and
                // list views again in case an earlier empty or failed load hid them.
                dealDetails.clear();
                listAdapter.notifyDataSetChanged();
                circularIndeterminate.setVisibility(View.VISIBLE);
                list.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                // The cache is keyed by the full URL, so a new filter combination misses older
                // entries. Picking a combination used less than 15 minutes ago can replay its
                // cached response.
                volleyRequest(getRequestUrl(URL_EAT));
            }

        }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.create();
        builder.show();
    }

    private void volleyRequest(String url) {
		final Calendar calendar = Calendar.getInstance();
		// Drop a cached response that is 15 minutes old or more
		if(AppController.getInstance().getRequestQueue().getCache().get(url)!=null) {
		// Age is the number of minutes DateTimeUtils reports between now and the entry's
		// serverDate. At 20 minutes the entry is removed and a network call follows below; at 10
		// minutes the cached data is parsed.
		long lastServerDate = AppController.getInstance().getRequestQueue().getCache().get(url).serverDate;
		long minutesBetween = DateTimeUtils.minutesSinceServerCall(calendar.getTimeInMillis(), lastServerDate);
			if (minutesBetween >= 15) {
				AppController.getInstance().getRequestQueue().getCache().remove(url);
			}
		}

        // The cache is read again after the possible removal, so an expired entry shows up here as
        // null.
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);
        if (entry != null) {
            try {
                // The cached bytes are decoded as UTF-8 and parsed synchronously. A JSON or
                // encoding failure is only logged, so parseJsonFeed does not run.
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
            // Cached response doesn't exists. Make network call here
            JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {
                    // A null body is ignored without changing any view.
                    if (response != null) {
                        parseJsonFeed(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
					// Any stop of the refresh spinner happens before the list area is hidden and
					// the empty view is shown. The existing list contents stay in place.
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    circularIndeterminate.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
            });

            int socketTimeout = 3000;//3 seconds
            // The first attempt times out after 3000 ms, with up to 2 retries, and each retry's
            // timeout grows by 2 times the current one: 3000, then 9000, then 27000 ms.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2);
            jsonReq.setRetryPolicy(policy);
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Appends to dealDetails; callers clear it first when starting a new load. Every key but
     * fine_print is read with getString or getLong, so a missing key throws. The loop then stops,
     * and the items already added are shown.
     */
    private void parseJsonFeed(JSONArray response) {
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject feedObj = (JSONObject) response.get(i);
                // "id" is a nested object; its "$oid" string becomes the deal ID below.
                JSONObject objectId = feedObj.getJSONObject("id");

                DealDetails item = new DealDetails();

                item.setDealName(feedObj.getString("deal_name"));

                item.setDescription(feedObj.getString("description"));

                item.setImageurl(feedObj.getString("image_url"));

                item.setLocality(feedObj.getString("shop_location"));

                item.setDealType(feedObj.getString("deal_type"));

                item.setDealID(objectId.getString("$oid"));

                item.setShopName(feedObj.getString("shop_name"));

                // isNull is true for both an absent key and JSON null, so fine_print stays unset
                // in either case instead of throwing.
                if (!feedObj.isNull("fine_print")) {
                    item.setFinePrint(feedObj.getString("fine_print"));
                }

                item.setShopId(feedObj.getLong("shop_id"));

                item.setStartTime(feedObj.getLong("starts_at_date"));

                item.setEndTime((feedObj.getLong("ends_at_date")));

                item.setStatus(feedObj.getString("status"));

                item.setTimeToStart(feedObj.getString("available_in"));

                // add new deals to the list
                dealDetails.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The spinner is hidden whether or not parsing stopped early. An empty result swaps the
        // list for the empty view, while a non-empty one refreshes the adapter.
        circularIndeterminate.setVisibility(View.GONE);
        if (dealDetails.size() == 0) {
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
            mSwipeRefreshLayout.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
            listAdapter.notifyDataSetChanged();
        }

        // The listener is set again on each parse and replaces the previous one; it reads
        // dealDetails at tap time, so positions match the current contents.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list is hidden before the host is told, so it is not visible while the host
                // handles the selection.
                list.setVisibility(View.GONE);
                shopId = dealDetails.get(position).getShopId();
                mCallback.galvedexSelected(position, dealDetails.get(position),
                        shopId);
            }
        });
    }

}
