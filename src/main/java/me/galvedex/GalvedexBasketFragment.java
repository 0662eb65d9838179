/*
 * Lists the deals in the current user's basket and hands a tapped deal to the host activity.
 * onAttach checks that the host implements the listener. onCreateView installs a toolbar and a
 * BasketAdapter over an empty list. onResume, when the list is still empty, attaches the adapter
 * and fetches the basket as a JSON array through Volley. parseJsonFeed turns each object into a
 * DealDetails, stores the count in HomeActivity, shows either the rows or the empty view, and then
 * wires row clicks to the listener.
 */
package me.galvedex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;

import me.galvedex.adapter.BasketAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalvedexBasketFragment extends Fragment{
	
	/**
	 * Host activity, assigned in onAttach and used to report a tapped deal.
	 */
	OnBasketGalvedexSelectedListener mCallback;
	
	public GalvedexBasketFragment() {
	}
	
	ListView list;
	ProgressBarCircularIndeterminate circularIndeterminate;
	Parcelable state;
	long shopId;
	DealAdapter adapter;
	private ArrayList<DealDetails> dealDetails;
	BasketAdapter listAdapter;
	private ShopDetails shopDetails;
	View empty;
	
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        
	        // This makes sure that the container activity has implemented
	        // the callback interface. If not, it throws an exception
	        try {
	            // A host that does not implement the listener fails right here, with a message
	            // naming the activity.
	            mCallback = (OnBasketGalvedexSelectedListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnBasketGalvedexSelectedListener");
	        }
	    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.briibebasket, null);

        ((ActionBarActivity)getActivity()).getSupportActionBar().hide();
        
        // The activity's action bar is hidden and the layout's toolbar takes its place, with its
        // built-in title off and Up enabled; the title text goes into toolbarTitle in onResume.
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        if(toolbar != null) {
    		((ActionBarActivity)getActivity()).setSupportActionBar(toolbar);
    		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	}
        empty = rootView.findViewById(R.id.emptyview);
		// Stays hidden until a load ends with no deals or with an error.
		empty.setVisibility(View.GONE);
		circularIndeterminate=(ProgressBarCircularIndeterminate)rootView.findViewById(R.id.progressBarCircularIndetermininate);
		list = (ListView) rootView.findViewById(R.id.dealslist);
		
		dealDetails = new ArrayList<DealDetails>();
		// The adapter gets the same list object that parseJsonFeed fills, so new items appear
		// after notifyDataSetChanged.
		listAdapter = new BasketAdapter(getActivity(), dealDetails,empty);
		
		return rootView;
	}

	/**
	 * Up goes back; every item, handled or not, is reported as consumed by returning true.
	 */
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
		// setRetainInstance keeps this instance, and so its loaded deals, across activity
		// recreation; setHasOptionsMenu lets onOptionsItemSelected receive Up.
		HomeActivity.GalvedexBasket=true;
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	int index,top;
	@Override
	public void onPause() {
		super.onPause();
        // Records the first visible row and its top offset in pixels, or 0 when no row is laid
        // out.
        index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	String category, status, query, url = null;
	ArrayList<String>shopImages;
	Toolbar toolbar;
	TextView toolbarTitle;
	
	@Override
	public void onResume() {
		super.onResume();
		
		toolbarTitle.setText("Bribe Basket");
		// Fetching only when the list is empty keeps a retained, already loaded list from being
		// fetched and appended twice.
		if(list.getCount()==0){
			 url = "https://api.shopdeals.example/deals.json?basket="+HomeActivity.getUSER_ID()+"&sort=earliest";
			 
			 if(list != null){
				 // Scroll state is saved before setAdapter resets it and restored right after.
				 state = list.onSaveInstanceState();
			 }
			 list.setAdapter(listAdapter);
			 list.onRestoreInstanceState(state);
			 
			 volleyRequest(url);
		}
			
	}
	
	private void volleyRequest(String url){
		
		// Making volley's json request
		JsonArrayRequest jsonReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// A null response leaves the spinner showing and nothing parsed.
						if (response != null) {
							parseJsonFeed(response);
						}
					}

					

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the spinner is hidden and the empty view is shown.
						circularIndeterminate.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
					}
				}

		);
		
		 // Volley grows the timeout by itself times the multiplier on each retry, so after the
		 // first 3-second try the two retries wait 9 and 27 seconds.
		 int socketTimeout = 3000;//3 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2.0f);
		
		jsonReq.setRetryPolicy(policy);
		// Adding request to volley request queue
		AppController.getInstance().addToRequestQueue(jsonReq);
	}
	
	private void parseJsonFeed(JSONArray response) {
		try {
			// Parsing the json array response
			// loop through each json object
			for (int i = 0; i < response.length(); i++) {
				JSONObject feedObj = (JSONObject) response
						.get(i);
				JSONObject objectId=feedObj.getJSONObject("id");

				DealDetails item = new DealDetails();
				// fine_print alone is optional; when it is null or absent it is left unset.
				if (!feedObj.isNull("fine_print")) {
					item.setFinePrint((feedObj.getString("fine_print")));
				}
				item.setDealName(feedObj.getString("deal_name"));
				item.setDescription(feedObj.getString("description"));
				item.setImageurl(feedObj.getString("image_url"));
				item.setLocality(feedObj.getString("shop_location"));
				item.setDealID(objectId.getString("$oid"));
				item.setShopName(feedObj.getString("shop_name"));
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
		
		// The shared basket count follows the parsed list, so a partial parse lowers it too.
		HomeActivity.setBasketSize(dealDetails.size());
		
		// The response can arrive after the fragment is detached, when getActivity returns null.
		if(getActivity() != null){
			getActivity().invalidateOptionsMenu();
		}
		
		// notifying list adapter about data changes
		// so that it renders the list view with updated data
		circularIndeterminate.setVisibility(View.GONE);
		
		// With zero deals the list is hidden rather than refreshed.
		if(dealDetails.size()==0){
			list.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}else{
			listAdapter.notifyDataSetChanged();
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// position indexes dealDetails directly, which matches the adapter rows because
				// both use the same list.
				shopId=dealDetails.get(position).getShopId();
					
				mCallback.basketGalvedexSelected(position, dealDetails.get(position) ,shopId);
			}
		});
	}
	
	// Container Activity must implement this interface
	public interface OnBasketGalvedexSelectedListener {
		public void basketGalvedexSelected(int position,  DealDetails dealDetails,long shopId);
	}

	private static final String TAG = HomeActivity.class.getSimpleName();
	 
}
