/*
 * Shows one shop's image and description, plus the timing of one deal, and lets the user share
 * that deal. The Deal and Shop parcelables are read from the arguments in onActivityCreated, the
 * views are found in onCreateView, and onResume fills them in, which relies on both earlier
 * callbacks having run. Tapping share builds a plain-text send intent and, before showing the
 * chooser, posts a share record for the deal through the Volley queue.
 */
package me.galvedex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

public class AboutShopFragment extends Fragment{
	
	TextView shopdetails, time;
	Button share;
	ProgressDialog progress;
	ShopDetails shop;
	NetworkImageView shopimage;
	DealDetails deal;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	
	@Override
	public void onActivityCreated(Bundle savedInstancestate){
		super.onActivityCreated(savedInstancestate);
		getArguments().getString(
				"evs");
		// Both arguments must be present; a missing one leaves the field null and onResume fails
		// on it.
		deal = getArguments().getParcelable("Deal");
		shop=getArguments().getParcelable("Shop");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.aboutshop, container, false);
		shopimage=(NetworkImageView)view.findViewById(R.id.shopimage);
		shopdetails=(TextView)view.findViewById(R.id.shopdetails);
		time=(TextView)view.findViewById(R.id.time);
		share=(Button)view.findViewById(R.id.buttonShare);
		return view;
	}
	
	/**
	 * Shows a toast, then on the main thread dismisses progress, bumps the static basket count,
	 * appends the deal id to the basket list and goes back to the previous screen; progress must
	 * be assigned before this task runs.
	 */
	private class AddedToBasket extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// doInBackground runs off the main thread, so the toast is posted with runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getActivity(), "Added to your basket!", 3000).show();	
				}
			});
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();
			// The count and the list change before invalidateOptionsMenu, so the rebuilt menu sees
			// the new basket size.
			HomeActivity.setBasketSize(HomeActivity.getBasketSize()+1);
			HomeActivity.getUSER_BASKET().add(deal.getDealID());
			getActivity().invalidateOptionsMenu();
			getActivity().onBackPressed();
	    }
		
	}
	
	
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		
		// Only the first shop image is shown, and the list must hold at least one entry.
		shopimage.setImageUrl(shop.getShopImages().get(0), imageLoader);
		shopimage.setDefaultImageResId(R.drawable.placeholder_new);
		shopimage.setErrorImageResId(R.drawable.placeholder_new);
		shopdetails.setText(shop.getAboutShop());
		share.setOnClickListener(new View.OnClickListener(){
			

			@Override
			public void onClick(View v) {
				createShareIntent();
				
			}
			
			private void createShareIntent(){
				Intent shareIntent = new Intent(Intent.ACTION_SEND)
			    .putExtra(Intent.EXTRA_TEXT, "Hey! I found this amazing 'bribe' that I'd like to share with you! "+deal.getShopName()+" - "+deal.getDescription()+" To avail the bribe, download the android app here! - https://play.google.com/store/apps/details?id=me.galvedex")
			    .setType("text/plain");
				// The request is queued and the chooser opens at once; its listeners are empty, so
				// success and failure are both ignored.
				saveSharedDetails();
			startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
			

			private void saveSharedDetails(){
				
				 // Post params to be sent to the server
				StringRequest req = new StringRequest(Request.Method.POST, "https://api.shopdeals.example/deals/"+deal.getDealID()+"/share", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
					}
				},  new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

				}){
					
					@Override
					public Map<String, String> getParams() {
						// Sent as form parameters, with email and user id read from HomeActivity
						// when Volley builds the request body.
						Map<String, String> params = new HashMap<String, String>();
						params.put("email", HomeActivity.getUSER_EMAIL());
						params.put("user_id", HomeActivity.getUSER_ID());
						return params;

					}
					
				};
				
				
				
				// add the request object to the queue to be executed
				AppController.getInstance().addToRequestQueue(req);
				
				
				
				
			}
			
		});
		
		// Status is compared ignoring case: live shows a countdown to the end time, upcoming shows
		// the server's text, and any other status leaves the layout's text and background
		// unchanged.
		if(deal.getStatus().equalsIgnoreCase("live")){
			time.setBackgroundColor(Color.parseColor("#b5cc06"));
			time.setText("Ends in "+DateFormatter.getTimeString(deal.getEndTime()));
		}
		else if(deal.getStatus().equalsIgnoreCase("upcoming")){
			time.setBackgroundColor(Color.rgb(227, 54, 39));
			time.setText("Starts in "+deal.getTimeToStart());
		}
		time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
    	time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
		
	}

}
