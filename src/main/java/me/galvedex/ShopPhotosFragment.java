/*
 * Shows a deal's shop photos as a large image above a strip of thumbnails, along with a countdown
 * label and a share button. The shop and the deal arrive as Parcelables under "Shop" and "Deal" in
 * the fragment arguments and are read in onActivityCreated. onCreateView finds the views and
 * computes sizes scaled to screen density. onResume runs after both of these and rebuilds the
 * thumbnail strip from the shop's image URL list, then sets the countdown label and wires sharing.
 * Tapping a thumbnail loads its URL into the large image. Sharing posts a record to the server and
 * opens a chooser. All images load through the ImageLoader held by AppController.
 */
package me.galvedex;

import android.app.ActionBar;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

public class ShopPhotosFragment extends Fragment {

    ProgressDialog progress;
    ShopDetails shopDetails;
    LinearLayout layoutImages;
    ArrayList<NetworkImageView> images;
    LinearLayout.LayoutParams params;
    int height;
    int margin;
    ImageView shopPic1, shopPic2, shopPic3, shopPic4;
    NetworkImageView shopLarge;
    Button share;
    TextView time;
    ArrayList<Integer> shoppics = new ArrayList<Integer>();
    DealDetails deal;

    /**
     * The loader is fetched when the fragment object is constructed, and every NetworkImageView in
     * this screen uses it.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	getArguments().getString("evs");
        // onResume depends on both shopDetails and deal, and the lifecycle runs onActivityCreated
        // before onResume, so both are set by the time they are read.
        shopDetails = getArguments().getParcelable("Shop");
        deal = getArguments().getParcelable("Deal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.shopphotos, container, false);

        layoutImages = (LinearLayout) root.findViewById(R.id.llShopImages);
        ActionBar.LayoutParams params2 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);

        // Image Height Here!
        float scale = getActivity().getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels, then truncated by the int cast. At
        // density 1.5, height is 112 (from 112.5) and margin is 15.
        height = (int) (75f * scale);
        margin = (int) (10f * scale);

        params2.setMargins(margin, margin, margin, margin);

        // A single square LayoutParams of height by height is built here and shared by every
        // thumbnail added in onResume.
        params = new LinearLayout.LayoutParams(height, height);
        params.setMargins(margin, margin, margin, margin);

        share = (Button) root.findViewById(R.id.buttonShare);

        shopLarge = (NetworkImageView) root.findViewById(R.id.iVLarge);

        time = (TextView) root.findViewById(R.id.time);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ArrayList<NetworkImageView> images = new ArrayList<NetworkImageView>();
        // The strip is emptied first so that each resume rebuilds it and does not append a second
        // set of thumbnails.
        layoutImages.removeAllViews();

        // The first URL is the initial large picture. If the shop has no images, get(0) throws
        // IndexOutOfBoundsException.
        shopLarge.setImageUrl(shopDetails.getShopImages().get(0), imageLoader);
        shopLarge.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The same placeholder is shown while the image loads and when loading fails.
        shopLarge.setDefaultImageResId(R.drawable.placeholder_new);
        shopLarge.setErrorImageResId(R.drawable.placeholder_new);

        if(images.size()==0) {

            // One thumbnail is created per URL in list order, so thumbnail i always shows URL i.
            for(int i=0;i<shopDetails.getShopImages().size();i++) {
                NetworkImageView image = new NetworkImageView(getActivity());
                images.add(image);
                images.get(i).setImageUrl(shopDetails.getShopImages().get(i), imageLoader);
                images.get(i).setDefaultImageResId(R.drawable.placeholder_new);
                images.get(i).setErrorImageResId(R.drawable.placeholder_new);
                images.get(i).setScaleType(ImageView.ScaleType.CENTER_CROP);
                images.get(i).setLayoutParams(params);
                layoutImages.addView(images.get(i));
            }

            for(int i=0;i<images.size();i++) {
                // The index is copied into a final local so that each anonymous listener keeps its
                // own value. Tapping the third thumbnail, for example, loads the URL at index 2
                // into the large image.
                final int pos = i;
                images.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shopLarge.setImageUrl(shopDetails.getShopImages().get(pos), imageLoader); 
                        shopLarge.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
            }
        }
        
        // The status is matched without regard to case, so "LIVE" also counts. A status other than
        // live or upcoming leaves the label's text and colour as they were.
        if(deal.getStatus().equalsIgnoreCase("live")) {
            time.setBackgroundColor(Color.parseColor("#b5cc06"));
            // Live deals count down to the end time as formatted by DateFormatter. Upcoming deals
            // show the server's available_in text unchanged.
            time.setText("Ends in "+DateFormatter.getTimeString(deal.getEndTime())); 
        } else if(deal.getStatus().equalsIgnoreCase("upcoming")){
       	 time.setBackgroundColor(Color.rgb(227, 54, 39));
       	 time.setText("Starts in "+deal.getTimeToStart()); 
        }
        
       // The clock icon is put on the left of the label whatever the status.
       time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
        
      // A new listener replaces the previous one on each resume, so a tap fires only one share.
      share.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              createShareIntent();
          }

          private void createShareIntent() {
              String shareText = "Hey! I found this amazing 'bribe' that I'd like to share with you! "
                      + deal.getShopName() +" - "+ deal.getDescription()+" To avail the bribe, download the android app here! - https://play.google.com/store/apps/details?id=me.galvedex";
                
              Intent shareIntent = new Intent(Intent.ACTION_SEND)
                      .putExtra(Intent.EXTRA_TEXT, shareText)
                      .setType("text/plain");
                
              // The share is recorded before the chooser opens. It is therefore sent even if the
              // user cancels the chooser without sharing.
              saveSharedDetails();
                
              startActivity(Intent.createChooser(shareIntent, "Share via"));
          }
            
           private void saveSharedDetails() {
               
             // The deal's ID forms part of the path. Both the response and any error are ignored,
             // so a failed record is never retried and the user is never told.
             StringRequest strReq = new StringRequest(Request.Method.POST,
                     "https://api.shopdeals.example/deals/"+deal.getDealID()+"/share", new Response.Listener<String>() {

               @Override
               public void onResponse(String response) {
               }

           }, new Response.ErrorListener() {

               @Override
               public void onErrorResponse(VolleyError error) {
               }
           }) {

                 @Override
                 public Map<String, String> getParams() {
                     // The user is identified by the e-mail and user ID held in HomeActivity.
                     Map<String, String> params = new HashMap<String, String>();
                     params.put("email", HomeActivity.getUSER_EMAIL());
                     params.put("user_id", HomeActivity.getUSER_ID());
                     return params;
                 }
             };
            AppController.getInstance().addToRequestQueue(strReq);
        }

      });
    }

    private void initClickListeners() {
        shopPic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopLarge.setBackgroundResource(shoppics.get(0));
            }
        });
        shopPic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopLarge.setBackgroundResource(shoppics.get(1));
            }
        });
        shopPic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopLarge.setBackgroundResource(shoppics.get(2));
            }
        });

    }

    private class AddedToBasket extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            getActivity().runOnUiThread(new Runnable() {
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
            HomeActivity.setBasketSize(HomeActivity.getBasketSize() + 1);
            HomeActivity.getUSER_BASKET().add(deal.getDealID());
            getActivity().invalidateOptionsMenu();
            getActivity().onBackPressed();
        }
    }

}
