package me.galvedex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager with a tab strip over pages that all get the same arguments. HomeActivity uses it
 * for a category's deal lists and for a deal's screens.
 */
public class TabsFragment extends Fragment {

	public static TabsFragment newInstance(Bundle pageArgs, String[] titles, Class<?>... pages) {
		String[] names = new String[pages.length];
		for (int i = 0; i < pages.length; i++)
			names[i] = pages[i].getName();
		Bundle args = new Bundle();
		args.putBundle("pageArgs", pageArgs);
		args.putStringArray("titles", titles);
		args.putStringArray("pages", names);
		TabsFragment fragment = new TabsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pager, container, false);
		final String[] titles = getArguments().getStringArray("titles");
		final String[] pages = getArguments().getStringArray("pages");
		ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
		// Child pages are kept by the child fragment manager, so coming back re-attaches them.
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return Fragment.instantiate(getActivity(), pages[position],
						getArguments().getBundle("pageArgs"));
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		return root;
	}
}
