/*
 * Lists notifications fetched for the signed-in user as a JSON array. onCreateView creates an
 * empty list and an adapter bound to it. When the ListView is empty, onResume attaches that
 * adapter and starts the Volley request. parseJsonFeed appends one item per element to the shared
 * list, then either notifies the adapter or shows the empty view. onPause records the scroll
 * position.
 */
package me.galvedex;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;

import me.galvedex.adapter.NotificationsAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.Notifications;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

	ProgressBarCircularIndeterminate circularIndeterminate;
	Parcelable state;
	NotificationsAdapter listAdapter;
	/**
	 * The same list instance backs listAdapter, so items added here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Notifications> notificationsList;
	// Log tag
	private static final String TAG = HomeActivity.class.getSimpleName();
	String query, status, category;
	ListView list;
	String url = null;
	long shopId;
	View empty;

	/**
	 * First visible row and its pixel offset from the top, recorded in onPause; top is 0 when no
	 * row is laid out.
	 */
	int index, top;
	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.notifications_list, null);
		empty = root.findViewById(R.id.emptyview);
		// Kept hidden until a request fails or returns no items.
		empty.setVisibility(View.GONE);
		circularIndeterminate = (ProgressBarCircularIndeterminate) root
				.findViewById(R.id.progressBarCircularIndetermininate);
		list = (ListView) root.findViewById(R.id.notificationslist);
		notificationsList = new ArrayList<Notifications>();
		listAdapter = new NotificationsAdapter(getActivity(), notificationsList);

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		((ActionBarActivity) getActivity()).setTitle("Notifications");
		// With no adapter attached, the count is 0, so the first resume fetches. After items load,
		// later resumes skip the fetch, but an empty result makes every resume fetch again.
		if (list.getCount() == 0) {
			url = "https://api.deals.example/notifications.json?user=" + Uri.encode(HomeActivity.getUSER_EMAIL(), "@");

			if (list != null) {
				// The list state is captured before setAdapter and restored right after it, so
				// replacing the adapter keeps the scroll state.
				state = list.onSaveInstanceState();
			}
			list.setAdapter(listAdapter);
			list.onRestoreInstanceState(state);
			
			volleyRequest(url);

		}
	}


	private void volleyRequest(String url) {
		JsonArrayRequest jsonReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						if (response != null) {
							parseJsonFeed(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						circularIndeterminate.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
					}
				});

		// Set Timeout and retry limits for this request
		int socketTimeout = 3000;
		// The timeout starts at 3000 ms, and each retry adds the current timeout times 2: 3000,
		// then 9000, then 27000 ms, over three attempts.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2f);
		jsonReq.setRetryPolicy(policy);

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	/**
	 * Parsing json reponse and passing the data to feed view list adapter
	 * */

	private void parseJsonFeed(JSONArray response) {
		try {

			for (int i = 0; i < response.length(); i++) {
				// getString throws JSONException on a missing key. That ends the loop: earlier
				// items stay in the list, but the spinner and adapter are left untouched.
				JSONObject feedObj = (JSONObject) response.get(i);
				Notifications item = new Notifications();

				item.setTitle(feedObj.getString("title"));
				item.setAlert(feedObj.getString("alert"));
				
				notificationsList.add(item);

			}

			circularIndeterminate.setVisibility(View.GONE);

			// Zero elements hide the list and show the empty view in its place.
			if (notificationsList.size() == 0) {
				list.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
			} else {
				listAdapter.notifyDataSetChanged();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
