/*
 * Lists basket deals with an image, store, locality, description and countdown, and removes a deal
 * from the basket when its delete icon is tapped. getView inflates a row only when none is
 * recycled but looks up every child view with findViewById on each bind. A delete tap passes the
 * DealDetails object itself to removeFromGalvedexBasket, which posts the user and deal IDs. On
 * success it lowers HomeActivity's basket size, refreshes the options menu, removes that object
 * from feed and shows the empty view when none remain. Failures change nothing and show nothing.
 */
package me.galvedex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.galvedex.HomeActivity;
import me.galvedex.R;
import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.DealDetails;

public class GalvedexBasketAdapter extends BaseAdapter {
	Context c;
	ArrayList<DealDetails> feed;
	ArrayList<me.galvedex.DealDetails> list;
	String status;
	/**
	 * Made visible once the last deal is removed; only the first constructor sets it.
	 */
	View empty;

	private LayoutInflater inflater;
	/**
	 * Taken from the app-wide singleton at construction; getView fetches it again if it is null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	public GalvedexBasketAdapter(Context context, ArrayList<DealDetails> dealDetails, View empty) {
		c = context;
		feed = dealDetails;
		this.empty = empty;
	}
	
	public GalvedexBasketAdapter(Context baseContext,
			ArrayList<me.galvedex.DealDetails> dealList, String status) {
		c = baseContext;
		list = dealList;
		this.status = status;
	}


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
		// The ID is the row position, so it changes for later rows when a deal is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		if (inflater == null)
			inflater = (LayoutInflater) c
			.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// No holder is cached on the row, so each of the child lookups below runs on every bind.
		if (convertView == null) {

			convertView = inflater
					.inflate(R.layout.galvedex_basket_row, null);
		}
			
		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		NetworkImageView dealimage = (NetworkImageView) convertView.findViewById(R.id.dealimage);

		ImageView basketDelete = (ImageView) convertView.findViewById(R.id.iVBasketDelete);

		TextView storename = (TextView) convertView.findViewById(R.id.storename);

		TextView storelocation = (TextView) convertView.findViewById(R.id.storelocation);
		
		TextView dealdescription = (TextView) convertView.findViewById(R.id.dealdescription);

		
		TextView time = (TextView) convertView.findViewById(R.id.time);

		
		dealimage.setImageUrl(feed.get(position).getImageurl(), imageLoader);
		dealimage.setDefaultImageResId(R.drawable.placeholder_new);
		dealimage.setErrorImageResId(R.drawable.placeholder_new);
		
		// Status is compared ignoring case. Live deals show the end time and "not live" deals the
		// start time, both formatted by DateFormatter. Any other status keeps the text and
		// background the recycled row last had.
		if (feed.get(position).getStatus().equalsIgnoreCase("live")) {
			time.setBackgroundColor(Color.parseColor("#b5cc06"));
			
			time.setText("Ends in "
					+ DateFormatter.getTimeString(feed.get(position)
							.getEndTime()));
		} else if (feed.get(position).getStatus()
				.equalsIgnoreCase("not live")) {
			time.setBackgroundColor(Color.rgb(227, 54, 39)); // Red
			
			time.setText("Starts in "
					+ DateFormatter.getTimeString(feed.get(position).getStartTime()));
		}

		// The listener is rebound on every bind so a recycled row targets its current deal.
		basketDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The deal object is captured at tap time, so the request still targets it even if
				// earlier rows are removed before the answer arrives.
				removeFromGalvedexBasket(feed.get(position));
			}
		});

		storename.setText(feed.get(position).getShopName());
		storename.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
		storelocation.setText(feed.get(position).getLocality());
		storelocation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.loc, 0, 0, 0);
		time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
		dealdescription.setText(feed.get(position).getDescription());
		
		return convertView;
	}

	private void removeFromGalvedexBasket(final DealDetails deal) {
		StringRequest req = new StringRequest(Request.Method.POST, "https://api.deals.example/bribe_baskets/remove",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						// A second answer for a deal already removed (a double tap) changes nothing.
						if (!feed.contains(deal))
							return;
						// The contains guard above means the basket size drops once per deal
						// actually removed from feed.
						HomeActivity.setBasketSize(HomeActivity.getBasketSize()-1);
						
						((Activity) c).invalidateOptionsMenu();
						
						// Removes the first element equal to deal, the same match that contains
						// found above.
						feed.remove(deal);
						
						// At zero deals the empty view is shown; nothing in this adapter hides it
						// again.
						if(feed.size()==0)
							empty.setVisibility(View.VISIBLE);
						
						notifyDataSetChanged();					
						
					}
				}, new Response.ErrorListener() {

					// On error the basket is left as is and no message is shown.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {

			@Override
			public Map<String, String> getParams() {
				// The deal is the one tapped, wherever the feed has moved it since.
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", HomeActivity.getUSER_ID());
				params.put("deal_id", deal.getDealID());
				return params;
			}
		};

		// Volley delivers the callbacks on the main thread, so they may update views and the
		// adapter directly.
		AppController.getInstance().addToRequestQueue(req);

	}

}
