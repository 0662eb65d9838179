/*
 * Binds promo rows that show an image, store and locality, description, a live or upcoming
 * countdown and an exclusive badge; it makes no requests and handles no taps. getView inflates a
 * row only when no recycled view is given and caches its child views in a ViewHolder tag. It then
 * fills them from feed at the given position. getCount, getItem and getView read only feed, which
 * only the two-argument constructor sets.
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import me.galvedex.R;
import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.DealDetails;

public class PromosAdapter extends BaseAdapter {
	Context c;
	ArrayList<DealDetails> feed;
	ArrayList<me.galvedex.DealDetails> list;
	String status;
	Toast mToast;
	/**
	 * Holds the holder of the row bound most recently; getView reassigns it at the start of every
	 * call.
	 */
	ViewHolder viewHolder;

	public PromosAdapter(Context context, ArrayList<DealDetails> dealDetails) {
		c = context;
		feed = dealDetails;
		mToast=Toast.makeText(context, "", 1000);

	}

	public PromosAdapter(Context baseContext,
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
		// The ID is simply the row position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (inflater == null)
			inflater = (LayoutInflater) c
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		// New rows get a ViewHolder tag so recycled rows reuse their child lookups.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.promosrow, null);
			viewHolder=new ViewHolder();				

			viewHolder.storeName = (TextView) convertView.findViewById(R.id.storename);
			viewHolder.dealDescription =(TextView) convertView.findViewById(R.id.dealdescription);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.dealImage = (NetworkImageView) convertView.findViewById(R.id.dealimage);
			viewHolder.exclusive = (ImageView) convertView.findViewById(R.id.iVExclusive);
			
			convertView.setTag(viewHolder);

		}
		else {

			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		// The same placeholder drawable serves as both the default image and the error image.
		viewHolder.dealImage.setImageUrl(feed.get(position).getImageurl(), imageLoader);
		viewHolder.dealImage.setDefaultImageResId(R.drawable.placeholder_new);
		viewHolder.dealImage.setErrorImageResId(R.drawable.placeholder_new);
		
		// Live deals show "Ends in" with the end time formatted by DateFormatter, and upcoming
		// deals show "Starts in" with getTimeToStart as given. Other statuses keep the recycled
		// row's previous text and background.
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
		
		// Visibility is set in both branches because a recycled row may still carry another deal's
		// badge state.
		if(feed.get(position).getDealType().equalsIgnoreCase("exclusive")){
			viewHolder.exclusive.setVisibility(View.VISIBLE);
		}
		else viewHolder.exclusive.setVisibility(View.GONE);		
		
		// Store and locality share one view, joined by a comma and space, for example a shop
		// "Cafe" in "Park Street" reads "Cafe, Park Street".
		viewHolder.storeName.setText(feed.get(position).getShopName()+", "+feed.get(position).getLocality());
		viewHolder.storeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food, 0, 0, 0);
		viewHolder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
		viewHolder.dealDescription.setText(feed.get(position).getDescription());
		
		return convertView;
	}	
}
