/*
 * Supplies a pager with one fragment per tab: index 1 gives a schedules fragment and every other
 * index gives a messages fragment. The tab count and titles come from the names array passed in.
 */
package com.dravetra.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravetra.fragments.MessagesFragment;
import com.dravetra.fragments.SchedulesFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	String[] tabNames;
	FragmentManager fm;
	
	public TabsPagerAdapter(FragmentManager fm, String[] tabNames) {
		super(fm);
		this.tabNames = tabNames;
		this.fm = fm;
	}

	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		// Each call builds a new fragment, and any index other than 1, including indexes past the
		// end, falls to the messages case.
		switch (index) {
			case 1:
				fragment = new SchedulesFragment();
				break;
			case 0:
			default:
				fragment = new MessagesFragment();
				break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return tabNames.length;
	}
	
	@Override
	public CharSequence getPageTitle(int pos) {
		// A position out of range gets the first name, which needs a non-empty array.
		return pos >= 0 && pos < tabNames.length ? tabNames[pos] : tabNames[0];
	}
}
