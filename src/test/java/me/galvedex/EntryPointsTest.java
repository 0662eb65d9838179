/*
 * Checks code reached without signing in: push message handling, the category tiles, the sample
 * deal list, the progress dialog helper and parcelling of shop details. Unlike the other test
 * classes here, it runs on the plain Robolectric runner with the application from
 * RuntimeEnvironment, with no test server or sign-in.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import me.galvedex.app.ProgressDialogCreator;
import me.galvedex.data.ShopDetails;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Broadcasts a GCM message to the app's receiver, runs the service it starts and returns the notification. */
	private Notification push(Intent message) {
		// sendBroadcast only queues delivery, and idling the main looper runs the receiver, which
		// must start GCMIntentService. The service is then built and onHandleIntent is called
		// directly on the test thread, so the notification already exists when it is read.
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the single id GCMIntentService.NOTIFICATION_ID. The
		// error test reads it after each of its two pushes and gets that push's text each time.
		return shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_ID);
	}

	private static Intent gcm() {
		// The intent action the broadcast carries, which the app's receiver has to accept for the
		// broadcast to reach it.
		return new Intent("com.google.android.c2dm.intent.RECEIVE");
	}

	/**
	 * The "title" extra becomes the content title and "alert" the content text. The content intent
	 * targets Login and carries the alert text under "msg".
	 */
	@Test
	public void pushMessageIsNotifiedAndOpensLoginWithIt() {
		Notification notification = push(gcm().putExtra("title", "Weekend specials").putExtra("alert", "Half-price pints"));
		assertEquals("Weekend specials", shadowOf(notification).getContentTitle().toString());
		assertEquals("Half-price pints", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Login.class.getName(), open.getComponent().getClassName());
		assertEquals("Half-price pints", open.getStringExtra("msg"));
	}

	/**
	 * send_error and deleted_messages each produce their own prefixed text, which also contains
	 * the message type.
	 */
	@Test
	public void sendErrorAndDeletedMessagesPostTheirOwnText() {
		String error = shadowOf(push(gcm().putExtra("message_type", "send_error"))).getContentText().toString();
		assertTrue(error, error.startsWith("Send error: ") && error.contains("send_error"));
		String deleted = shadowOf(push(gcm().putExtra("message_type", "deleted_messages"))).getContentText().toString();
		assertTrue(deleted, deleted.startsWith("Deleted messages on server: ") && deleted.contains("deleted_messages"));
	}

	/**
	 * The live tile opens Deals with status "live", and the everything tile opens it with
	 * "everything".
	 */
	@Test
	public void categoryTilesOpenDealsLiveOrEverything() {
		Category category = Robolectric.buildActivity(Category.class).setup().get();
		category.findViewById(R.id.live).performClick();
		Intent live = shadowOf(category).getNextStartedActivity();
		assertEquals(Deals.class.getName(), live.getComponent().getClassName());
		assertEquals("live", live.getStringExtra("status"));
		category.findViewById(R.id.everything).performClick();
		Intent everything = shadowOf(category).getNextStartedActivity();
		assertEquals(Deals.class.getName(), everything.getComponent().getClassName());
		assertEquals("everything", everything.getStringExtra("status"));
	}

	/**
	 * Deals started with no extras shows a DealAdapter of 4 rows. Each row is built with a null
	 * convert view and carries the same store name and location.
	 */
	@Test
	public void dealsShowsFourSampleRows() {
		Deals deals = Robolectric.buildActivity(Deals.class).setup().get();
		ListView list = (ListView) deals.findViewById(R.id.dealslist);
		assertTrue(list.getAdapter() instanceof DealAdapter);
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("Corner Cafe", ((TextView) row.findViewById(R.id.storename)).getText().toString());
			assertEquals("JP Nagar", ((TextView) row.findViewById(R.id.storelocation)).getText().toString());
		}
	}

	@Test
	public void progressDialogShowsItsLayoutUntilStopped() {
		Activity activity = Robolectric.buildActivity(Category.class).setup().get();
		ProgressDialogCreator loading = new ProgressDialogCreator();
		loading.startLoading(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof ProgressBar);
		assertEquals("Loading…", ((TextView) layout.getChildAt(1)).getText().toString());

		loading.stopLoading();
		assertFalse(dialog.isShowing());
		loading.stopLoading();
		assertFalse(dialog.isShowing());

		// A second start before a stop replaces the dialog, and one stop closes it.
		loading.startLoading(activity);
		// The first dialog is captured before the second start, so that after a single stop both
		// the first and the latest dialog can be checked as closed.
		Dialog first = ShadowDialog.getLatestDialog();
		loading.startLoading(activity);
		loading.stopLoading();
		assertFalse(first.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shopDetailsSurviveAParcel() {
		ShopDetails shop = new ShopDetails("Small-batch coffee", "12 Church Street, Bangalore", 9845010003L,
				12.9752f, 77.603f, new ArrayList<String>(Arrays.asList("a.jpg", "b.jpg")));
		ShopDetails back = roundTrip(shop);
		assertEquals("Small-batch coffee", back.getAboutShop());
		assertEquals("12 Church Street, Bangalore", back.getAddress());
		assertEquals(9845010003L, back.getPhoneNumber());
		assertEquals(12.9752f, back.getLat(), 0f);
		assertEquals(77.603f, back.getLongi(), 0f);
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), back.getShopImages());

		// A null image list must come back as null, not as an empty list.
		assertNull(roundTrip(new ShopDetails("About", "Address", 1L, 1f, 2f, null)).getShopImages());
	}

	private static ShopDetails roundTrip(ShopDetails shop) {
		// setDataPosition(0) rewinds after writing so that CREATOR reads from the start. The
		// parcel is recycled once the object has been read.
		Parcel parcel = Parcel.obtain();
		shop.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ShopDetails back = ShopDetails.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return back;
	}
}
