package me.galvedex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import dealsapi.DealsApiServer;
import me.galvedex.app.AppController;

/**
 * Runs the app against the deals API stand-in, started for each test with galvedex.api pointing
 * at it, and signs in as Ada (user 1001).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected DealsApiServer server;

	/** Drives the HomeActivity that signIn opened (pause, resume, recreate). */
	protected ActivityController<HomeActivity> homeController;

	@Before
	public void startServer() throws Exception {
		server = DealsApiServer.start(0);
		System.setProperty("galvedex.api", server.address());
		System.setProperty("galvedex.signin.id", "1001");
		System.setProperty("galvedex.signin.email", "ada@example.com");
		System.setProperty("galvedex.signin.name", "Ada Lovelace");
		System.setProperty("galvedex.signin.token", "token-1001");
		// The app's static state outlives a test in this JVM.
		HomeActivity.USER_WISHLIST.clear();
		HomeActivity.USER_PROMOCODES.clear();
		HomeActivity.getUSER_BASKET().clear();
		HomeActivity.setBasketSize(0);
		HomeActivity.setBasketLoaded(false);
		HomeActivity.GalvedexBasket = false;
		HomeActivity.nearMeChecked = false;
		HomeActivity.status = "everything";
		for (Class<?> list : new Class<?>[] { RestaurantsFragment.class, CafesFragment.class, PubsFragment.class })
			for (String flag : new String[] { "isNearMeChecked", "isLiveChecked" }) {
				java.lang.reflect.Field field = list.getDeclaredField(flag);
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("galvedex.api");
	}

	/** Taps "Log in with Facebook" on the launcher and returns the HomeActivity it opens. */
	protected HomeActivity signIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.buttonLogin).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		homeController = Robolectric.buildActivity(HomeActivity.class, next).setup();
		idle();
		return homeController.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while answers come from the server. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	protected static Fragment top(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Shows page `index` of the tabbed screen on top and returns its fragment. */
	protected static Fragment tab(HomeActivity home, int index) {
		TabsFragment tabs = (TabsFragment) top(home);
		ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.pager);
		pager.setCurrentItem(index);
		idle();
		return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	/** Waits for the list of the fragment to show at least `rows` rows. */
	protected static ListView rows(final Fragment fragment, int listId, final int rows) throws Exception {
		final ListView list = (ListView) fragment.getView().findViewById(listId);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= rows && list.getChildCount() >= rows;
			}
		});
		return list;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The server's answer to a GET, as the tests check what it holds. */
	protected String get(String path) throws Exception {
		try (InputStream in = new URL(server.address() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected static void tapRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	protected static Cache.Entry entry(byte[] data, long serverDate) {
		Cache.Entry entry = new Cache.Entry();
		entry.data = data;
		entry.serverDate = serverDate;
		entry.ttl = entry.softTtl = System.currentTimeMillis() + 3600000;
		return entry;
	}

	/**
	 * Caches, as a fresh answer to each URL, The Hoppy Owl's deal (d07) without its fine print, then
	 * a copy of it without its name.
	 */
	protected void cacheDealWithoutFinePrintThenOneWithoutName(String... urls) throws Exception {
		JSONObject deal = new JSONArray(get("/deals.json?shop_type=pub&sort=view_count")).getJSONObject(0);
		deal.remove("fine_print");
		JSONObject nameless = new JSONObject(deal.toString());
		nameless.remove("deal_name");
		byte[] body = new JSONArray().put(deal).put(nameless).toString().getBytes(StandardCharsets.UTF_8);
		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		cache.initialize();
		for (String url : urls)
			cache.put(url, entry(body, System.currentTimeMillis()));
	}

	/** Runs `step` while the app's requests wait unsent, then sends them and waits for their answers. */
	protected static void holdRequests(Runnable step) throws Exception {
		RequestQueue queue = AppController.getInstance().getRequestQueue();
		final Set<Request<?>> held = ConcurrentHashMap.newKeySet();
		RequestQueue.RequestEventListener track = new RequestQueue.RequestEventListener() {
			public void onRequestEvent(Request<?> request, int event) {
				if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
					held.add(request);
				else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
					held.remove(request);
			}
		};
		queue.addRequestEventListener(track);
		queue.stop();
		step.run();
		queue.start();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return held.isEmpty();
			}
		});
		queue.removeRequestEventListener(track);
	}
}
