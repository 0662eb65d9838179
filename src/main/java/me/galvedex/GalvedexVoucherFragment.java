/*
 * Shows a voucher view of a deal whose deal object and shop id arrive as fragment arguments.
 * onCreateView fills the deal fields but hides every content view, and onResume then loads the
 * shop record. getShopDetails uses a fresh Volley cache entry if one exists, otherwise it queues a
 * network request; both paths end in parseJsonShop. parseJsonShop makes the views visible and
 * fills in the address and phone. The screen stays empty until shop data arrives, and it stays
 * empty if loading or parsing fails before the views are shown.
 */
package me.galvedex;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.DealDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalvedexVoucherFragment extends Fragment{

    public static final String TAG = "GalvedexVoucherFragment";

    DealDetails deal;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    NetworkImageView dealimage;
    TextView fineprint, fineprintheader;
    TextView storename;
    TextView dealdescription;
    TextView time, address, phone;
    Toolbar toolbar;
    /**
     * Read from the "Shop" long argument, where getLong yields 0 if the argument is absent. It is
     * appended to URL_SHOP, and the result serves as both the cache key and the request URL.
     */
    long shopId;

    /**
     * Ends with the query parameter name, so the id is concatenated directly, giving for example
     * "...shop_id=42".
     */
    private String URL_SHOP = "https://api.dealsapp.example/shops.json?shop_id=";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives activity recreation and onCreate is not run again, so deal
        // and shopId keep their values from the first creation.
        setRetainInstance(true);
        // Required for this fragment to receive the home/up item in onOptionsItemSelected.
        setHasOptionsMenu(true);
        deal = getArguments().getParcelable("Deal");
        shopId = getArguments().getLong("Shop");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back. Every item returns true, so this fragment consumes all menu
        // selections.
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        deal = getArguments().getParcelable("Deal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.galvedex_voucher, container, false);


        dealimage = (NetworkImageView) root.findViewById(R.id.dealimage);
        fineprint= (TextView) root.findViewById(R.id.fineprint);
        fineprintheader = (TextView) root.findViewById(R.id.fineprintheader);
        storename = (TextView) root.findViewById(R.id.storename);
        dealdescription = (TextView) root.findViewById(R.id.dealdescription);
        time = (TextView) root.findViewById(R.id.validity);
        address = (TextView) root.findViewById(R.id.address);
        phone = (TextView) root.findViewById(R.id.phone);

        dealimage.setImageUrl(deal.getImageurl(),imageLoader);
        dealimage.setDefaultImageResId(R.drawable.placeholder_new);
        dealimage.setErrorImageResId(R.drawable.placeholder_new);

        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Installs the layout's toolbar as the support action bar with its own title hidden, using
        // the custom title view instead; the hosting activity must be an ActionBarActivity for
        // these casts.
        if (toolbar != null) {
            ((ActionBarActivity)getActivity()).setSupportActionBar(toolbar);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbarTitle.setText("Your Bribe");
            ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Everything is hidden so the deal fields and shop fields appear together once
        // parseJsonShop succeeds.
        dealimage.setVisibility(View.GONE);
        fineprintheader.setVisibility(View.GONE);
        fineprint.setVisibility(View.GONE);
        storename.setVisibility(View.GONE);
        dealdescription.setVisibility(View.GONE);
        time.setVisibility(View.GONE);
        address.setVisibility(View.GONE);
        phone.setVisibility(View.GONE);

        storename.setText(deal.getShopName() + ", "+ deal.getLocality());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("IST"));

        dateFormat.format(new Date(deal.getStartTime()));
        dateFormat.format(new Date(deal.getEndTime()));
        // A live deal gets the time left until its end in green text, an upcoming one its time to
        // start, and any other status keeps the layout's text.
        if (deal.getStatus().equalsIgnoreCase("live")) {
            time.setText("Ends in " + DateFormatter.getTimeString(deal.getEndTime()));
                time.setTextColor(Color.parseColor("#90a304"));
        }else if (deal.getStatus().equalsIgnoreCase("upcoming")){
            time.setText("Starts in "+ deal.getTimeToStart());
        }

        // Unlike the detail screen, fine print equal to "null" is replaced with a visible
        // placeholder.
        if (!deal.getFinePrint().equals("null"))
            fineprint.setText(deal.getFinePrint());
        else
            fineprint.setText("No description.");

        dealdescription.setText(deal.getDescription());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ActionBarActivity) getActivity()).setTitle("GALVEDEX DETAILS");
        // Runs on every resume; a fresh cache entry avoids a network call.
        getShopDetails();

    }

    private void getShopDetails()
    {
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        String url = URL_SHOP + shopId;
        Cache.Entry entry = cache.get(url);
        // Only a non-expired entry is used. Its bytes are decoded as UTF-8 and parsed as an array.
        // Failures are only printed, so the views stay hidden.
        if (entry != null && !entry.isExpired()){
            //found data in cache
            try {
                String data = new String(entry.data, "UTF-8");
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    parseJsonShop(jsonArray, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }else{

            JsonArrayRequest jsonReq = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // A null response is ignored and the views stay hidden.
                            if (response != null) {
                                parseJsonShop(response, 0);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Toast only while attached, because the error may arrive after the fragment
                    // left its activity.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });

            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Reads only the first array element. An empty array makes get(0) throw JSONException, which
     * is caught and shows a toast before any view becomes visible.
     */
    private void parseJsonShop(JSONArray response, int position) {
        try {
            new ArrayList<>();
            JSONObject feedObj = (JSONObject) response.get(0);

            dealimage.setVisibility(View.VISIBLE);
            fineprint.setVisibility(View.VISIBLE);
            storename.setVisibility(View.VISIBLE);
            dealdescription.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            address.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);
            fineprintheader.setVisibility(View.VISIBLE);

            address.setText(feedObj.getString("location"));
            // getLong accepts a number or a numeric string; anything else throws into the catch.
            // By then the views are already visible, with the address filled and the phone left as
            // in the layout.
            phone.setText(feedObj.getLong("phone_number") + "");

        } catch (JSONException e) {
            e.printStackTrace();
            if (getActivity() != null)
                Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
}
