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

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import dealsapi.DealsApiServer;

/**
 * Runs the app against the deals API stand-in, started for each test with galvedex.api pointing
 * at it, and signs in as Ada (user 1001).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected DealsApiServer server;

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
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		idle();
		return home;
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
}
