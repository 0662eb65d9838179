/*
 * Drives the promotions screen through Robolectric against the test server. Each test signs in,
 * opens the promotions menu item, types a code and clicks apply. It then checks the toasts, the
 * rendered deal rows, the requests the server logged and the static HomeActivity.USER_PROMOCODES
 * set. A code applied for the first time is requested with promo_first=true, and codes already
 * remembered are requested without it when the screen opens. The voucher tests start from
 * openPromoDeal and then move the server clock or hold replies to reach expiry and late-answer
 * cases.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class PromotionsTest extends AppTestCase {

	/**
	 * Set by openPromotions and by rememberedCodesThatCannotLoadSaySo; openPromoDeal and the
	 * assertions that read it rely on one of these having run first.
	 */
	private HomeActivity home;

	/**
	 * idle() lets the menu click's work run before top(home) reads the fragment now on top.
	 */
	private PromotionsFragment openPromotions() {
		home = signIn();
		shadowOf(home).clickMenuItem(R.id.action_promotions);
		idle();
		return (PromotionsFragment) top(home);
	}

	/**
	 * Only clicks apply and does not wait for a reply, so callers read the outcome through rows or
	 * waitForToast.
	 */
	private void apply(PromotionsFragment promotions, String code) {
		((EditText) promotions.getView().findViewById(R.id.eTPromo)).setText(code);
		promotions.getView().findViewById(R.id.button_apply_promo).performClick();
	}

	/**
	 * text sits on the left of equals, so a null latest toast yields false rather than throwing.
	 */
	private static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}


	/** Applies WELCOME10, taps its first deal (d11) and returns the voucher button. */
	private Button openPromoDeal() throws Exception {
		PromotionsFragment promotions = openPromotions();
		apply(promotions, "WELCOME10");
		// Expects the deals list to reach two rows; tapping row 0 puts that deal's fragment on top
		// of home.
		tapRow(rows(promotions, R.id.dealslist, 2), 0);
		return (Button) top(home).getView().findViewById(R.id.buttonVoucher);
	}

	@Test
	public void aValidCodeListsItsDealsAndIsRememberedForNextTime() throws Exception {
		PromotionsFragment promotions = openPromotions();
		promotions.getView().findViewById(R.id.iVQuestion).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Enter a promo code to get exclusive bribes!"));

		apply(promotions, "WELCOME10");
		ListView list = rows(promotions, R.id.dealslist, 2);
		assertEquals("Promo code applied successfully! Find your bribes below!", ShadowToast.getTextOfLatestToast());
		// A first application carries promo_first=true along with the signed-in uid 1001 and the
		// provider Facebook.
		assertTrue(server.requests().contains("GET /deals.json?promo_codes=WELCOME10&promo_first=true&uid=1001&provider=Facebook"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bean There Cafe, Church Street", text(list.getChildAt(0), R.id.storename));
		assertEquals("Copper Pot Kitchen, MG Road", text(list.getChildAt(1), R.id.storename));
		assertTrue(text(list.getChildAt(1), R.id.time).startsWith("Starts in "));
		assertTrue(HomeActivity.USER_PROMOCODES.contains("WELCOME10"));

		// Going back and reopening promotions fetches the remembered code again, this time without
		// promo_first.
		home.onBackPressed();
		idle();
		shadowOf(home).clickMenuItem(R.id.action_promotions);
		idle();
		ListView again = rows(top(home), R.id.dealslist, 2);
		assertTrue(server.requests().contains("GET /deals.json?promo_codes=WELCOME10&uid=1001&provider=Facebook"));
		assertEquals("Bean There Cafe, Church Street", text(again.getChildAt(0), R.id.storename));
	}

	@Test
	public void aCodeAnsweredAfterTheUserLeftIsStillRemembered() throws Exception {
		final PromotionsFragment promotions = openPromotions();
		// Replies are held while apply is clicked and the user backs out, so the code must still
		// be saved when the answer lands after the screen is gone.
		holdRequests(() -> {
			apply(promotions, "WELCOME10");
			home.onBackPressed();
			idle();
		});
		assertTrue(HomeActivity.USER_PROMOCODES.contains("WELCOME10"));
	}

	@Test
	public void rememberedCodesListADealWithoutFinePrintAndStopAtOneWithoutAName() throws Exception {
		// Seeding the set before opening makes the fragment load remembered codes on start. The
		// response cached for that URL lists a deal without fine print and then one without a
		// name, and only the first is shown.
		HomeActivity.USER_PROMOCODES.add("WELCOME10");
		cacheDealWithoutFinePrintThenOneWithoutName(
				"https://api.deals-service.example/deals.json?promo_codes=WELCOME10&uid=1001&provider=Facebook");
		PromotionsFragment promotions = openPromotions();
		ListView list = rows(promotions, R.id.dealslist, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, promotions.getView().findViewById(R.id.progressBarCircularIndetermininate).getVisibility());
	}

	@Test
	public void rememberedCodesThatCannotLoadSaySo() throws Exception {
		HomeActivity.USER_PROMOCODES.add("WELCOME10");
		home = signIn();
		// Stopping the server makes the remembered-code load fail, which must give the generic
		// error toast and still hide the spinner.
		server.stop();
		shadowOf(home).clickMenuItem(R.id.action_promotions);
		idle();
		waitForToast("Something went wrong. Please try again.");
		assertEquals(View.GONE, top(home).getView().findViewById(R.id.progressBarCircularIndetermininate).getVisibility());
	}

	@Test
	public void emptyUsedUnknownAndExpiredCodesEachSaySo() throws Exception {
		HomeActivity.USER_PROMOCODES.add("WELCOME10");
		PromotionsFragment promotions = openPromotions();

		// Empty and already-remembered codes are refused without a request, so their toasts are
		// read at once. Unknown and expired codes need the server's answer, hence waitForToast.
		apply(promotions, "");
		assertEquals("Please enter a promo code.", ShadowToast.getTextOfLatestToast());
		apply(promotions, "WELCOME10");
		assertEquals("You have already used this promo code.", ShadowToast.getTextOfLatestToast());

		apply(promotions, "NOSUCHCODE");
		waitForToast("You have entered an invalid promo code.");
		apply(promotions, "OLDNEWS");
		waitForToast("This promo code has expired.");
		assertTrue(server.requests().contains("GET /deals.json?promo_codes=OLDNEWS&promo_first=true&uid=1001&provider=Facebook"));
		// A remembered code is never sent again with promo_first, and refused codes are not added,
		// so only WELCOME10 stays.
		assertFalse(server.requests().toString().contains("promo_codes=WELCOME10&promo_first"));
		assertEquals(1, HomeActivity.USER_PROMOCODES.size());
	}

	@Test
	public void promoDealGivesAVoucherIntoTheBasketAndShares() throws Exception {
		final Button voucher = openPromoDeal();
		View deal = top(home).getView();
		assertTrue(top(home) instanceof PromoGalvedexFragment);
		assertEquals("Bean There Cafe, Church Street", text(deal, R.id.storename));
		assertEquals("Welcome offer: 10% off the whole bill.", text(deal, R.id.dealdescription));
		assertEquals("New users only.", text(deal, R.id.fineprint));
		assertTrue(text(deal, R.id.time).startsWith("Ends in "));

		voucher.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !voucher.isEnabled();
			}
		});
		// A voucher is GX plus eight uppercase hex digits, and deal d11 then shows in uid 1001's
		// basket.
		assertTrue(voucher.getText().toString().matches("GX[0-9A-F]{8}"));
		assertTrue(get("/deals.json?basket=1001").contains("\"d11\""));

		deal.findViewById(R.id.buttonShare).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
		// The share POST arrives after the chooser starts, so it is polled for rather than checked
		// at once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.requests().toString().contains("POST /deals/d11/share");
			}
		});
	}

	@Test
	public void voucherForADealThatHasEndedReadsExpired() throws Exception {
		final Button voucher = openPromoDeal();
		// Moving the server clock 3000 minutes ahead puts the deal past its end, so the voucher
		// answer reads Expired!.
		server.passMinutes(3000);
		voucher.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !voucher.isEnabled();
			}
		});
		assertEquals("Expired!", voucher.getText().toString());
	}

	@Test
	public void anExpiredVoucherAnsweredAfterTheScreenWasRecreatedIsIgnored() throws Exception {
		final Button voucher = openPromoDeal();
		server.passMinutes(3000);
		// The expired answer is held until the activity has been recreated; the request is still
		// sent, but the new screen's voucher button stays enabled.
		holdRequests(() -> {
			voucher.performClick();
			homeController.recreate();
		});
		assertTrue(server.requests().toString().contains("POST //vouchers"));
		assertTrue(top(homeController.get()).getView().findViewById(R.id.buttonVoucher).isEnabled());
	}

}
