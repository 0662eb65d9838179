/*
 * Shows a promo code screen: the user enters a code, it is sent to a deals web service, and the
 * deals that come back are listed. On resume, if the list is empty and
 * HomeActivity.USER_PROMOCODES has entries, the stored codes are joined with commas and fetched in
 * one request. Both request paths pass their JSON to parseJsonFeed, which appends to the list
 * behind PromosAdapter and installs the row click handler. A tapped deal hides the list and goes
 * to the host activity through OnGalvedexSelectedListener, which onAttach requires. onCreateView
 * must run first, since every later step uses the views and adapter it builds.
 */
package me.galvedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.galvedex.adapter.PromosAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;
import me.galvedex.utils.NetUtils;
import me.galvedex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsFragment extends Fragment {


	ProgressBarCircularIndeterminate circularIndeterminate;
	ImageView about;
	EditText eTPromo;
	Button applyPromo;
	/**
	 * Responses only ever add to this list and never clear it, so deals from a newly applied code
	 * appear after those already shown; a new list is made each time the view is created.
	 */
	private ArrayList<DealDetails> dealDetails;
	PromosAdapter listAdapter;
	OnGalvedexSelectedListener mCallback;
	/**
	 * Holds the list's saved scroll state, taken just before the adapter is set and restored right
	 * after.
	 */
	Parcelable state;
	ListView list;
	String promoCode;
	/**
	 * Stored codes joined with commas, for example "A,B,C", sent as one query value.
	 */
	String appliedPromoCodes;
	long shopId;

	private static final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Called with the tapped row position, the deal at that position and its shop id.
	 */
	public interface OnGalvedexSelectedListener{
		public void promoGalvedexSelected(int position,DealDetails dealDetails,long shopId);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// The host activity must implement OnGalvedexSelectedListener. A failed cast is rethrown
			// with a message naming the activity.
			mCallback=(OnGalvedexSelectedListener) activity;
		}

		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+" must implement OnGalvedexSelectedListener");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root=(ViewGroup) inflater.inflate(R.layout.fragment_promotions, null);
		circularIndeterminate=(ProgressBarCircularIndeterminate) root.findViewById(R.id.progressBarCircularIndetermininate);
		// The spinner stays hidden until a stored-code request starts; parseJsonFeed or the error
		// listener hides it again.
		circularIndeterminate.setVisibility(View.GONE);
		about=(ImageView) root.findViewById(R.id.iVQuestion);
		eTPromo=(EditText) root.findViewById(R.id.eTPromo);
		applyPromo=(Button) root.findViewById(R.id.button_apply_promo);
		list=(ListView) root.findViewById(R.id.dealslist);
		dealDetails = new ArrayList<DealDetails>();
		// The adapter is given dealDetails; later code adds to that list and then calls
		// notifyDataSetChanged so rows refresh.
		listAdapter = new PromosAdapter(getActivity(), dealDetails);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		((ActionBarActivity) getActivity()).setTitle("Promotions");
		// Listeners are set again on every resume, replacing the ones set before.
		about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAboutDialog();
			}
		});

		applyPromo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				promoCode=eTPromo.getText().toString();
				// Checks run in order: empty input, then connectivity, then whether the code is
				// already stored, and only then the network request.
				if(!Utils.isEmptyString(promoCode)){
					Utils.hideSoftKeyboard(getActivity());
					if(NetUtils.canConnect(getActivity())){
						//check if this promocode is already applied by the user
						if(HomeActivity.USER_PROMOCODES.contains(promoCode)){
							Toast.makeText(getActivity(), "You have already used this promo code.", 1000).show();
						}
						else{
							applyNewPromoCode(promoCode);
						}
					}
					else{
						Toast.makeText(getActivity(), "No internet connection detected. Please check your connection and try again",1000).show();
					}
				}
				else{
					Toast.makeText(getActivity(), "Please enter a promo code.", 1000).show();
				}
			}
		});
		// A ListView with no adapter reports zero items, so this branch runs on the first resume
		// after the view is created, and again whenever the list is still empty.
		if(list.getCount() == 0){

			if(HomeActivity.USER_PROMOCODES.size() > 0)
			{
				loadUserPromoCodes();
			}
	
			if(list != null){
				//preserve state of list data
				state = list.onSaveInstanceState();
			}           
			list.setAdapter(listAdapter);
			list.onRestoreInstanceState(state); 
		}
	}

	/**
	 * Shows a one-button dialog explaining promo codes; OK only dismisses it.
	 */
	protected void showAboutDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setMessage("Enter a promo code to get exclusive bribes! Keep checking the notifications tab and our facebook page for new promo codes every week!");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Needs at least one stored code, because get(0) throws on an empty list; onResume checks size
	 * first. Codes X, Y, Z give "X,Y,Z", in the collection's iteration order.
	 */
	private void loadUserPromoCodes() {
		ArrayList<String> promoList = new ArrayList<String>(HomeActivity.USER_PROMOCODES);
		StringBuilder promoCodes = new StringBuilder(promoList.get(0));
		for(int i = 1 ;i < promoList.size(); i++)
		{
			promoCodes.append(","+ promoList.get(i));
		}
		appliedPromoCodes =  promoCodes.toString();
		getUserPromoDeals();
	}

	private void getUserPromoDeals() {
		// Passing "," as an allowed character keeps the separating commas literal while other
		// characters are percent-encoded, so "A B,C" becomes "A%20B,C".
		String url = "https://api.deals-service.example/deals.json?promo_codes="+ Uri.encode(appliedPromoCodes, ",") + "&uid=" + HomeActivity.getUSER_ID() + "&provider=Facebook";
		circularIndeterminate.setVisibility(View.VISIBLE);

		JsonArrayRequest jsonReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				response.length();
				if (response != null) {
					parseJsonFeed(response);
					listAdapter.notifyDataSetChanged();

					list.setVisibility(View.VISIBLE);
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				circularIndeterminate.setVisibility(View.GONE);
				if (getActivity() != null)
					Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
				){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/in.bribeme.v2");
				params.put("Authorization", "Token token=" + HomeActivity.getTOKEN());
				return params;
			};
		};
		int socketTimeout = 3000;//3 seconds
		// Volley grows the timeout by the backoff factor on each retry, so the up to three
		// attempts wait 3000, 9000 and 27000 ms.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2f);
		jsonReq.setRetryPolicy(policy);
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	//method to load deals based on a new promo code
	protected void applyNewPromoCode(final String newPromoCode) {
		// A single code is fully encoded, commas included, and sent with promo_first=true.
		String url="https://api.deals-service.example/deals.json?promo_codes=" + Uri.encode(newPromoCode) +"&promo_first=true"+ "&uid=" + HomeActivity.getUSER_ID() + "&provider=Facebook";
		JsonArrayRequest jsonReq = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// An empty array means the code matched no current deals, so it is reported as
				// expired and not stored. The toasts are skipped once the user has left the screen.
				if (response.length() == 0) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "This promo code has expired.", 1000).show();
				} else {
					if (response != null) {
						if (getActivity() != null)
							Toast.makeText(getActivity(), "Promo code applied successfully! Find your bribes below!", 1000).show();
						// The code is stored only after a non-empty reply, so a rejected or
						// expired code can be tried again; once stored, the apply button rejects
						// it locally.
						HomeActivity.USER_PROMOCODES.add(newPromoCode);
						parseJsonFeed(response);
						listAdapter.notifyDataSetChanged();

						list.setVisibility(View.VISIBLE);
					}
				}


			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// networkResponse is null when no HTTP reply arrived, for example after the
				// retries time out.
				NetworkResponse response =error.networkResponse;
				if(response!=null && getActivity() != null){
					// 404 means an unknown code and 403 an expired one. Any other status, a
					// failure with no response at all, or a screen already left shows nothing.
					if(response.statusCode==404){
						Toast.makeText(getActivity(), "You have entered an invalid promo code.", 1000).show();
					}
					else if(response.statusCode==403){
						Toast.makeText(getActivity(), "This promo code has expired.", 1000).show();
					}

				}

			}
		}
				){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/in.bribeme.v2");
				params.put("Authorization", "Token token=" + HomeActivity.getTOKEN());
				return params;
			};
		};
		int socketTimeout = 3000;//3 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 2f);
		jsonReq.setRetryPolicy(policy);
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	/**
	 * Each item must have every field read here; only fine_print may be missing or null. The "id"
	 * field is an object whose "$oid" string becomes the deal id.
	 */
	private void parseJsonFeed(JSONArray response) {

		// If an item fails to parse, items added before it stay in the list, and the spinner is
		// hidden all the same.
		try {
			for (int i = 0; i < response.length(); i++) {
				JSONObject feedObj = (JSONObject) response.get(i);
				JSONObject objectId=feedObj.getJSONObject("id");
				DealDetails item = new DealDetails();

				item.setDealName(feedObj.getString("deal_name"));
				item.setDescription(feedObj.getString("description"));
				item.setImageurl(feedObj.getString("image_url"));
				item.setLocality(feedObj.getString("shop_location"));
				item.setDealType(feedObj.getString("deal_type"));
				item.setDealID(objectId.getString("$oid"));
				item.setShopName(feedObj.getString("shop_name"));

				if(!feedObj.isNull("fine_print")){
					item.setFinePrint(feedObj.getString("fine_print"));

				}
				item.setShopId(feedObj.getLong("shop_id"));
				item.setStartTime(feedObj.getLong("starts_at_date"));
				item.setEndTime(feedObj.getLong("ends_at_date"));
				item.setStatus(feedObj.getString("status"));
				item.setTimeToStart(feedObj.getString("available_in"));


				dealDetails.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		circularIndeterminate.setVisibility(View.GONE);
		// With no deals at all the list is hidden; otherwise the rows are refreshed.
		if(dealDetails.size() == 0){
			list.setVisibility(View.GONE);
		}
		else
		{
			listAdapter.notifyDataSetChanged();
		}

		// The click handler is installed again after each response, replacing the one before.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				list.setVisibility(View.GONE);
				// The tapped position is used directly as an index into dealDetails.
				shopId = dealDetails.get(position).getShopId();
				mCallback.promoGalvedexSelected(position, dealDetails.get(position),shopId);

			}
		});
	}

}
