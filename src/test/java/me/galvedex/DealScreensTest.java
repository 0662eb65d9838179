/*
 * Opens a deal's tabbed screen from the All list and checks each page against the test server:
 * details and sharing on the first page, shop text on About, the image gallery on Photos, and the
 * map with directions on Location. Wishlist hearts are checked on the deal page and on list rows,
 * including the server's stored list read back through get(), and the no-network case. Icon state
 * is read through a Robolectric shadow and image URLs through a reflected private field.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** A deal's tabbed screen, reached by tapping the first row of All (d07, The Hoppy Owl). */
public class DealScreensTest extends AppTestCase {

	private HomeActivity home;

	/**
	 * Signs in, opens Eat and returns the All list as given by rows(), keeping the activity in
	 * home for the later steps.
	 */
	private ListView openEat() throws Exception {
		home = signIn();
		home.findViewById(R.id.iVEat).performClick();
		idle();
		return rows(tab(home, 0), R.id.dealslist, 2);
	}

	/** Taps the first row of All and returns the deal screen's page `tab`. */
	private View openDeal(int tab) throws Exception {
		ListView list = openEat();
		// The top fragment is captured before the tap, so the wait ends only once a different
		// fragment is on top. By then the shop details request for shop_id=5 must have been sent.
		final Fragment eat = top(home);
		tapRow(list, 0);
		waitUntil(() -> top(home) != eat);
		assertTrue(server.requests().contains("GET /shops.json?shop_id=5"));
		return tab(home, tab).getView();
	}


	/**
	 * Returns the drawable resource id the background was created from, so the wishlist state can
	 * be compared against R.drawable ids.
	 */
	private static int icon(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The URL the view was last given (Volley 1.2.1 has no getter for it). */
	private static String imageUrl(NetworkImageView view) throws Exception {
		java.lang.reflect.Field url = NetworkImageView.class.getDeclaredField("mUrl");
		url.setAccessible(true);
		return (String) url.get(view);
	}


	/** Share opens a chooser around the share text and posts the share to the server. */
	private void assertShares(View page) throws Exception {
		// The chooser is the next started activity, and the actual send intent is nested inside it
		// under EXTRA_INTENT. The share POST is sent asynchronously, so the test waits for it.
		page.findViewById(R.id.buttonShare).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("The Hoppy Owl - All \"house\" beers at half price."));
		waitUntil(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /deals/d07/share ")));
	}

	/**
	 * The first heart tap turns the icon active, POSTs uid 1001 and deal d07, and the server's
	 * list then contains d07. A second tap turns it back, and the server returns "[]".
	 */
	@Test
	public void dealShowsItsDetailsSharesAndTogglesTheWishlist() throws Exception {
		View deal = openDeal(0);
		assertEquals("The Hoppy Owl, Malleswaram", text(deal, R.id.storename));
		assertEquals("All \"house\" beers at half price.", text(deal, R.id.dealdescription));
		assertEquals("Ages 21+. Not valid on quiz night.", text(deal, R.id.fineprint));
		assertTrue(text(deal, R.id.time).startsWith("Ends in "));
		assertShares(deal);

		final View heart = deal.findViewById(R.id.iVWishlist);
		assertEquals(R.drawable.ic_wishlist, icon(heart));
		heart.performClick();
		waitUntil(() -> icon(heart) == R.drawable.ic_wishlist_active);
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /wishlists ")
				&& r.contains("uid=1001") && r.contains("deal_id=d07")));
		assertTrue(get("/wishlists.json?uid=1001").contains("\"d07\""));

		heart.performClick();
		waitUntil(() -> icon(heart) == R.drawable.ic_wishlist);
		assertEquals("[]", get("/wishlists.json?uid=1001"));

		// Offline, the heart only says so.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The request count is taken before the offline tap, so any request the tap sent would
		// show as a difference. The icon must also stay inactive.
		int sent = server.requests().size();
		heart.performClick();
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No internet connection detected."));
		assertEquals(R.drawable.ic_wishlist, icon(heart));
		assertEquals(sent, server.requests().size());
	}

	@Test
	public void heartOnARowAddsThatRowsDeal() throws Exception {
		final ListView list = openEat();
		list.getChildAt(1).findViewById(R.id.iVWishlist).performClick();
		waitUntil(() -> icon(list.getChildAt(1).findViewById(R.id.iVWishlist)) == R.drawable.ic_wishlist_active);
		assertEquals(R.drawable.ic_wishlist, icon(list.getChildAt(0).findViewById(R.id.iVWishlist)));
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /wishlists ")
				&& r.contains("uid=1001") && r.contains("deal_id=d04")));
		assertTrue(get("/wishlists.json?uid=1001").contains("\"d04\""));
		assertFalse(get("/wishlists.json?uid=1001").contains("\"d07\""));
	}

	@Test
	public void aboutTabShowsTheShopAndShares() throws Exception {
		// About shows the shop description and the end time, and shares the same way as the first
		// page.
		View about = openDeal(1);
		assertEquals("Six house beers on tap and a quiz night every Wednesday.", text(about, R.id.shopdetails));
		assertTrue(text(about, R.id.time).startsWith("Ends in "));
		assertShares(about);
	}

	@Test
	public void photosTabHasAThumbnailPerImageAndATapShowsItLarge() throws Exception {
		// Three shop images give three thumbnails. The large view starts on the first image, and a
		// tap on thumbnail index 2 or 1 swaps it to that image's URL, read back with imageUrl().
		View photos = openDeal(2);
		LinearLayout thumbnails = (LinearLayout) photos.findViewById(R.id.llShopImages);
		NetworkImageView large = (NetworkImageView) photos.findViewById(R.id.iVLarge);
		assertEquals(3, thumbnails.getChildCount());
		assertEquals("https://images.deals.example/shops/5-front.jpg", imageUrl(large));
		thumbnails.getChildAt(2).performClick();
		assertEquals("https://images.deals.example/shops/5-garden.jpg", imageUrl(large));
		thumbnails.getChildAt(1).performClick();
		assertEquals("https://images.deals.example/shops/5-taps.jpg", imageUrl(large));
	}

	@Test
	public void locationTabMarksTheShopAndTheInfoWindowOpensDirections() throws Exception {
		// The most recently added marker is the one checked. The marker and the camera both sit on
		// the shop at zoom 11, compared within 1e-4.
		View location = openDeal(3);
		GoogleMap map = ((MapView) location.findViewById(R.id.map)).getMap();
		assertFalse(map.getMarkers().isEmpty());
		Marker marker = map.getMarkers().get(map.getMarkers().size() - 1);
		assertEquals("Get Directions", marker.getTitle());
		assertEquals(13.0035, marker.getPosition().latitude, 1e-4);
		assertEquals(77.571, marker.getPosition().longitude, 1e-4);
		assertEquals(11f, map.getCameraPosition().zoom, 0f);
		assertEquals(13.0035, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(77.571, map.getCameraPosition().target.longitude, 1e-4);
		assertEquals("41 Sampige Road, Malleswaram, Bangalore 560003", text(location, R.id.shopaddress));
		assertEquals("Call: 9845010005", text(location, R.id.shopcontact));

		// Tapping the info window starts an ACTION_VIEW intent whose daddr parameter is
		// "latitude,longitude". The two halves are parsed and compared with the same tolerance.
		map.clickInfoWindow(marker);
		Intent directions = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		Uri uri = directions.getData();
		assertEquals("http://maps.google.com/maps", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
		String[] to = uri.getQueryParameter("daddr").split(",");
		assertEquals(13.0035, Double.parseDouble(to[0]), 1e-4);
		assertEquals(77.571, Double.parseDouble(to[1]), 1e-4);
	}
}
