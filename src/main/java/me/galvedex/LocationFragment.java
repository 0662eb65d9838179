/*
 * Shows a shop's location on an embedded map, along with its address, phone number and deal
 * timing, and offers a share button. The deal and shop arrive as parcelables in the fragment
 * arguments and are read in onActivityCreated. onCreateView inflates the layout and creates the
 * MapView from the state that onCreate saved. The lifecycle callbacks then forward pause, resume
 * and destroy to that MapView. initializeMap depends on root and shopDetails already being set,
 * and places the marker and camera on the shop's coordinates; an info window tap opens directions.
 */
package me.galvedex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import me.galvedex.app.AppController;
import me.galvedex.data.DateFormatter;
import me.galvedex.data.ShopDetails;

/**
 * The map drawn comes from the inflated layout's MapView, not from the view the superclass builds;
 * super.onCreateView is called but its result is not returned.
 */
public class LocationFragment extends SupportMapFragment {

	/**
	 * Reassigned on every initializeMap run, and left null when no map could be obtained.
	 */
	private GoogleMap googleMap;
	MapView mapView;
	/**
	 * Saved state captured in onCreate and handed to mapView.onCreate, because a MapView must be
	 * given its owner's state explicitly.
	 */
	private Bundle bundle;
	me.galvedex.data.DealDetails dealDetails;
	ShopDetails shopDetails;

	TextView shopaddress, shopcontact, time;
	ImageView shoplocation;
	ProgressDialog progress;
	ViewGroup root;
	Button share;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// activitystring from where fragment called
		String activitystring = getArguments().getString("evs");

		// Retrieve the deal data based on the data sent from previous
		// fragment/activity
		dealDetails = getArguments()
				.getParcelable("Deal");

		// Must be present: initializeMap and onResume read the shop's coordinates, address and
		// phone without a null check.
		shopDetails = getArguments().getParcelable("Shop");

		// This works only because the fragment lifecycle runs onCreateView first, so root already
		// holds the layout that initializeMap searches.
		initializeMap();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = (ViewGroup) inflater
				.inflate(R.layout.shoplocation, container, false);
		share = (Button) root.findViewById(R.id.buttonShare);
		// Gets the MapView from the XML layout and creates it
		MapsInitializer.initialize(getActivity());

		mapView = (MapView) root.findViewById(R.id.map);
		// A MapView does not follow the fragment lifecycle by itself, so each stage is forwarded:
		// onCreate here, and onResume, onPause and onDestroy in the callbacks below.
		mapView.onCreate(bundle);

		shopaddress = (TextView) root.findViewById(R.id.shopaddress);
		shopcontact = (TextView) root.findViewById(R.id.shopcontact);
		time = (TextView) root.findViewById(R.id.time);

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so bundle is set by the time mapView.onCreate reads
		// it; it is null on a first launch.
		bundle = savedInstanceState;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarded so the MapView pauses together with the fragment.
		mapView.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The MapView is torn down with the fragment's view, because the view that owns it is
		// discarded here.
		mapView.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		mapView.onResume();
		// This runs on every resume as well as from onActivityCreated. Each run clears the map,
		// adds the marker and animates the camera again.
		initializeMap();
		shopaddress.setText(shopDetails.getAddress());
		shopcontact.setText("Call: " + shopDetails.getPhoneNumber());
		// The comparison ignores case. A status other than live or upcoming leaves the time view's
		// text and colour as the layout or a previous resume left them.
		if (dealDetails.getStatus().equalsIgnoreCase("live")) {
			time.setBackgroundColor(Color.parseColor("#b5cc06"));
			time.setText("Ends in "
					+ DateFormatter.getTimeString(dealDetails.getEndTime()));

		} else if (dealDetails.getStatus().equalsIgnoreCase("upcoming")) {
			time.setBackgroundColor(Color.rgb(227, 54, 39));
			time.setText("Starts in " + dealDetails.getTimeToStart());

		}
		// Puts the clock icon on the left of the text and nothing on the other three sides.
		time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0,
				0);
		
		// Setting the listener again on each resume replaces the earlier one, so one tap triggers
		// only one share.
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
										+ dealDetails.getShopName()
										+ " - "
										+ dealDetails.getDescription()
										+ " To avail the bribe, download the android app here! - https://play.google.com/store/apps/details?id=me.galvedex")
						.setType("text/plain");
				// The share record is queued before the chooser opens; its response and errors are
				// both ignored, so the chooser opens either way.
				saveSharedDetails();
				startActivity(Intent.createChooser(shareIntent, "Share via"));
			}

			private void saveSharedDetails() {

				StringRequest req = new StringRequest(Request.Method.POST,
						"https://api.deals.example/deals/" + dealDetails.getDealID() + "/share",
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						}) {

					// Volley sends these pairs as the form body of the POST; the email and user id
					// are read from HomeActivity's static getters at send time.
					public Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("email", HomeActivity.getUSER_EMAIL());
						params.put("user_id", HomeActivity.getUSER_ID());
						return params;
					};
				};
				// The request goes through the shared queue of the AppController singleton, and
				// onResponse runs later on the main thread.
				AppController.getInstance().addToRequestQueue(req);

			}

		});
	}

	private void initializeMap() {

		final double latitude = shopDetails.getLat();

		final double longitude = shopDetails.getLongi();

		// getMap can return null when the map cannot be created, and that case is handled just
		// below.
		googleMap = ((MapView) root.findViewById(R.id.map)).getMap();

		if (googleMap == null) {
			Toast.makeText(getActivity(),
					"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			return;
		}

		MarkerOptions marker = new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title("Get Directions");

		marker.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.ic_location_marker_b));

		// adding marker, in place of the one an earlier run added
		googleMap.clear();
		// The marker object is kept so its info window, titled "Get Directions", can be opened
		// right away.
		Marker locationMarker = googleMap.addMarker(marker);

		// Showing InfoWindow
		locationMarker.showInfoWindow();

		// Zoom 11 is centred on the shop, and animateCamera moves there from wherever the camera
		// currently is.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(latitude, longitude)).zoom(11).build();

		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));

		googleMap
				.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						// The lambda captures latitude and longitude as final locals. For example,
						// 12.5 and 77.25 give daddr=12.5,77.25, and a viewer handling ACTION_VIEW
						// opens directions to that point.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://maps.google.com/maps?daddr="
										+ latitude + "," + longitude));
						startActivity(intent);

					}
				});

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
					Toast.makeText(getActivity(),
							"Added to your basket!", 3000).show();
				}

			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();
			HomeActivity.setBasketSize(HomeActivity
					.getBasketSize() + 1);
			HomeActivity.getUSER_BASKET().add(
					dealDetails.getDealID());
			getActivity().invalidateOptionsMenu();
			getActivity().onBackPressed();
		}
	}
	

}
