/*
 * Checks sign-in. A completed sign-in fills HomeActivity's static user id, email, profile name and
 * token and shows HomeFragment, while a cancelled one stays on Login.
 */
package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	@Test
	public void signInFillsTheUserAndOpensHome() {
		HomeActivity home = signIn();
		assertEquals("1001", HomeActivity.getUSER_ID());
		assertEquals("ada@example.com", HomeActivity.getUSER_EMAIL());
		assertEquals("Ada Lovelace", HomeActivity.getPROFILE_NAME());
		assertEquals("token-1001", HomeActivity.getTOKEN());
		assertEquals(HomeFragment.class, top(home).getClass());
	}

	@Test
	public void cancelledSignInStaysOnLogin() {
		// With the galvedex.signin.id property cleared, the login button ends as a cancel: no
		// activity is started, Login is not finishing, and a toast reports the cancellation.
		System.clearProperty("galvedex.signin.id");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.buttonLogin).performClick();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals("Facebook login was cancelled.", ShadowToast.getTextOfLatestToast());
	}
}
