package me.galvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class DealListsTest extends AppTestCase {

	private HomeActivity home;

	private Fragment openEat(int tab) {
		home = signIn();
		home.findViewById(R.id.iVEat).performClick();
		idle();
		return tab(home, tab);
	}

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
}
