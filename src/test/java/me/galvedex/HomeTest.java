/*
 * Checks the home screen after sign-in: the tutorial overlay shows once, the Shop and Services
 * tiles only toast, and the Eat tile opens the tabs with DealsFragment first.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

	/**
	 * Tapping the overlay closes the tutorial. After visiting About and going back, the count of
	 * shown dialogs must still be 1, so returning home does not show the tutorial again.
	 */
	@Test
	public void tilesOpenEatOrSayComingSoonAndTheTutorialShowsOnce() throws Exception {
		HomeActivity home = signIn();
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		tutorial.findViewById(R.id.overlayLayout).performClick();
		assertFalse(tutorial.isShowing());

		home.findViewById(R.id.iVShop).performClick();
		assertEquals("Bribes in this category coming soon!", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.iVServices).performClick();
		assertEquals("Bribes in this category coming soon!", ShadowToast.getTextOfLatestToast());

		shadowOf(home).clickMenuItem(R.id.action_about);
		idle();
		home.onBackPressed();
		idle();
		assertEquals(HomeFragment.class, top(home).getClass());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		home.findViewById(R.id.iVEat).performClick();
		idle();
		assertEquals(TabsFragment.class, top(home).getClass());
		assertTrue(tab(home, 0) instanceof DealsFragment);
	}
}
