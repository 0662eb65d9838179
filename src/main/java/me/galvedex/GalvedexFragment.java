/*
 * Shows one deal's details, passed in the fragment arguments, and lets the user toggle it in the
 * shared wishlist or share it. onCreateView binds the views. onResume checks the tutorial flag,
 * fills the views from the deal and wires the wishlist and share buttons. setUpWishlist picks the
 * add or the remove action by whether the deal id is in HomeActivity.USER_WISHLIST. Each Volley
 * success callback updates that list and calls setUpWishlist again, which swaps the icon and the
 * listener. The wishlistEnabled flag blocks a second tap while a request is pending.
 */
package me.galvedex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import me.galvedex.utils.NetUtils;

public class GalvedexFragment extends Fragment{

    private static final String VOLLEY_TAG = "BribeFragment";

    /**
     * Name of the private preferences file holding the "Tutorial" key; only the key's presence is
     * checked, never its value.
     */
    public static final String TUTORIAL_PREFERENCES = "GalvedexTutPrefs";

    /**
     * Read from the "Deal" argument in onActivityCreated; onResume, the share action and every
     * request dereference it.
     */
    DealDetails deal;
    /**
     * Taken from the app singleton when the fragment object is constructed, so AppController must
     * already be initialized by then.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    NetworkImageView dealimage;
    TextView fineprint;
    TextView storename;
    TextView dealdescription;
    TextView time;
    Button share;
    ProgressDialog progress;
    ImageView wishlist;
    /**
     * Cleared just before a wishlist request is queued and set back to true in every success and
     * error callback, so at most one add or remove is in flight.
     */
    boolean wishlistEnabled;
    /**
     * One toast reused for every message, so a new message replaces the text of the one showing
     * instead of stacking; it is created only if an activity exists when the view is built.
     */
    Toast mToast;
    /**
     * Assigned in onResume; showOverlay reads it, so it must only be called after that assignment.
     */
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    TextView storelocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getArguments().getString("evs");
        // In the fragment lifecycle onActivityCreated runs before onResume, so deal is set by the
        // time onResume fills the views.
        deal = getArguments().getParcelable("Deal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.dealdetails, container, false);

        // Reset on every view creation, so a tap blocked by a request sent from an earlier view is
        // allowed again.
        wishlistEnabled = true;

        if (getActivity()!=null)
            mToast = Toast.makeText(getActivity(), "", 1000);

        dealimage = (NetworkImageView) root.findViewById(R.id.dealimage);
        wishlist = (ImageView) root.findViewById(R.id.iVWishlist);
        fineprint= (TextView) root.findViewById(R.id.fineprint);
        storename = (TextView) root.findViewById(R.id.storename);
        dealdescription = (TextView) root.findViewById(R.id.dealdescription);
        time = (TextView) root.findViewById(R.id.time);
        share = (Button)root.findViewById(R.id.buttonShare);

        return root;
    }

    /**
     * Stores the flag first and then shows a full-screen translucent dialog with the tutorial
     * layout; a tap anywhere on the overlay layout dismisses it. Because the flag is stored before
     * the dialog appears, later resumes skip the overlay even if the user leaves without tapping
     * it.
     */
    private void showOverlay() {
        editor = sharedpreferences.edit();
        editor.putBoolean("Tutorial", true);
        // commit writes synchronously, so the key exists before the next onResume calls contains.
        editor.commit();
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.briibedetails_tutorial);
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.overlayLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    @Override
    public void onResume() {
        super.onResume();

        // Fetched on every resume; any stored value, including false, counts as already seen
        // because only contains is tested.
        sharedpreferences = getActivity().getSharedPreferences(TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
        if (!sharedpreferences.contains("Tutorial")){
            showOverlay();

        }
        dealimage.setImageUrl(deal.getImageurl(),imageLoader);
        dealimage.setDefaultImageResId(R.drawable.placeholder_new);
        dealimage.setErrorImageResId(R.drawable.placeholder_new);
        storename.setText(deal.getShopName() + ", "+ deal.getLocality());
        storename.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food,0,0,0);
        // The status picks the time badge: "live" gets a green background and the time left until
        // getEndTime, "upcoming" a red one and getTimeToStart. Case is ignored, so "LIVE" also
        // matches. Any other status leaves the text and background from the layout.
        if (deal.getStatus().equalsIgnoreCase("live")) {
            time.setBackgroundColor(Color.parseColor("#b5cc06"));
            time.setText("Ends in " + DateFormatter.getTimeString(deal.getEndTime()));
        }else if (deal.getStatus().equalsIgnoreCase("upcoming")){
            time.setBackgroundColor(Color.rgb(227, 54, 39));
            time.setText("Starts in "+ deal.getTimeToStart());
        }
        time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);

        // Fine print equal to the text "null" is treated as absent, and the layout's own text
        // stays.
        if (!deal.getFinePrint().equals("null"))
            fineprint.setText(deal.getFinePrint());

        dealdescription.setText(deal.getDescription());


        // Sets the icon and click action from the current wishlist membership of this deal.
        setUpWishlist();

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createShareIntent();
            }

            // Builds a plain-text message from the shop name and description and queues the share
            // record on the server. Only then does it open the chooser, so the share is recorded
            // even if the user cancels the chooser.
            private void createShareIntent() {
                Intent sharedIntent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Hey! I found this amazing 'bribe' that I'd like to share with you! " + deal.getShopName() + " - " + deal.getDescription() +
                        " To avail the bribe, download the android app here! - https://play.google.com/store/apps/details?id=me.galvedex").setType("text/plain");
                saveSharedDetails();
                startActivity(Intent.createChooser(sharedIntent, "Share via"));
            }
        });

    }

    /**
     * Posts the deal to the wishlist endpoint. On success the id is added only if absent, so a
     * repeated success does not duplicate it, and the button is rebuilt so the next tap removes
     * the deal. On error the list is untouched and only a toast is shown. Both paths re-enable
     * taps.
     */
    protected void addToWishlist(final String dealID)
    {
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://api.dealsapp.example/wishlists", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!HomeActivity.USER_WISHLIST.contains(dealID))
                    HomeActivity.USER_WISHLIST.add(dealID);
                // The response can arrive after the fragment is detached, so the toast is shown
                // only while an activity is attached.
                if (getActivity()!=null) {
                    mToast.setText("Added to wishlist!");
                    mToast.show();
                }
                setUpWishlist();
                wishlistEnabled = true;
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity()!=null) {
                    mToast.setText("Something went wrong. Please try again.");
                    mToast.show();
                }
                wishlistEnabled = true;
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built on each send: a versioned Accept media type and an Authorization header
                // carrying the token that HomeActivity holds at that moment.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/in.bribeme.v2");
                headers.put("Authorization", "Token token=" + HomeActivity.getTOKEN());
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Form fields sent with the POST: the user id, the login provider name and this
                // fragment's deal id.
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", HomeActivity.getUSER_ID());
                params.put("provider", "Facebook");
                params.put("deal_id", deal.getDealID());
                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Mirror of addToWishlist against the remove endpoint. On success the id is removed if present
     * and the button is rebuilt to offer adding again; success shows no toast, and errors leave
     * the list unchanged.
     */
    protected void removeFromWishlist(final String dealID)
    {
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://api.dealsapp.example/wishlists/remove", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (HomeActivity.USER_WISHLIST.contains(dealID))
                    HomeActivity.USER_WISHLIST.remove(dealID);

                setUpWishlist();
                wishlistEnabled = true;
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity()!=null) {
                    mToast.setText("Something went wrong. Please try again.");
                    mToast.show();
                }
                wishlistEnabled = true;
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/in.bribeme.v2");
                headers.put("Authorization", "Token token=" + HomeActivity.getTOKEN());
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", HomeActivity.getUSER_ID());
                params.put("provider", "Facebook");
                params.put("deal_id", deal.getDealID());
                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Both branches install a listener that ignores taps while a request is pending or the
     * fragment is detached. Without a network it shows a toast and leaves wishlistEnabled true, so
     * the user can retry. With a network the active icon leads to a remove and the plain icon to
     * an add.
     */
    protected void setUpWishlist()
    {
        if (HomeActivity.USER_WISHLIST.contains(deal.getDealID()))
        {
            wishlist.setBackgroundResource(R.drawable.ic_wishlist_active);
            wishlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wishlistEnabled && getActivity()!=null) {
                        if (NetUtils.canConnect(getActivity())) {
                            // Cleared before the request is queued so a second tap before the
                            // callback is ignored.
                            wishlistEnabled = false;
                            removeFromWishlist(deal.getDealID());
                        } else
                        {
                            mToast.setText("No internet connection detected. Please check your network connection" +
                                    " and try again.");
                            mToast.show();
                        }
                    }
                }
            });
        } else
        {
            wishlist.setBackgroundResource(R.drawable.ic_wishlist);
            wishlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wishlistEnabled && getActivity()!=null) {
                        if (NetUtils.canConnect(getActivity())) {
                            wishlistEnabled = false;
                            addToWishlist(deal.getDealID());
                        } else
                        {
                            mToast.setText("No internet connection detected. Please check your network connection" +
                                    " and try again.");
                            mToast.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the user's email and id to this deal's share endpoint. Both callbacks are empty, so
     * the outcome is never shown to the user. Unlike the wishlist requests, it sends no custom
     * headers.
     */
    private void saveSharedDetails()
    {
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://api.dealsapp.example/deals/" + deal.getDealID() + "/share", new Response.Listener<String>() {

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
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", HomeActivity.getUSER_EMAIL());
                params.put("user_id", HomeActivity.getUSER_ID());
                return params;
            }
        };


        AppController.getInstance().addToRequestQueue(req);
    }


    /**
     * The background step only posts an "Added to your basket!" toast to the UI thread.
     * onPostExecute then dismisses progress, raises the basket count by one, adds the deal id to
     * the basket list, refreshes the options menu and navigates back.
     */
    private class AddedToBasket extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity()!=null)
                        Toast.makeText(getActivity(), "Added to your basket!", 3000).show();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.dismiss();

            // The basket size and the basket list are separate values, so both are updated
            // together here to stay in step.
            HomeActivity.setBasketSize(HomeActivity.getBasketSize() + 1);
            HomeActivity.getUSER_BASKET().add(deal.getDealID());
            getActivity().invalidateOptionsMenu();
            if (getActivity()!=null)
                getActivity().onBackPressed();

        }
    }
}
