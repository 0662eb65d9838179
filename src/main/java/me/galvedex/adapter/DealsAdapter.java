/*
 * Binds deal rows that show an image, store and locality, description, a live or upcoming
 * countdown, an exclusive badge and a wishlist toggle. getView recycles rows through ViewHolder
 * tags and checks each deal ID against the static HomeActivity.USER_WISHLIST. That check picks the
 * icon and whether a tap calls addToWishlist or removeFromWishlist. Both methods post the user ID,
 * a fixed provider value and the deal ID with Accept and token Authorization headers. On success
 * they update USER_WISHLIST and call notifyDataSetChanged, which rebinds rows so the icon and
 * listener flip. The wishlistEnabled flag allows one wishlist request at a time across all rows;
 * both callbacks reset it.
 */
package me.galvedex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import me.galvedex.utils.NetUtils;

public class DealsAdapter extends BaseAdapter {
	Context c;
	ArrayList<DealDetails> feed;
	ArrayList<me.galvedex.DealDetails> list;
	String status;
	/**
	 * One Toast, reused for every message through setText and show; only the two-argument
	 * constructor creates it.
	 */
	Toast mToast;
	/**
	 * Holds the holder of the row bound most recently; getView reassigns it at the start of every
	 * call.
	 */
	ViewHolder viewHolder;
	// Blocks further wishlist taps while a wishlist request is in flight
	boolean wishlistEnabled = true;

	public DealsAdapter(Context context, ArrayList<DealDetails> dealDetails) {
		c = context;
		feed = dealDetails;
		mToast=Toast.makeText(context, "", 1000);

	}

	public DealsAdapter(Context baseContext,
			ArrayList<me.galvedex.DealDetails> dealList, String status) {
		c = baseContext;
		list = dealList;
		this.status = status;
	}


	private static class ViewHolder {
		public TextView storeName;
		public TextView storeLocation;
		public TextView dealDescription;
		public TextView time;
		public NetworkImageView dealImage;
		public ImageView wishlist;
		public ImageView exclusive;
	}

	private LayoutInflater inflater;

	private String token;

	/**
	 * Taken from the app-wide singleton at construction; getView fetches it again if it is null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (inflater == null)
			inflater = (LayoutInflater) c
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		// A row is inflated only when no recycled view is offered; its child views are cached in a
		// ViewHolder tag so later binds skip findViewById.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.dealsrow, null);
			viewHolder=new ViewHolder();				

			viewHolder.storeName = (TextView) convertView.findViewById(R.id.storename);
			viewHolder.dealDescription =(TextView) convertView.findViewById(R.id.dealdescription);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.dealImage = (NetworkImageView) convertView.findViewById(R.id.dealimage);
			viewHolder.wishlist = (ImageView) convertView.findViewById(R.id.iVWishlist);
			viewHolder.exclusive = (ImageView) convertView.findViewById(R.id.iVExclusive);
			
			convertView.setTag(viewHolder);

		}
		else {

			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		// The same placeholder drawable serves as both the default image and the error image for
		// the deal picture.
		viewHolder.dealImage.setImageUrl(feed.get(position).getImageurl(), imageLoader);
		viewHolder.dealImage.setDefaultImageResId(R.drawable.placeholder_new);
		viewHolder.dealImage.setErrorImageResId(R.drawable.placeholder_new);
		
		// Live deals get "Ends in" with the end time formatted by DateFormatter, and upcoming
		// deals get "Starts in" with getTimeToStart as given. Any other status keeps the text and
		// background from the deal the recycled row last showed.
		if (feed.get(position).getStatus().equalsIgnoreCase("live")) {
			viewHolder.time.setBackgroundColor(Color.parseColor("#b5cc06"));
			viewHolder.time.setText("Ends in "
					+ DateFormatter.getTimeString(feed.get(position)
							.getEndTime()));
		} else if (feed.get(position).getStatus()
				.equalsIgnoreCase("upcoming")) {
			viewHolder.time.setBackgroundColor(Color.rgb(227, 54, 39)); // Red
			viewHolder.time.setText("Starts in "
					+ feed.get(position).getTimeToStart());
		}
		
		// The badge is set in both branches because a recycled row may still carry the visibility
		// of another deal.
		if(feed.get(position).getDealType().equalsIgnoreCase("exclusive")){
			viewHolder.exclusive.setVisibility(View.VISIBLE);
		}
		else viewHolder.exclusive.setVisibility(View.GONE);
		
		// Membership of the deal ID in the shared wishlist chooses both the icon and which request
		// a tap sends. After a request succeeds, notifyDataSetChanged rebinds the row, so this
		// choice flips.
		if(HomeActivity.USER_WISHLIST.contains(feed.get(position).getDealID()))
		{
			viewHolder.wishlist.setBackgroundResource(R.drawable.ic_wishlist_active);
			viewHolder.wishlist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The flag is cleared before the request is sent, so until a callback restores
					// it any further tap, on this row or another, is ignored without a message.
					if(wishlistEnabled)
					{
						// With no connection detected the flag stays true and only the toast
						// shows, so the user can tap again later.
						if(NetUtils.canConnect(c)){
							wishlistEnabled=false;
							removeFromWishlist(position,feed.get(position).getDealID());
						}
						else{
							mToast.setText("No internet connection detected. Please check your network connection"
									+ " and try again.");
							mToast.show();
						}
					}						
				}
			});
		}
		else{
			viewHolder.wishlist.setBackgroundResource(R.drawable.ic_wishlist);
			viewHolder.wishlist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(wishlistEnabled)
					{
						if(NetUtils.canConnect(c)){
							wishlistEnabled=false;
							addToWishlist(position,feed.get(position).getDealID());
						}
						else{							
							mToast.setText("No internet connection detected. Please check your network connection"
									+ " and try again.");
							mToast.show();
						}
					}
								
				}
			});
		}
		
		viewHolder.storeName.setText(feed.get(position).getShopName()+", "+feed.get(position).getLocality());
		viewHolder.storeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
		viewHolder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
		viewHolder.dealDescription.setText(feed.get(position).getDescription());
		
		return convertView;
	}

	/**
	 * Sends the add request for dealID and leaves the flag false until the success or error
	 * callback runs.
	 */
	protected void addToWishlist(final int position,final String dealID) {
		StringRequest req = new StringRequest(Request.Method.POST, "https://api.deals.example/wishlists",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						// The contains check keeps an ID from being added twice if the same deal
						// is added again.
						if(!HomeActivity.USER_WISHLIST.contains(dealID))
							HomeActivity.USER_WISHLIST.add(dealID);							
						if(c!=null)
						{
							mToast.setText("Added to wishlist!");
							mToast.show();
						}
						
						// Rebinding the rows before re-enabling taps makes the row show the active
						// icon and a remove listener.
						notifyDataSetChanged();
						wishlistEnabled=true;
					}

					
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if(c!=null)
						{
							mToast.setText("Something went wrong. Please try again.");
							mToast.show();
						}
						// The wishlist is unchanged on error, so the row keeps its inactive icon
						// and the user can retry.
						wishlistEnabled=true;
					}
				}) {

					// The Authorization header reads the token from HomeActivity when Volley
					// builds the request, not when the row is bound.
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Accept", "application/example.deals.v2");
						params.put("Authorization", "Token token="+HomeActivity.getTOKEN());							
						return params;
					}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", HomeActivity.getUSER_ID());
				params.put("provider", "Facebook");
				params.put("deal_id", dealID);
				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(req);

	}

	/**
	 * Mirrors addToWishlist for removal; unlike adding, success shows no toast.
	 */
	protected void removeFromWishlist(final int position,final String dealID) {
		StringRequest req = new StringRequest(Request.Method.POST, "https://api.deals.example/wishlists/remove",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The ID is removed only if present, then the rows are rebound so this row
						// shows the inactive icon and an add listener.
						if(HomeActivity.USER_WISHLIST.contains(dealID))
							HomeActivity.USER_WISHLIST.remove(dealID);						
						notifyDataSetChanged();	
						wishlistEnabled=true;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if(c!=null)
						{
							mToast.setText("Something went wrong. Please try again.");
							mToast.show();
						}
						// The flag is reset on failure too, or every wishlist tap would stay
						// ignored for the life of the adapter.
						wishlistEnabled=true;
					}
				}) {

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Accept", "application/example.deals.v2");
						params.put("Authorization", "Token token="+HomeActivity.getTOKEN());							
						return params;
					}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", HomeActivity.getUSER_ID());
				params.put("provider", "Facebook");
				params.put("deal_id", dealID);
				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(req);

	}

	

}
