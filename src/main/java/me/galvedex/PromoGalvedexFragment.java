/*
 * Shows one promo deal's image, shop, timing, fine print and description, and lets the user share
 * it or fetch a voucher code from the server. The deal is read from the fragment arguments in
 * onActivityCreated. onCreateView finds the views, and onResume fills them in and attaches the
 * button listeners. A voucher tap checks connectivity, queues a POST and shows a blocking progress
 * dialog. The response and error handlers then update the voucher button and dismiss that dialog.
 * The voucher and wishlist requests send the user's token in an Authorization header.
 */
package me.galvedex;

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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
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
import me.galvedex.utils.NetUtils;

public class PromoGalvedexFragment extends Fragment {

	TextView storename, dealdescription, time, fineprint;
	me.galvedex.data.DealDetails deal;
	NetworkImageView dealimage;
	/**
	 * Taken from the AppController singleton when the fragment is constructed, and used by
	 * dealimage to load the deal picture.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	/**
	 * Name of the private preferences file that onResume opens.
	 */
	public static final String TUTORIAL_PREFERENCES = "GalvedexTutPrefs";
	SharedPreferences sharedpreferences;

	SharedPreferences.Editor editor;
	private static final String VOLLEY_TAG = "BribeFragment";
	/**
	 * One reusable toast, created in onCreateView only when an activity is attached. The wishlist
	 * error handler changes its text and shows it again.
	 */
	Toast mToast;
	Button voucher, share;
	ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// activitystring from where fragment called
		String activitystring = getArguments().getString("evs");

		// Retrieve the deal data based on the data sent from previous
		// fragment/activity
		deal = getArguments().getParcelable("Deal");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater
				.inflate(R.layout.promo_dealdetails, container, false);

		if (getActivity() != null) {
			mToast = Toast.makeText(getActivity(), "", 1000);
		}

		dealimage = (NetworkImageView) root.findViewById(R.id.dealimage);
		fineprint = (TextView) root.findViewById(R.id.fineprint);
		storename = (TextView) root.findViewById(R.id.storename);
		dealdescription = (TextView) root.findViewById(R.id.dealdescription);
		time = (TextView) root.findViewById(R.id.time);
		voucher = (Button) root.findViewById(R.id.buttonVoucher);
		share = (Button) root.findViewById(R.id.buttonShare);
		return root;

	}

	public void onResume() {

		super.onResume();

		sharedpreferences = getActivity().getSharedPreferences(
				TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);

		// setImageUrl starts the load through the shared loader; the placeholder covers both the
		// default and the failed state.
		dealimage.setImageUrl(deal.getImageurl(), imageLoader);
		dealimage.setDefaultImageResId(R.drawable.placeholder_new);
		dealimage.setErrorImageResId(R.drawable.placeholder_new);

		storename.setText(deal.getShopName() + ", " + deal.getLocality());
		storename.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food,
				0, 0, 0);

		if (deal.getStatus().equalsIgnoreCase("live")) {
			time.setBackgroundColor(Color.parseColor("#b5cc06"));
			time.setText("Ends in "
					+ DateFormatter.getTimeString(deal.getEndTime()));
		} else if (deal.getStatus().equalsIgnoreCase("upcoming")) {
			time.setBackgroundColor(Color.rgb(227, 54, 39));
			time.setText("Starts in " + deal.getTimeToStart());
		}

		time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0,
				0);
		
		// The literal text "null" counts as no fine print; in that case the view keeps the text
		// from the layout.
		if(!deal.getFinePrint().equals("null"))
			fineprint.setText(deal.getFinePrint());
		dealdescription.setText(deal.getDescription());
		
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				createShareIntent();
			}

			private void createShareIntent() {
				Intent shareIntent = new Intent(Intent.ACTION_SEND)
						.putExtra(
								Intent.EXTRA_TEXT,
								"Hey! I found this amazing 'bribe' that I'd like to share with you! "
										+ deal.getShopName()
										+ " - "
										+ deal.getDescription()
										+ " To avail the bribe, download the android app here! - https://play.google.com/store/apps/details?id=me.galvedex")
						.setType("text/plain");
				saveSharedDetails();
				startActivity(Intent.createChooser(shareIntent, "Share via"));
			}

		});

		voucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// A request is made only when NetUtils.canConnect reports a connection; otherwise
				// the user gets a toast and nothing is queued.
				if (NetUtils.canConnect(getActivity())) {

					// The request is queued before progress is assigned. This still works because
					// Volley posts its callbacks to the main thread, and they cannot run until
					// this click handler returns.
					generateVoucherCode();
					progress = new ProgressDialog(getActivity());
					progress.setMessage("Please Wait");
					// Not cancelable, so the dialog stays up until a response or error handler
					// dismisses it.
					progress.setCancelable(false);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.show();

				} else {
					if (getActivity() != null)
						Toast.makeText(
								getActivity(),
								"No network connection detected. Please make sure you are connected to the internet and try again",
								1000).show();
				}
			}
		});

	}

	protected void generateVoucherCode() {

		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.deals.example//vouchers", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				// The screen and its dialog are gone if the user left it, e.g. by rotating.
				if (getActivity() == null)
					return;
				// The response body becomes the button text as is. Disabling the button stops a
				// second voucher request from this screen.
				voucher.setText(response);
				voucher.setTextColor(Color.WHITE);
				voucher.setEnabled(false);
				if (progress.isShowing())
					progress.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if (getActivity() == null)
					return;
				final NetworkResponse networkResponse = error.networkResponse;
				// networkResponse is null when no HTTP reply arrived, for example on a timeout;
				// then only the dialog is dismissed.
				if (networkResponse != null) {
					// Only status 403 marks the promo as expired; any other status just closes the
					// dialog.
					if (networkResponse.statusCode == 403) {
						Toast.makeText(getActivity(), "Promo code expired.",
								1000).show();
						voucher.setText("Expired!");
						voucher.setTextColor(Color.WHITE);
						voucher.setEnabled(false);
						if (progress.isShowing())
							progress.dismiss();
					}
				}
				// After the 403 branch has already dismissed the dialog, isShowing is false, so
				// this does nothing.
				if (progress.isShowing())
					progress.dismiss();

			}

		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Both headers are built again for every request, so a changed token from
				// HomeActivity.getTOKEN is picked up.
				Map<String, String> headers = new HashMap<String, String>();

				headers.put("Accept", "application/in.bribeme.v2");
				headers.put("Authorization", "Token token=" + HomeActivity.getTOKEN());

				return headers;
			}

			// Sent as the form body; deal_id comes from the deal shown on this screen.
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", HomeActivity.getUSER_ID());
				params.put("provider", "Facebook");
				params.put("deal_id", deal.getDealID());
				return params;
			};

		};
		AppController.getInstance().addToRequestQueue(req);

	}

	protected void removeFromWishlist(final String dealID) {

		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.deals.example/wishlists/remove", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The local wishlist entry is removed only after the server answers with success;
				// the contains check makes an absent id a no-op.
				if (HomeActivity.USER_WISHLIST.contains(dealID)) {
					HomeActivity.USER_WISHLIST.remove(dealID);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// The toast is shown only while the fragment is attached to an activity.
				if (getActivity() != null) {
					mToast.setText("Something went wrong. Please try again.");
					mToast.show();
				}

			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();

				headers.put("Accept", "application/in.bribeme.v2");
				headers.put("Authorization", "Token token=" + HomeActivity.getTOKEN());

				return headers;
			}

			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", HomeActivity.getUSER_ID());
				params.put("provider", "Facebook");
				params.put("deal_id", deal.getDealID());
				return params;
			};

		};
		AppController.getInstance().addToRequestQueue(req);

	}

	/**
	 * Records a share on the server for the shown deal; both the result and any error are ignored,
	 * so sharing never waits on it.
	 */
	private void saveSharedDetails() {

		StringRequest req = new StringRequest(Request.Method.POST,
				"https://api.deals.example/deals/" + deal.getDealID() + "/share",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {

			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", HomeActivity.getUSER_EMAIL());
				params.put("user_id", HomeActivity.getUSER_ID());
				return params;
			};
		};
		AppController.getInstance().addToRequestQueue(req);

	}

	private class AddedToBasket extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... strings) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "Added to your basket!",
								3000).show();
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
			if (getActivity() != null)
				getActivity().onBackPressed();
		}
	}

}
