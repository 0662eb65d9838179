/*
 * Binds a list of deals to rows of a scrolling list, each showing shop name and locality,
 * description, a network-loaded image, a timer label for live or upcoming deals, an exclusive
 * badge and a wishlist icon. The icon's state comes from the shared HomeActivity.USER_WISHLIST
 * collection: tapping a plain icon posts an add request at once, while tapping an active one first
 * asks for confirmation and then posts a remove request. Both requests run on the app's Volley
 * queue and, on success, update the shared collection and call notifyDataSetChanged so getView
 * redraws the rows. The wishlistEnabled flag lets only one such action run at a time across all
 * rows.
 */
package me.galvedex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class WishlistAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<me.galvedex.DealDetails> list;
	String status;
	ArrayList<DealDetails> feed;
	private String token;
	/**
	 * Holds the views of the row bound last; getView reassigns it on every call, and the click
	 * listeners capture position rather than this field.
	 */
	ViewHolder viewHolder;
	Toast mToast;
	/**
	 * Guard shared by every row: a click sets it false before a request or dialog starts, and a
	 * response, an error or a cancelled dialog sets it back, so taps made meanwhile are ignored.
	 */
	boolean wishlistEnabled = true;
	/**
	 * Taken from the app singleton when the adapter is built; getView fetches it again if it is
	 * null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	/**
	 * Only the constructor below sets feed and mToast; the adapter reads both.
	 */
	public WishlistAdapter(Context baseContext,
			ArrayList<me.galvedex.DealDetails> list, String status) {
		context = baseContext;
		this.list = list;
		this.status = status;
	}

	public WishlistAdapter(Context baseContext,
			ArrayList<DealDetails> dealDetails) {
		context = baseContext;
		feed = dealDetails;
		// One toast is reused for every message, so later messages change its text instead of
		// creating new toasts.
		mToast = Toast.makeText(context, "", 1000);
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
		// The ID is just the row index, so after a removal the rows below it take new IDs.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The inflater is looked up on the first row bound and kept for all later rows.
		if (inflater == null)
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		// A new row is inflated and its child views looked up once and stored on the row's tag; a
		// recycled row reuses that holder.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.dealsrow, null);
			viewHolder = new ViewHolder();
			viewHolder.storeName = (TextView) convertView
					.findViewById(R.id.storename);
			viewHolder.dealDescription = (TextView) convertView
					.findViewById(R.id.dealdescription);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.dealImage = (NetworkImageView) convertView
					.findViewById(R.id.dealimage);
			viewHolder.wishlist = (ImageView) convertView
					.findViewById(R.id.iVWishlist);
			viewHolder.exclusive = (ImageView) convertView
					.findViewById(R.id.iVExclusive);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Values are set on each bind because a recycled row still shows the deal it last
		// displayed.
		viewHolder.dealImage.setImageUrl(feed.get(position).getImageurl(),
				imageLoader);
		viewHolder.dealImage.setDefaultImageResId(R.drawable.placeholder_new);
		viewHolder.dealImage.setErrorImageResId(R.drawable.placeholder_new);
		// Status is compared ignoring case: a live deal shows "Ends in " plus its end time
		// formatted by DateFormatter, while an upcoming one shows "Starts in " plus getTimeToStart
		// as given.
		if (feed.get(position).getStatus().equalsIgnoreCase("live")) {
			viewHolder.time.setBackgroundColor(Color.parseColor("#b5cc06"));
			viewHolder.time.setText("Ends in "
					+ DateFormatter.getTimeString(feed.get(position)
							.getEndTime()));
		} else if (feed.get(position).getStatus().equalsIgnoreCase("upcoming")) {
			viewHolder.time.setBackgroundColor(Color.rgb(227, 54, 39));
			viewHolder.time.setText("Starts in "
					+ feed.get(position).getTimeToStart());
		}
		// The badge is hidden with GONE, not INVISIBLE, so it takes no space for deals that are
		// not exclusive.
		if (feed.get(position).getDealType().equalsIgnoreCase("exclusive")) {
			viewHolder.exclusive.setVisibility(ImageView.VISIBLE);
		} else
			viewHolder.exclusive.setVisibility(ImageView.GONE);

		// Membership in the shared wishlist decides both the icon and what a tap does; the
		// listener is replaced on each bind so a recycled row never acts on the deal it showed
		// before.
		if (HomeActivity.USER_WISHLIST.contains(feed.get(position).getDealID())) {

			viewHolder.wishlist.setBackgroundResource(R.drawable.ic_wishlist_active);
			viewHolder.wishlist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (wishlistEnabled) {
						// With no connection the guard stays open and only a toast is shown, so
						// the user can tap again.
						if (NetUtils.canConnect(context)) {
							wishlistEnabled = false;
							showConfirmDialog(position);
						} else {
							mToast.setText("No internet connection detected. Please check your network connection" +
									" and try again.");
							mToast.show();
						}
					}
				}
			});

		} else {

			viewHolder.wishlist.setBackgroundResource(R.drawable.ic_wishlist);
			viewHolder.wishlist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (wishlistEnabled) {
						if (NetUtils.canConnect(context)) {
							wishlistEnabled = false;
							// Adding posts at once, without the confirmation that removal asks
							// for.
							addToWishlist(position, feed.get(position)
									.getDealID());
						} else {
							mToast.setText("No internet connection detected. Please check your network connection" +
									" and try again.");
							mToast.show();
						}
					}
				}
			});
		}
		viewHolder.storeName.setText(feed.get(position).getShopName() + ", "
				+ feed.get(position).getLocality());
		viewHolder.storeName.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_food, 0, 0, 0);
		viewHolder.time.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_time, 0, 0, 0);
		viewHolder.dealDescription.setText(feed.get(position).getDescription());
		return convertView;
	}

	/**
	 * Only OK sends the remove request; Cancel reopens the guard that the click closed.
	 */
	protected void showConfirmDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Remove bribe from wishlist?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The deal ID is read from feed when OK is pressed, not when the dialog opened.
				removeFromWishlist(position, feed.get(position).getDealID());
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				wishlistEnabled = true;
			}
		});

		// Cancel or a back press removes nothing, so the guard reopens; after OK it stays shut
		// until the server has answered.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				wishlistEnabled = true;
			}
		});

		builder.create();
		builder.show();
	}

	/**
	 * Caches a row's child views on its tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {

		public TextView storeName;
		public TextView storeLocation;
		public TextView dealDescription;
		public TextView time;
		public NetworkImageView dealImage;
		public ImageView exclusive;
		public ImageView wishlist;

	}

	/**
	 * Posts the deal ID and the user's ID as form fields with a token header; the wishlist changes
	 * locally only after the server answers with success.
	 */
	protected void addToWishlist(final int position, final String dealID) {

		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.dealsapp.example/wishlists",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// The contains check stops the ID being added a second time.
						if (!HomeActivity.USER_WISHLIST.contains(dealID))
							HomeActivity.USER_WISHLIST.add(dealID);

						if (WishlistAdapter.this.context != null) {
							mToast.setText("Added to wishlist!");
							mToast.show();
						}

						// Redrawing makes getView find the ID in the wishlist, so this row now
						// shows the active icon and its tap offers removal.
						notifyDataSetChanged();
						wishlistEnabled = true;

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (WishlistAdapter.this.context != null) {
							mToast.setText("Something went wrong. Please try again.");
							mToast.show();
						}
						// On error nothing local changes; only the guard reopens so the user can
						// retry.
						wishlistEnabled = true;
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/example.dealsapp.v2");
				params.put("Authorization",
						"Token token=" + HomeActivity.getTOKEN());
				return params;
			}

			@Override
			public Map<String, String> getParams() {
				// Volley sends these as the POST body; the provider value is fixed.
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("uid", HomeActivity.getUSER_ID());
				params.put("provider", "Facebook");
				params.put("deal_id", dealID);
				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(req);
	}

	/**
	 * Builds the same request as addToWishlist but for removal; success also drops the deal's row
	 * from feed, and no toast confirms it.
	 */
	protected void removeFromWishlist(final int position, final String dealID) {
		// The row tapped, wherever later changes to feed move it.
		final DealDetails deal = feed.get(position);
		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.dealsapp.example/wishlists/remove",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						if (HomeActivity.USER_WISHLIST.contains(dealID))
							HomeActivity.USER_WISHLIST.remove(dealID);

						// The list then has one row fewer, so on the redraw every later row's
						// position and ID drops by one.
						feed.remove(deal);
						notifyDataSetChanged();

						wishlistEnabled = true;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (WishlistAdapter.this.context != null) {
							mToast.setText("Something went wrong. Please try again.");
							mToast.show();
						}
						wishlistEnabled = true;
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/example.dealsapp.v2");
				params.put("Authorization",
						"Token token=" + HomeActivity.getTOKEN());
				return params;
			}

			@Override
			public Map<String, String> getParams() {
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("uid", HomeActivity.getUSER_ID());
				params.put("provider", "Facebook");
				params.put("deal_id", dealID);
				return params;
			}
		};

		AppController.getInstance().addToRequestQueue(req);
	}

}
