/*
 * Drives the Eat lists of a signed-in home screen through the UI and checks them against the
 * request log of the test's deals server. Helpers open a tab, tick the filter dialog, submit a
 * toolbar search and poll a list until it holds a given deal count. Assertions then compare the
 * requested query strings and the set of shop names shown. Several tests seed the Volley cache
 * under the request URLs held in the constants, so those strings must equal the URLs the app
 * requests or the seeded entries are not the ones it reads.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import dealsapi.DealsApiServer;
import me.galvedex.app.AppController;

public class DealListsTest extends AppTestCase {

	/**
	 * Base of every list URL. Each constant below is a full request URL used as a cache key, so
	 * its parameters must stay in the same order as the app's request for the key to match.
	 */
	private static final String API = "https://api.deals.example/deals.json?";
	private static final String ALL = API + "category_name=eat&sort=view_count";
	private static final String RESTAURANTS = API + "shop_type=restaurant";
	private static final String CAFES = API + "shop_type=cafe";
	private static final String PUBS = API + "shop_type=pub";
	private static final String SEARCH_OWL = API + "category_name=eat&query=owl&sort=view_count";

	/**
	 * Set by openEat or signIn at the start of a test; search() reads its toolbar, so one of those
	 * must run first.
	 */
	private HomeActivity home;

	/**
	 * Signs in, taps the Eat tile and returns the tab at the given index. idle() lets the tile's
	 * fragment change finish before the tab is looked up. The requests the tests check show index
	 * 0 as All, 1 as Restaurants, 2 as Cafes and 3 as Pubs.
	 */
	private Fragment openEat(int tab) {
		home = signIn();
		home.findViewById(R.id.iVEat).performClick();
		idle();
		return tab(home, tab);
	}

	/** Opens the filter dialog of a list, ticks the boxes asked for and answers with `button`. */
	private void filter(Fragment list, boolean live, boolean nearMe, int button) {
		// The dialog is fetched as the latest alert dialog, so this click must be the last thing
		// that opened one.
		list.getView().findViewById(R.id.buttonFilter).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(live);
		((CheckBox) dialog.findViewById(R.id.checkBox2)).setChecked(nearMe);
		// BUTTON_POSITIVE applies the ticked boxes and reloads; BUTTON_NEGATIVE closes the dialog
		// and leaves the list as it was.
		dialog.getButton(button).performClick();
		idle();
	}

	/** Types `text` into the Search action of the toolbar and submits it. */
	private void search(String text) {
		// Finds the action by its title rather than an id, and throws if no item carries that
		// title.
		Menu menu = home.toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if ("Search".equals(String.valueOf(item.getTitle()))) {
				// The action view is expanded before its SearchView is used; the true argument to
				// setQuery also submits the query.
				item.expandActionView();
				((SearchView) item.getActionView()).setQuery(text, true);
				idle();
				return;
			}
		}
		throw new AssertionError("no Search action on the toolbar");
	}

	/**
	 * Builds each row fresh from the adapter with a null convert view, so off-screen deals count
	 * too. Being a set, repeated shop names collapse: the Restaurants list holds 3 deals but
	 * yields 2 names.
	 */
	private static Set<String> shops(ListView list) {
		Set<String> shops = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shops.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.storename)).getText().toString());
		return shops;
	}

	private static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	/** Waits for the deal list of the fragment to hold exactly `count` deals, some of them shown. */
	private static ListView deals(Fragment fragment, final int count) throws Exception {
		final ListView list = (ListView) fragment.getView().findViewById(R.id.dealslist);
		// Polls instead of asserting because loads finish asynchronously. A count above or below
		// the wanted one keeps it waiting, and childCount > 0 also needs a layout pass, so
		// getChildAt works on the returned list.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0;
			}
		});
		return list;
	}

	/**
	 * The fragment's view is looked up again on each poll, and the wait ends once the view is
	 * VISIBLE.
	 */
	private static void waitForView(final Fragment fragment, final int id) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	/**
	 * All is sorted by view count, so child 0 is the most-viewed deal. It shows an "Ends in" time
	 * and the exclusive badge, and the adapter holds 8 deals in all.
	 */
	@Test
	public void allEatDealsListMostViewedFirst() throws Exception {
		ListView list = rows(openEat(0), R.id.dealslist, 2);
		assertTrue(server.requests().contains("GET /deals.json?category_name=eat&sort=view_count"));
		View first = list.getChildAt(0);
		assertEquals("The Hoppy Owl, Malleswaram", ((TextView) first.findViewById(R.id.storename)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.time)).getText().toString().startsWith("Ends in "));
		assertEquals(View.VISIBLE, first.findViewById(R.id.iVExclusive).getVisibility());
		assertEquals(8, list.getAdapter().getCount());
	}

	@Test
	public void filterLiveNearMeReloadsTheListAndCancelKeepsIt() throws Exception {
		// A last known GPS fix is planted before Eat opens. With Near me ticked, latitude 12.9716
		// and longitude 77.5946 go into the request as location=12.9716,77.5946, together with
		// radius=5 and status=live.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(12.9716);
		here.setLongitude(77.5946);
		shadowOf((LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Fragment all = openEat(0);
		deals(all, 8);

		// Cancel must leave the same fragment instance at tab 0, still with its 8 deals.
		filter(all, true, true, DialogInterface.BUTTON_NEGATIVE);
		assertSame(all, tab(home, 0));
		deals(all, 8);

		// OK reloads with the live and location filters, which narrows 8 deals to 3.
		filter(all, true, true, DialogInterface.BUTTON_POSITIVE);
		ListView list = deals(tab(home, 0), 3);
		assertTrue(server.requests().contains(
				"GET /deals.json?category_name=eat&status=live&radius=5&location=12.9716,77.5946&sort=view_count"));
		assertEquals(set("The Hoppy Owl, Malleswaram", "Bean There Cafe, Church Street", "Copper Pot Kitchen, MG Road"),
				shops(list));
	}

	/**
	 * A search for "owl" opens a results screen with one deal. Back restores All with 8 deals. A
	 * search for "sushi" matches nothing, so the empty view shows and the adapter holds 0 items.
	 */
	@Test
	public void searchShowsTheMatchingDealsOrTheEmptyView() throws Exception {
		deals(openEat(0), 8);
		search("owl");
		// The results come up as a separate fragment on top, and its own toolbar title is read
		// from that fragment's view.
		Fragment results = top(home);
		assertTrue(results instanceof SearchResultsFragment);
		assertEquals("Search Results", ((TextView) results.getView().findViewById(R.id.toolbar_title)).getText().toString());
		ListView list = deals(results, 1);
		assertTrue(server.requests().contains("GET /deals.json?category_name=eat&query=owl&sort=view_count"));
		assertEquals(set("The Hoppy Owl, Malleswaram"), shops(list));

		home.onBackPressed();
		idle();
		deals(tab(home, 0), 8);
		search("sushi");
		waitForView(top(home), R.id.emptyview);
		assertEquals(0, ((ListView) top(home).getView().findViewById(R.id.dealslist)).getAdapter().getCount());
	}

	@Test
	public void restaurantsTabListsRestaurantDealsAndFiltersThemWithItsOwnDialog() throws Exception {
		Fragment restaurants = openEat(1);
		ListView list = deals(restaurants, 3);
		assertTrue(server.requests().contains("GET /deals.json?shop_type=restaurant"));
		assertEquals(set("Copper Pot Kitchen, MG Road", "Spice Route Diner, Whitefield"), shops(list));

		// Near me with no known location is left out of the request.
		filter(restaurants, true, true, DialogInterface.BUTTON_POSITIVE);
		// Waits for the exact query, since requests reach the log asynchronously. No location was
		// planted in this test, so the live filter adds only status=live, and the list drops from
		// 3 deals to 2.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.requests().contains("GET /deals.json?shop_type=restaurant&status=live");
			}
		});
		deals(restaurants, 2);
		// Each logged request is checked, the first load included.
		for (String request : server.requests())
			assertFalse(request, request.contains("radius"));
	}

	/**
	 * Cafes: 3 deals from 2 distinct shops, fetched with shop_type=cafe.
	 */
	@Test
	public void cafesTabListsCafeDeals() throws Exception {
		ListView list = deals(openEat(2), 3);
		assertTrue(server.requests().contains("GET /deals.json?shop_type=cafe"));
		assertEquals(set("Bean There Cafe, Church Street", "Filter House, Hebbal"), shops(list));
	}

	/**
	 * Pubs: 2 deals, each from a different shop.
	 */
	@Test
	public void pubsTabListsPubDeals() throws Exception {
		ListView list = deals(openEat(3), 2);
		assertTrue(server.requests().contains("GET /deals.json?shop_type=pub"));
		assertEquals(set("The Hoppy Owl, Malleswaram", "Barrel & Brew, Electronic City"), shops(list));
	}

	/**
	 * The server stops after sign-in but before Eat opens, so the list requests fail. The All and
	 * Restaurants tabs must both show their empty views.
	 */
	@Test
	public void aServerErrorShowsTheEmptyViewOfTheLists() throws Exception {
		home = signIn();
		server.stop();
		home.findViewById(R.id.iVEat).performClick();
		idle();
		waitForView(tab(home, 0), R.id.emptyview);
		waitForView(tab(home, 1), R.id.emptyview);
	}

	/**
	 * Every URL the four tabs and the owl search request is seeded before Eat opens. Each tab and
	 * the search results must then hold exactly one deal.
	 */
	@Test
	public void aDealWithoutFinePrintIsListedAndOneWithoutANameEndsTheList() throws Exception {
		home = signIn();
		cacheDealWithoutFinePrintThenOneWithoutName(ALL, RESTAURANTS, CAFES, PUBS, SEARCH_OWL);
		home.findViewById(R.id.iVEat).performClick();
		idle();
		for (int tab = 0; tab < 4; tab++)
			assertListsOnlyTheFirstDeal(tab(home, tab));
		tab(home, 0);
		search("owl");
		assertListsOnlyTheFirstDeal(top(home));
	}

	/**
	 * The progress bar must also be GONE, so a list that stops early cannot leave its spinner
	 * running.
	 */
	private static void assertListsOnlyTheFirstDeal(Fragment fragment) throws Exception {
		assertEquals(set("The Hoppy Owl, Malleswaram"), shops(deals(fragment, 1)));
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.progressBarCircularIndetermininate).getVisibility());
	}

	/**
	 * Cafes and Pubs first fail with the server down. A new server is started, and after pause and
	 * resume both lists must reload and hide their empty views.
	 */
	@Test
	public void listsThatFailedToLoadLoadAgainWhenTheAppResumes() throws Exception {
		home = signIn();
		server.stop();
		home.findViewById(R.id.iVEat).performClick();
		idle();
		Fragment cafes = tab(home, 2), pubs = tab(home, 3);
		waitForView(cafes, R.id.emptyview);
		waitForView(pubs, R.id.emptyview);

		server = DealsApiServer.start(0);
		// The new server's address is put into the galvedex.api property before the resume, so the
		// reload can reach it.
		System.setProperty("galvedex.api", server.address());
		homeController.pause().resume();
		deals(cafes, 3);
		deals(pubs, 2);
		assertEquals(View.GONE, cafes.getView().findViewById(R.id.emptyview).getVisibility());
		assertEquals(View.GONE, pubs.getView().findViewById(R.id.emptyview).getVisibility());
	}

	/**
	 * A search submitted with category "shop" must request category_name=shop, not eat. Later, an
	 * owl search must bypass a stale cached answer.
	 */
	@Test
	public void searchKeepsItsCategoryAndRefetchesAnExpiredAnswer() throws Exception {
		deals(openEat(0), 8);
		home.searchSubmitted("handloom", "shop");
		idle();
		assertEquals(set("Loom & Thread, Basavanagudi"), shops(deals(top(home), 1)));
		assertTrue(server.requests().contains("GET /deals.json?category_name=shop&query=handloom&sort=view_count"));

		home.onBackPressed();
		idle();
		deals(tab(home, 0), 8);
		Cache.Entry expired = entry(get("/deals.json?shop_type=pub&sort=view_count").getBytes(StandardCharsets.UTF_8), 0);
		// Volley treats an entry as expired when its ttl is before the current time in
		// milliseconds, and as needing a refresh when its softTtl is. A value of 1 is both, so the
		// owl search must go to the server and show 1 deal instead of the cached pubs.
		expired.ttl = expired.softTtl = 1;
		AppController.getInstance().getRequestQueue().getCache().put(SEARCH_OWL, expired);
		search("owl");
		assertEquals(set("The Hoppy Owl, Malleswaram"), shops(deals(top(home), 1)));
		assertTrue(server.requests().contains("GET /deals.json?category_name=eat&query=owl&sort=view_count"));
	}

	/**
	 * Both cache entries hold the pub list. The Restaurants entry is 16 minutes old, one past the
	 * 15 in the test name, and must be refetched. The Cafes entry is dated now and is served from
	 * cache with no cafe request, so it shows the 2 pub deals.
	 */
	@Test
	public void shopTypeListsRefetchCacheOlderThan15MinutesAndOnPullToRefresh() throws Exception {
		home = signIn();
		byte[] pubs = get("/deals.json?shop_type=pub&sort=view_count").getBytes(StandardCharsets.UTF_8);
		long now = System.currentTimeMillis();
		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		cache.initialize();
		cache.put(RESTAURANTS, entry(pubs, now - 16 * 60000));
		cache.put(CAFES, entry(pubs, now));

		home.findViewById(R.id.iVEat).performClick();
		idle();
		ListView restaurants = deals(tab(home, 1), 3);
		assertTrue(server.requests().contains("GET /deals.json?shop_type=restaurant"));
		assertEquals(set("Copper Pot Kitchen, MG Road", "Spice Route Diner, Whitefield"), shops(restaurants));

		Fragment cafes = tab(home, 2);
		ListView list = deals(cafes, 2);
		assertEquals(set("The Hoppy Owl, Malleswaram", "Barrel & Brew, Electronic City"), shops(list));
		assertFalse(server.requests().contains("GET /deals.json?shop_type=cafe"));

		// SwipeRefreshLayout keeps its listener in the private field mListener and has no getter.
		// Reflection fetches it so onRefresh can be called directly instead of a swipe. The Cafes
		// tab must then request its list and show 3 fresh deals.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(cafes.getView().findViewById(R.id.swipe_refresh_layout)))
				.onRefresh();
		list = deals(cafes, 3);
		assertTrue(server.requests().contains("GET /deals.json?shop_type=cafe"));
		assertEquals(set("Bean There Cafe, Church Street", "Filter House, Hebbal"), shops(list));
	}
}
