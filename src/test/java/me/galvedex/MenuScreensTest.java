/*
 * Exercises the screens behind the options menu (wishlist, basket, voucher, notifications, the
 * feedback form and About) against the test server. Server state is seeded directly with form
 * POSTs through send(), then checked afterwards through the request log and get(). holdRequests
 * wraps steps that must happen before the server answers: a second wishlist heart, two basket
 * deletes, and a screen recreation after a feedback submit.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.galvedex.adapter.GalvedexBasketAdapter;
import me.galvedex.app.AppController;
import me.galvedex.data.DealDetails;

/** The screens of the options menu. */
public class MenuScreensTest extends AppTestCase {

	private HomeActivity home;

	/**
	 * Signs in, clicks the menu item with the given id, idles so the fragment change runs, and
	 * returns the top fragment.
	 */
	private Fragment openMenu(int item) {
		home = signIn();
		shadowOf(home).clickMenuItem(item);
		idle();
		return top(home);
	}

	/** Puts d07 and d03 in Ada's basket as vouchers, then opens Basket from the menu. */
	private ListView openBasket() throws Exception {
		// Vouchers for d07 and d03 are posted before sign-in so that signing in finds both. The
		// wait covers the basket count arriving asynchronously.
		for (String deal : new String[] { "d07", "d03" })
			send("//vouchers", "uid=1001&provider=Facebook&deal_id=" + deal);
		home = signIn();
		waitUntil(() -> HomeActivity.getBasketSize() == 2);
		shadowOf(home).clickMenuItem(R.id.action_basket);
		idle();
		return rows(top(home), R.id.dealslist, 2);
	}

	private void send(String path, String form) throws Exception {
		// Posts the form body straight to the test server, without going through the app. Any
		// status other than 200 fails the test.
		HttpURLConnection post = (HttpURLConnection) new URL(server.address() + path).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());
	}

	private List<String> posts(String path) {
		// The trailing space after the path prevents a prefix match, so posts("/wishlists") does
		// not also count "POST /wishlists/remove" lines.
		return server.requests().stream().filter(r -> r.startsWith("POST " + path + " ")).collect(Collectors.toList());
	}


	/**
	 * d07 and d03 are seeded both on the server and in HomeActivity.USER_WISHLIST, and the
	 * wishlist screen must request uid 1001 and list both.
	 */
	@Test
	public void myWishlistListsTheDealsRemovesOnOkOnlyAndOpensADeal() throws Exception {
		for (String deal : new String[] { "d07", "d03" }) {
			send("/wishlists", "uid=1001&provider=Facebook&deal_id=" + deal);
			HomeActivity.USER_WISHLIST.add(deal);
		}
		final Fragment wishlist = openMenu(R.id.action_wishlist);
		final ListView list = rows(wishlist, R.id.dealslist, 2);
		assertTrue(server.requests().contains("GET /wishlists.json?uid=1001&provider=Facebook"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("The Hoppy Owl, Malleswaram", text(list.getChildAt(0), R.id.storename));
		assertEquals("Spice Route Diner, Whitefield", text(list.getChildAt(1), R.id.storename));

		// A heart on a wishlist row asks before removing anything. Cancel must close the dialog
		// and keep both rows.
		list.getChildAt(0).findViewById(R.id.iVWishlist).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove bribe from wishlist?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ask.isShowing());
		assertEquals(2, list.getAdapter().getCount());

		// A second heart tapped before the server has answered the OK opens nothing.
		holdRequests(() -> {
			// OK on row 0 sends the removal. The heart on row 1 then opens no new dialog, so the
			// latest dialog is still the closed one.
			list.getChildAt(0).findViewById(R.id.iVWishlist).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			list.getChildAt(1).findViewById(R.id.iVWishlist).performClick();
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		});
		// Once the held answer arrives, the list drops to the one remaining deal.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Spice Route Diner, Whitefield", text(list.getChildAt(0), R.id.storename));

		// Tapping the remaining row opens that deal's TabsFragment showing the same shop.
		tapRow(list, 0);
		waitUntil(() -> top(home) != wishlist);
		assertTrue(top(home) instanceof TabsFragment);
		assertEquals("Spice Route Diner, Whitefield", text(tab(home, 0).getView(), R.id.storename));

		// Only OK sent a removal, so the server still holds d03.
		assertEquals(1, posts("/wishlists/remove").size());
		assertTrue(posts("/wishlists/remove").get(0).contains("deal_id=d07"));
		String held = get("/wishlists.json?uid=1001");
		assertFalse(held.contains("\"d07\""));
		assertTrue(held.contains("\"d03\""));
	}

	@Test
	public void wishlistListsADealWithoutFinePrintAndStopsAtOneWithoutAName() throws Exception {
		// The wishlist URL for uid 1001 is seeded, and the list must stop at one row with the
		// spinner hidden.
		cacheDealWithoutFinePrintThenOneWithoutName("https://api.shopdeals.example/wishlists.json?uid=1001&provider=Facebook");
		Fragment wishlist = openMenu(R.id.action_wishlist);
		ListView list = rows(wishlist, R.id.dealslist, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("The Hoppy Owl, Malleswaram", text(list.getChildAt(0), R.id.storename));
		assertEquals(View.GONE, wishlist.getView().findViewById(R.id.progressBarCircularIndetermininate).getVisibility());
	}

	@Test
	public void basketDeletesRowsShowsEmptyAndBackBringsTheHomeToolbar() throws Exception {
		final ListView list = openBasket();
		View basket = top(home).getView();
		assertEquals("Bribe Basket", text(basket, R.id.toolbar_title));
		assertEquals("The Hoppy Owl, Malleswaram", text(list.getChildAt(0), R.id.storename));
		assertEquals("Spice Route Diner, Whitefield", text(list.getChildAt(1), R.id.storename));
		View empty = basket.findViewById(R.id.emptyview);
		assertEquals(View.GONE, empty.getVisibility());
		assertNotNull(AppController.getInstance().getRequestQueue().getCache()
				.get("https://api.shopdeals.example/deals.json?basket=1001&sort=earliest"));

		list.getChildAt(0).findViewById(R.id.iVBasketDelete).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, HomeActivity.getBasketSize());
		assertTrue(posts("/bribe_baskets/remove").get(0).contains("deal_id=d07"));
		assertTrue(posts("/bribe_baskets/remove").get(0).contains("user_id=1001"));
		assertEquals("Spice Route Diner, Whitefield", text(list.getChildAt(0), R.id.storename));

		// Home keeps the count that the basket left.
		home.onBackPressed();
		idle();
		// The count the delete left shows in the menu title as "Basket (1)".
		assertEquals("Basket (1)", home.toolbar.getMenu().findItem(R.id.action_basket).getTitle());
		shadowOf(home).clickMenuItem(R.id.action_basket);
		idle();
		final ListView rest = rows(top(home), R.id.dealslist, 1);
		rest.getChildAt(0).findViewById(R.id.iVBasketDelete).performClick();
		// Deleting the last row leaves 0 rows, a count of 0, the empty view and an empty basket on
		// the server.
		waitUntil(() -> rest.getAdapter().getCount() == 0);
		assertEquals(0, HomeActivity.getBasketSize());
		assertEquals(View.VISIBLE, top(home).getView().findViewById(R.id.emptyview).getVisibility());
		assertEquals("[]", get("/deals.json?basket=1001"));

		home.onBackPressed();
		idle();
		assertTrue(top(home) instanceof HomeFragment);
		assertEquals(View.VISIBLE, home.toolbar.getVisibility());
		// The subtitle set through the support action bar is read back from home.toolbar, which
		// shows that the home toolbar is the action bar again.
		home.getSupportActionBar().setSubtitle("back home");
		assertEquals("back home", home.toolbar.getSubtitle());

		// Opened again with nothing in it: the empty view.
		shadowOf(home).clickMenuItem(R.id.action_basket);
		idle();
		final View none = top(home).getView().findViewById(R.id.emptyview);
		waitUntil(() -> none.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aRecycledBasketRowShowsAnUpcomingDealInItsOwnColour() throws Exception {
		for (String deal : new String[] { "d07", "d02" })
			send("//vouchers", "uid=1001&provider=Facebook&deal_id=" + deal);
		openMenu(R.id.action_basket);
		ListView list = rows(top(home), R.id.dealslist, 2);
		TextView upcoming = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.validity);
		TextView recycled = (TextView) list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.validity);
		assertTrue(recycled.getText().toString().startsWith("Starts in "));
		assertEquals(upcoming.getCurrentTextColor(), recycled.getCurrentTextColor());
	}

	@Test
	public void deletingTwoRowsBeforeTheFirstAnswerRemovesBoth() throws Exception {
		final ListView list = openBasket();
		// A second adapter is built over a list of the first two items, and both deletes are
		// clicked inside holdRequests. That list ends empty, the basket count is 0 and the server
		// basket is "[]", so the second delete is not lost while the first is pending.
		ArrayList<DealDetails> feed = new ArrayList<DealDetails>();
		for (int i = 0; i < 2; i++)
			feed.add((DealDetails) list.getAdapter().getItem(i));
		final GalvedexBasketAdapter adapter = new GalvedexBasketAdapter(home, feed, new View(home));
		holdRequests(() -> {
			adapter.getView(0, null, list).findViewById(R.id.iVBasketDelete).performClick();
			adapter.getView(1, null, list).findViewById(R.id.iVBasketDelete).performClick();
		});
		assertTrue(feed.isEmpty());
		assertEquals(0, HomeActivity.getBasketSize());
		assertEquals("[]", get("/deals.json?basket=1001"));
	}

	@Test
	public void voucherShowsTheDealAndItsShop() throws Exception {
		// The test waits for the address view to turn visible before reading the deal and shop
		// fields.
		tapRow(openBasket(), 0);
		final View voucher = top(home).getView();
		assertTrue(top(home) instanceof GalvedexVoucherFragment);
		waitUntil(() -> voucher.findViewById(R.id.address).getVisibility() == View.VISIBLE);
		assertEquals("Your Bribe", text(voucher, R.id.toolbar_title));
		assertEquals("The Hoppy Owl, Malleswaram", text(voucher, R.id.storename));
		assertTrue(text(voucher, R.id.validity).startsWith("Ends in "));
		assertEquals("Ages 21+. Not valid on quiz night.", text(voucher, R.id.fineprint));
		assertEquals("All \"house\" beers at half price.", text(voucher, R.id.dealdescription));
		assertEquals("41 Sampige Road, Malleswaram, Bangalore 560003", text(voucher, R.id.address));
		assertEquals("9845010005", text(voucher, R.id.phone));

		// Back on the basket, which has its own toolbar: the home one stays hidden.
		home.onBackPressed();
		idle();
		assertEquals(View.GONE, home.toolbar.getVisibility());

		// A deal without fine print.
		tapRow(rows(top(home), R.id.dealslist, 2), 1);
		final View other = top(home).getView();
		waitUntil(() -> other.findViewById(R.id.address).getVisibility() == View.VISIBLE);
		assertEquals("Spice Route Diner, Whitefield", text(other, R.id.storename));
		// The second deal has no fine print and shows "No description." in its place.
		assertEquals("No description.", text(other, R.id.fineprint));
		assertEquals("22 ITPL Main Road, Whitefield, Bangalore 560066", text(other, R.id.address));
		assertEquals("9845010002", text(other, R.id.phone));
	}

	@Test
	public void voucherSaysSoWhenItsShopCannotBeLoaded() throws Exception {
		// The server stops after the basket has loaded, so only the voucher's shop request fails,
		// and that failure ends in the error toast.
		ListView list = openBasket();
		server.stop();
		tapRow(list, 0);
		waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void notificationsListTheUsersAndEveryonesOrTheEmptyView() throws Exception {
		// The user's notifications are requested by email and show three rows with the empty view
		// GONE. Reopening the screen with the server stopped shows the empty view.
		ListView list = rows(openMenu(R.id.action_notifications), R.id.notificationslist, 3);
		assertTrue(server.requests().contains("GET /notifications.json?user=ada@example.com"));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Welcome", text(list.getChildAt(0), R.id.notificationtitle));
		assertEquals("Thanks for joining! New deals go live every day.", text(list.getChildAt(0), R.id.notificationalert));
		assertEquals("Weekend specials", text(list.getChildAt(1), R.id.notificationtitle));
		assertEquals("Voucher ready", text(list.getChildAt(2), R.id.notificationtitle));
		assertEquals("Your voucher for Two-for-one thalis is waiting in your basket.",
				text(list.getChildAt(2), R.id.notificationalert));
		assertEquals(View.GONE, top(home).getView().findViewById(R.id.emptyview).getVisibility());

		home.onBackPressed();
		idle();
		server.stop();
		shadowOf(home).clickMenuItem(R.id.action_notifications);
		idle();
		final View empty = top(home).getView().findViewById(R.id.emptyview);
		waitUntil(() -> empty.getVisibility() == View.VISIBLE);
	}

	@Test
	public void iWantABribeFromNeedsTextThenPostsItThanksAndGoesBack() throws Exception {
		View form = openMenu(R.id.action_send_galvedex).getView();
		form.findViewById(R.id.submit_feedback_button).performClick();
		assertEquals("Please tell us where you'd like a galvedex from.", ShadowToast.getTextOfLatestToast());
		assertTrue(top(home) instanceof SendGalvedexFragment);

		((EditText) form.findViewById(R.id.session_feedback_comments)).setText("the dosa stall by the lake");
		form.findViewById(R.id.submit_feedback_button).performClick();
		waitUntil(() -> top(home) instanceof HomeFragment);
		assertTrue(ShadowToast.showedToast("We'll do our best! Thanks!"));
		List<String> feedbacks = posts("/feedbacks");
		assertEquals(1, feedbacks.size());
		// The log holds the form-encoded body, so it is URL-decoded before the spaced text is
		// matched.
		assertTrue(URLDecoder.decode(feedbacks.get(0), StandardCharsets.UTF_8)
				.contains("comments=I want a galvedex from : the dosa stall by the lake"));
	}

	@Test
	public void aFeedbackAnsweredAfterTheScreenWasRecreatedIsKept() throws Exception {
		final View form = openMenu(R.id.action_send_galvedex).getView();
		((EditText) form.findViewById(R.id.session_feedback_comments)).setText("the dosa stall by the lake");
		// The answer to the submit arrives only after the activity is recreated, and exactly one
		// feedback POST must still be logged.
		holdRequests(() -> {
			form.findViewById(R.id.submit_feedback_button).performClick();
			homeController.recreate();
		});
		assertEquals(1, posts("/feedbacks").size());
	}

	@Test
	public void aboutUsHighlightsItsFirstNineCharacters() {
		// The about_us text carries a single foreground span from 0 to 9. The end is exclusive, so
		// the span covers the first nine characters.
		TextView about = (TextView) openMenu(R.id.action_about).getView().findViewById(R.id.whatsnext);
		assertEquals(home.getString(R.string.about_us), about.getText().toString());
		Spanned text = (Spanned) about.getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(0xffe33627, spans[0].getForegroundColor());
		assertEquals(0, text.getSpanStart(spans[0]));
		assertEquals(9, text.getSpanEnd(spans[0]));
	}
}
