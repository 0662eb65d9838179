/*
 * Home screen with three category images: only the eat image leads on, through the host's
 * categorySelected, while the other two show a "coming soon" toast. Each resume sets up the
 * preferences, the title and a reusable toast, shows a one-time tutorial overlay and wires the
 * images. It then fetches the user's basket once and stores its size in HomeActivity. The basket
 * comes from the Volley cache when there is an entry, otherwise from a request; both success and
 * failure end by calling setupUi again.
 */
package me.galvedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;

import me.galvedex.app.AppController;
import me.galvedex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeFragment extends Fragment {

	/**
	 * Holds the host activity, cast in onAttach; the eat image's click handler calls it.
	 */
	OnCategorySelectedListener mCallback;
	ImageView eat, shop, services;
	SharedPreferences sharedpreferences;
	SharedPreferences.Editor editor;
	public static final String TUTORIAL_PREFERENCES = "HomeTutPrefs";
	/**
	 * One toast for all image taps, so a new tap replaces the text instead of stacking toasts; it
	 * is made in onResume, which setupUi's listeners depend on.
	 */
	Toast mToast;
	TextView tv;
	public static final String TAG = "HOMEFRAGMENT";

	public interface OnCategorySelectedListener {
		public void categorySelected(String category);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnCategorySelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCategorySelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_main, container,
				false);
		eat = (ImageView) rootView.findViewById(R.id.iVEat);
		shop = (ImageView) rootView.findViewById(R.id.iVShop);
		services = (ImageView) rootView.findViewById(R.id.iVServices);
		return rootView;

	}

	private void showOverlay() {

		final Dialog dialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar);
		// The "Tutorial" key is written before the dialog shows, so the overlay is not offered
		// again on later resumes.
		editor = sharedpreferences.edit();
		editor.putBoolean("Tutorial", true);
		editor.commit();
		dialog.setContentView(R.layout.home_fragment_tutorial);
		RelativeLayout layout = (RelativeLayout) dialog
				.findViewById(R.id.overlayLayout);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	private void setActionbarTitle(String title) {
		TextView titleTxtView = (TextView) getActivity().getActionBar()
				.getCustomView().findViewById(R.id.tVAbTitle);
		titleTxtView.setText(title);
	}

	@Override
	public void onResume() {

		sharedpreferences = getActivity().getSharedPreferences(
				TUTORIAL_PREFERENCES, Context.MODE_PRIVATE);
		((ActionBarActivity) getActivity()).setTitle("Home");
		mToast = Toast.makeText(getActivity(), "", 1000);
		Utils.hideSoftKeyboard(getActivity());

		super.onResume();

		if (!sharedpreferences.contains("Tutorial")) {
			showOverlay();
		}
		
			// Wires the images right away, so they respond before the basket loads.
			setupUi();
			// The basket is loaded once; later changes keep the count in HomeActivity up to date.
			if (!HomeActivity.isBasketLoaded())
				getBasket();

	}

	private void getBasket() {

		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		// The user id goes into the URL, so each user has a separate cache entry.
		String url = "https://api.deals.example/deals.json?basket="
				+ HomeActivity.getUSER_ID();
		Cache.Entry entry = cache.get(url);
		if (entry != null) {
			try {
				String data = new String(entry.data, "UTF-8");

				try {
					getBasketSize(new JSONArray(data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {

			JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {

					if (response != null)
						getBasketSize(response);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the listeners are set again and the basket stays unloaded, so the
					// next resume tries again.
					setupUi();
				}

			});

			AppController.getInstance().addToRequestQueue(jsonReq);
		}
	}

	private void getBasketSize(JSONArray jsonArray) {

		// The basket size is the number of array elements; the loaded flag stops later resumes
		// from fetching it.
		HomeActivity.setBasketSize(jsonArray.length());
		HomeActivity.setBasketLoaded(true);
		Toast.makeText(getActivity(), jsonArray.length() + "", 1000).show();

		setupUi();
        // Has the activity rebuild its options menu after the basket size has been stored.
        getActivity().invalidateOptionsMenu();
	}

	/**
	 * Only assigns click listeners, so repeated calls just set the same listeners again.
	 */
	private void setupUi() {
		eat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels any "coming soon" toast before the host switches to the eat category.
				mToast.cancel();
				mCallback.categorySelected("eat");
			}
		});

		shop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mToast.setText("Bribes in this category coming soon!");
				mToast.show();
			}
		});

		services.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mToast.setText("Bribes in this category coming soon!");
				mToast.show();
			}
		});
	}

}
