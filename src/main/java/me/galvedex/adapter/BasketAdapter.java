/*
 * Shows basket deals as rows with store and locality, description and a countdown, and removes a
 * deal from the basket when its delete icon is tapped. getView binds recycled rows through a
 * ViewHolder tag and hands the tapped row's position to removeFromGalvedexBasket. That method
 * shows a blocking ProgressDialog and posts the user and deal IDs. On success it updates the
 * basket count and basket ID set kept statically in HomeActivity, drops the item from feed, shows
 * the empty view when none remain and refreshes. getCount, getItem and getView read only feed,
 * which only the three-argument constructor taking a View sets.
 */
package me.galvedex.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.galvedex.HomeActivity;
import me.galvedex.R;
import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.DealDetails;

public class BasketAdapter extends BaseAdapter {
	Context c;
	ArrayList<DealDetails> feed;
	ArrayList<me.galvedex.DealDetails> list;
	String status;
	/**
	 * Shared by every row: each delete tap replaces it with a new dialog, and the request
	 * callbacks dismiss whichever dialog it holds when they run.
	 */
	ProgressDialog progress;
	/**
	 * Made visible when the last deal leaves feed; only the first constructor sets it.
	 */
	View empty;

	public BasketAdapter(Context context, ArrayList<DealDetails> dealDetails,
			View empty) {
		c = context;
		feed = dealDetails;
		this.empty = empty;
	}
	
	public BasketAdapter(Context baseContext,
			ArrayList<me.galvedex.DealDetails> dealList, String status) {
		c = baseContext;
		list = dealList;
		this.status = status;
	}


	private static class ViewHolder {
		TextView storeName;
		TextView dealDescription;
		TextView time;
		ImageView basketDelete;

	}

	/**
	 * Created from the context on the first getView call and kept for every later row.
	 */
	private LayoutInflater inflater;

	@Override
	public int getCount() {
		return feed.size();
	}

	@Override
	public Object getItem(int position) {
		return feed.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is the row position, so it changes for later rows whenever a deal is removed from
		// feed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder viewHolder;

		if (inflater == null)
			inflater = (LayoutInflater) c
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// A row is inflated only when no recycled view is offered; its child views are cached in a
		// ViewHolder set as the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.basket_row, null);				

			viewHolder = new ViewHolder();

			viewHolder.basketDelete = (ImageView) convertView.findViewById(R.id.iVBasketDelete);
			viewHolder.storeName = (TextView) convertView.findViewById(R.id.storename);
			viewHolder.dealDescription = (TextView) convertView.findViewById(R.id.dealdescription);
			viewHolder.time = (TextView) convertView.findViewById(R.id.validity);

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Status is compared ignoring case; a status that is neither live nor upcoming leaves the
		// time text and colour from whatever deal the recycled row last showed.
		if (feed.get(position).getStatus().equalsIgnoreCase("live")) {
			viewHolder.time.setText("Ends in "
					+ DateFormatter.getTimeString(feed.get(position)
							.getEndTime()));
			viewHolder.time.setTextColor(Color.parseColor("#90a304"));
		} else if (feed.get(position).getStatus()
				.equalsIgnoreCase("upcoming")) {
			// Upcoming deals show the text from getTimeToStart as is, without DateFormatter, in
			// the row's own colour, which a recycled live row has changed.
			viewHolder.time.setText("Starts in "
					+ feed.get(position).getTimeToStart());
			viewHolder.time.setTextColor(c.getResources().getColor(R.color.textSecondary));
		}

		// The listener is rebound on every bind so a recycled row sends its current position.
		viewHolder.basketDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progress = new ProgressDialog(c);
				progress.setMessage("Please Wait");
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The dialog cannot be cancelled, so it stays up until one of the request
				// callbacks dismisses it.
				progress.show();
				removeFromGalvedexBasket(position);
			}
		});

		viewHolder.storeName.setText(feed.get(position).getShopName()+", "+feed.get(position).getLocality());
		viewHolder.dealDescription.setText(feed.get(position).getDescription());
		
		return convertView;
	}

	private void removeFromGalvedexBasket(final int position) {
		StringRequest req = new StringRequest(Request.Method.POST, "https://api.deals.example/bribe_baskets/remove",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						// The count and the basket ID set are updated before feed.remove, because
						// the deal ID is still read from feed.get(position) on the next line.
						HomeActivity.setBasketSize(HomeActivity.getBasketSize()-1);
						HomeActivity.getUSER_BASKET().remove(feed.get(position).getDealID());
						
						((Activity) c).invalidateOptionsMenu();
						
						// Removing by index shifts every later deal down one place; for example,
						// after removing position 1 of three, the old position 2 becomes 1.
						feed.remove(position);
						
						if(feed.size()==0)
							empty.setVisibility(View.VISIBLE);
						
						progress.dismiss();
						notifyDataSetChanged();					
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure feed, the basket count and the basket ID set are left
						// unchanged; only the toast shows and the dialog closes.
						Toast.makeText(c, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
						progress.dismiss();
					}
				}) {

			// Volley calls getParams when it builds the POST body, so deal_id is read from feed by
			// position at send time, not at tap time.
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", HomeActivity.getUSER_ID());
				params.put("deal_id", feed.get(position).getDealID());
				return params;
			}
		};

		// Volley delivers the response and error callbacks on the main thread, so they may touch
		// views and the adapter directly.
		AppController.getInstance().addToRequestQueue(req);

	}

}
