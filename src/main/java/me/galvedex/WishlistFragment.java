/*
 * Loads the user's wishlist of deals from the server, lists them, and hands a tapped deal to the
 * host activity. onAttach requires the activity to implement OnGalvedexSelectedListener.
 * onCreateView creates the dealDetails list and the WishlistAdapter that reads it. onResume builds
 * the request URL from the user ID and, while the list is empty, attaches the adapter and fires a
 * token-authenticated JSON array request. parseJsonFeed turns each array element into a
 * DealDetails and appends it to the same list the adapter shows. It then hides the spinner and
 * installs the item click handler.
 */
package me.galvedex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.galvedex.adapter.WishlistAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistFragment extends Fragment {

    private static final String TAG = HomeActivity.class.getSimpleName();
    private String URL_SHOP = "https://shop-listings.example/shops.json";
    private String URL_EAT = "https://api.shopdeals.example/wishlists.json?";
    private String URL_RETAIL = "https://api.shopdeals.example/deals.json?category_name=shop";
    private String URL_HEALTH = "https://api.shopdeals.example/deals.json?category_name=health";
    String url = null;
    String query;
    String category;
    public static final String TUTORIAL_PREFERENCES = "DealsTutPrefs";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    ArrayList<String> shopImages;
    private ArrayList<DealDetails> dealDetails;
    private ShopDetails shopDetails;
    WishlistAdapter listAdapter;
    ListView list;
    DealAdapter adapter;
    View empty;
    Parcelable state;
    ProgressBarCircularIndeterminate circularIndeterminate;

    String status;

    OnGalvedexSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnGalvedexSelectedListener {
        /**
         * Receives the tapped row position, its deal, and that deal's shop ID.
         */
        public void galvedexSelected(int position, DealDetails dealDetail, long shopId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is done at attach time, so a host activity that lacks the interface fails
            // at once with a message naming it, rather than later when a row is tapped.
            mCallback = (OnGalvedexSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGalvedexSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so layout attributes on its root that need a
        // parent's LayoutParams are not applied.
        View root = inflater.inflate(R.layout.my_wishlist, null);
        empty = root.findViewById(R.id.emptyview);
        // The empty view stays hidden until a load finishes or fails, so it does not flash while
        // the spinner is showing.
        empty.setVisibility(View.GONE);
        circularIndeterminate = (ProgressBarCircularIndeterminate) root.findViewById(R.id.progressBarCircularIndetermininate);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle("About");
        list = (ListView) root.findViewById(R.id.dealslist);

        // The adapter holds this same list, so items that parseJsonFeed appends appear after
        // notifyDataSetChanged.
        dealDetails = new ArrayList<DealDetails>();
        listAdapter = new WishlistAdapter(getActivity(), dealDetails);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu for this fragment.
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
        ((ActionBarActivity)getActivity()).setTitle("My Wishlist");
        HomeActivity.GalvedexBasket = false;
        // The base URL already ends in "?", so for user ID 42 the result is
        // "...wishlists.json?uid=42&provider=Facebook".
        url = URL_EAT + "uid=" + HomeActivity.getUSER_ID() + "&provider=Facebook";
        // A ListView with no adapter reports zero items, so the first resume always fetches. Later
        // resumes with loaded items skip the request and do not add duplicates.
        if (list.getCount() == 0) {
            if (list != null) {
                state = list.onSaveInstanceState();
            }
            list.setAdapter(listAdapter);
            // The saved scroll position is reapplied after the adapter is attached.
            list.onRestoreInstanceState(state);
            volleyRequest(url);
        }
    }

    private void volleyRequest(String url) {
        // Creating volley request obj
        JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                // A null response is ignored, and the spinner then stays visible.
                if (response != null) {
                    parseJsonFeed(response);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner is hidden and the empty view is shown in place of the
                // list.
                circularIndeterminate.setVisibility(View.GONE);
                list.setEmptyView(empty);
            }
        }) {

            // For Token Authentication
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The Accept value names the API response format the server is asked for, and the
                // token from HomeActivity authenticates the user.
                params.put("Accept", "application/example.shopdeals.v2");
                params.put("Authorization", "Token token=" + HomeActivity.getTOKEN());
                return params;
            }
        };
        int socketTimeout = 3000; // 3 seconds
        // DefaultRetryPolicy makes up to three attempts. Each retry grows the timeout by itself
        // times the multiplier, so the attempts wait 3000, 9000 and then 27000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);

        jsonReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);

    }

    private void parseJsonFeed(JSONArray response) {
        // One try wraps the whole loop. A JSONException in any element stops parsing, while items
        // added before it are kept: if the third element lacks "status", the first two are still
        // shown.
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject feedObj = (JSONObject) response.get(i);
                // The deal ID is nested as an object whose "$oid" field holds the string.
                JSONObject objectId = feedObj.getJSONObject("id");

                DealDetails item = new DealDetails();

                item.setDealName(feedObj.getString("deal_name"));
                item.setDescription(feedObj.getString("description"));
                item.setImageurl(feedObj.getString("image_url"));
                item.setLocality(feedObj.getString("shop_location"));
                item.setDealType(feedObj.getString("deal_type"));
                item.setDealID(objectId.getString("$oid"));
                item.setShopName(feedObj.getString("shop_name"));

                // fine_print is the only optional field. Every other key must be present or
                // parsing stops.
                if (!feedObj.isNull("fine_print"))
                    item.setFinePrint(feedObj.getString("fine_print"));

                item.setShopId(feedObj.getLong("shop_id"));
                item.setStartTime(feedObj.getLong("starts_at_date"));
                item.setEndTime(feedObj.getLong("ends_at_date"));
                item.setStatus(feedObj.getString("status"));
                item.setTimeToStart(feedObj.getString("available_in"));

                // adding deals to deals array
                dealDetails.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The spinner is hidden whether or not parsing succeeded.
        circularIndeterminate.setVisibility(View.GONE);
        // With no deals the list is hidden and the empty view takes its place.
        if (dealDetails.size() == 0) {
            list.setVisibility(View.GONE);
            list.setEmptyView(empty);
        } else {
            listAdapter.notifyDataSetChanged();
            list.setEmptyView(empty);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is hidden before control passes to the host activity.
                list.setVisibility(View.GONE);
                shopId = dealDetails.get(position).getShopId();
                // Pass the selected deal to the host activity
                mCallback.galvedexSelected(position, dealDetails.get(position), shopId);
            }
        });
    }
    /**
     * Holds the shop ID of the most recently tapped deal.
     */
    long shopId;
    int index, top;
}
