/*
 * Hosts every screen in R.id.container, each opened by replace with a back-stack entry, so Back
 * returns to the screen before it. Its static fields hold the signed-in user, wishlist, promo
 * codes, basket and list filters; they outlive any one activity and are read or changed by the
 * fragments, adapters and FilterDialogFragment. setUser has to run before this activity opens,
 * which Login does. Choosing a deal first fetches its shop and only then opens the tabbed deal
 * screen. A back-stack listener puts this activity's toolbar back after popping to a screen that
 * has none of its own.
 */
package me.galvedex;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import me.galvedex.app.AppController;
import me.galvedex.app.ProgressDialogCreator;
import me.galvedex.data.DealDetails;
import me.galvedex.data.ShopDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every screen under its own Toolbar and holds the signed-in user's state that the
 * fragments and adapters read. Each screen goes on the back stack.
 */
public class HomeActivity extends ActionBarActivity implements
		HomeFragment.OnCategorySelectedListener,
		DealsFragment.OnGalvedexSelectedListener,
		DealsFragment.OnSearchSubmittedListener,
		RestaurantsFragment.OnGalvedexSelectedListener,
		CafesFragment.OnGalvedexSelectedListener,
		PubsFragment.OnGalvedexSelectedListener,
		SearchResultsFragment.OnGalvedexSelectedListener,
		WishlistFragment.OnGalvedexSelectedListener,
		PromotionsFragment.OnGalvedexSelectedListener,
		GalvedexBasketFragment.OnBasketGalvedexSelectedListener {

	/**
	 * The shop id is appended as is, so shop 42 gives "...shops.json?shop_id=42"; when
	 * galvedex.api is set, AppController swaps the scheme and host but keeps the path and query.
	 */
	private static final String URL_SHOP = "https://api.deals.example/shops.json?shop_id=";

	/**
	 * Null until setUser runs.
	 */
	private static String USER_ID, USER_EMAIL, PROFILE_NAME, TOKEN;
	public static ArrayList<String> USER_WISHLIST = new ArrayList<String>();
	public static Set<String> USER_PROMOCODES = new LinkedHashSet<String>();
	/**
	 * Shared with callers through getUSER_BASKET, which returns this list itself rather than a
	 * copy, so clearing it there empties the basket here.
	 */
	private static ArrayList<String> USER_BASKET = new ArrayList<String>();
	private static int basketSize;
	/**
	 * The basket count shows in the menu only once this is true.
	 */
	private static boolean basketLoaded;
	/**
	 * True hides the basket menu item.
	 */
	public static boolean GalvedexBasket;
	// Set by FilterDialogFragment
	static boolean nearMeChecked;
	/**
	 * Either "everything" or "live", as FilterDialogFragment sets it; screens receive it as their
	 * "status" argument when they open.
	 */
	static String status = "everything";

	Toolbar toolbar;
	String category;
	/**
	 * The back-stack size at the last change, so the listener can tell a pop (smaller count) from
	 * a push.
	 */
	int backStackCount;

	public static void setUser(String id, String email, String name, String token) {
		USER_ID = id;
		USER_EMAIL = email;
		PROFILE_NAME = name;
		TOKEN = token;
	}

	public static String getUSER_ID() {
		return USER_ID;
	}

	public static String getUSER_EMAIL() {
		return USER_EMAIL;
	}

	public static String getPROFILE_NAME() {
		return PROFILE_NAME;
	}

	public static String getTOKEN() {
		return TOKEN;
	}

	public static ArrayList<String> getUSER_BASKET() {
		return USER_BASKET;
	}

	public static int getBasketSize() {
		return basketSize;
	}

	public static void setBasketSize(int size) {
		basketSize = size;
	}

	public static boolean isBasketLoaded() {
		return basketLoaded;
	}

	public static void setBasketLoaded(boolean loaded) {
		basketLoaded = loaded;
	}

	public static boolean isNearMeChecked() {
		return nearMeChecked;
	}

	/**
	 * The last known location of any enabled provider, or null when none has a fix.
	 */
	public static Location getCurrentLocation() {
		LocationManager manager = (LocationManager) AppController.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked, in the order the manager lists them; the first one
		// with a stored fix wins, even if another has a newer one.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null)
				return location;
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		toolbar = (Toolbar) findViewById(R.id.toolbar_home);
		setSupportActionBar(toolbar);

		// Search, basket and voucher screens install their own toolbar; coming back to a screen
		// without one, this one returns.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						int count = getSupportFragmentManager().getBackStackEntryCount();
						Fragment top = getSupportFragmentManager().findFragmentById(R.id.container);
						// Going from 2 entries to 1 is a pop; the toolbar comes back only if the
						// fragment now showing has no R.id.toolbar in its view.
						if (count < backStackCount && top.getView().findViewById(R.id.toolbar) == null) {
							setSupportActionBar(toolbar);
							getSupportActionBar().show();
						}
						backStackCount = count;
					}
				});

		// On recreation the fragment manager restores the container itself, so adding here again
		// would place a second HomeFragment on top.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new HomeFragment()).commit();
	}

	private void open(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).addToBackStack(null).commit();
	}

	@Override
	public void categorySelected(String category) {
		// Kept so FilterDialogFragment can reopen the same category after the filters change.
		this.category = category;
		Bundle args = new Bundle();
		args.putString("category", category);
		// The filter is read only when the screen opens, so a change shows only after reopening.
		args.putString("status", status);
		// Titles pair with the page classes by index: "Cafes" is the page of CafesFragment.
		open(TabsFragment.newInstance(args, new String[] { "All", "Restaurants", "Cafes", "Pubs" },
				DealsFragment.class, RestaurantsFragment.class, CafesFragment.class, PubsFragment.class));
	}

	@Override
	public void galvedexSelected(int position, final DealDetails deal, long shopId) {
		// Stopped on both the success and the error path, so the spinner never stays up.
		final ProgressDialogCreator loading = new ProgressDialogCreator();
		loading.startLoading(this);
		JsonArrayRequest jsonReq = new JsonArrayRequest(URL_SHOP + shopId,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						loading.stopLoading();
						try {
							// Only the first shop in the answer is used; an empty array throws
							// JSONException and ends in the toast, with no screen opened.
							JSONObject shop = response.getJSONObject(0);
							JSONArray urls = shop.getJSONArray("images");
							ArrayList<String> images = new ArrayList<String>();
							for (int i = 0; i < urls.length(); i++)
								images.add(urls.getString(i));

							Bundle args = new Bundle();
							args.putParcelable("Deal", deal);
							// Coordinates are narrowed to float, and a missing key also throws
							// JSONException.
							args.putParcelable("Shop", new ShopDetails(shop.getString("about"),
									shop.getString("location"), shop.getLong("phone_number"),
									(float) shop.getDouble("latitude"),
									(float) shop.getDouble("longitude"), images));
							// Every page of the deal screen gets the same deal and shop.
							open(TabsFragment.newInstance(args,
									new String[] { "Bribe", "About", "Photos", "Location" },
									GalvedexFragment.class, AboutShopFragment.class,
									ShopPhotosFragment.class, LocationFragment.class));
						} catch (JSONException e) {
							somethingWentWrong();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loading.stopLoading();
						somethingWentWrong();
					}
				});
		AppController.getInstance().addToRequestQueue(jsonReq);
	}

	private void somethingWentWrong() {
		Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void searchSubmitted(String query, String category) {
		Bundle args = new Bundle();
		args.putString("query", query);
		args.putString("category", category);
		args.putString("status", status);
		open(Fragment.instantiate(this, SearchResultsFragment.class.getName(), args));
	}

	@Override
	public void basketGalvedexSelected(int position, DealDetails deal, long shopId) {
		Bundle args = new Bundle();
		args.putParcelable("Deal", deal);
		// Only the shop id travels here; no shop is fetched before opening.
		args.putLong("Shop", shopId);
		open(Fragment.instantiate(this, GalvedexVoucherFragment.class.getName(), args));
	}

	@Override
	public void promoGalvedexSelected(int position, DealDetails deal, long shopId) {
		Bundle args = new Bundle();
		args.putParcelable("Deal", deal);
		open(Fragment.instantiate(this, PromoGalvedexFragment.class.getName(), args));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		MenuItem basket = menu.findItem(R.id.action_basket);
		// With basketSize 3 the title becomes "Basket (3)"; before the basket loads, the title
		// from the menu resource stays.
		if (basketLoaded)
			basket.setTitle("Basket (" + basketSize + ")");
		basket.setVisible(!GalvedexBasket);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_basket:
			open(new GalvedexBasketFragment());
			return true;
		case R.id.action_wishlist:
			open(new WishlistFragment());
			return true;
		case R.id.action_promotions:
			open(new PromotionsFragment());
			return true;
		case R.id.action_notifications:
			open(new NotificationsFragment());
			return true;
		case R.id.action_send_galvedex:
			open(new SendGalvedexFragment());
			return true;
		case R.id.action_about:
			open(new AboutFragment());
			return true;
		default:
			// Ids not handled here go to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}
}
