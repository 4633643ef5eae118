/*
 * Hosts the pager of top-level tab pages and links it to action-bar navigation tabs. Selecting a
 * tab moves the pager. Swiping the pager posts a TabChangeEvent on the event bus with the title
 * for the new page. Back press returns to the first page before leaving, and the current page is
 * saved and restored across recreation.
 */
package com.dravetra.fragments;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dravetra.R;
import com.dravetra.activities.MainActivity;
import com.dravetra.activities.NewMessageActivity;
import com.dravetra.activities.PreferencesActivity;
import com.dravetra.adapters.TabsPagerAdapter;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.TabChangeEvent;

public class TabsFragment extends Fragment implements MainActivity.OnBackPressedListener {
	public static final String TAG = TabsFragment.class.getSimpleName();
	TabsPagerAdapter pagerAdapter;
	ViewPager viewPager;
	ActionBar.TabListener tabListener;
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.tabs_activity, container, false);
		String[] tabNames = getResources().getStringArray(R.array.tab_names);
		pagerAdapter = new TabsPagerAdapter(getChildFragmentManager(), tabNames);
		viewPager = (ViewPager) content.findViewById(R.id.tab_pager);
		viewPager.setAdapter(pagerAdapter);
		// Keeps every tab's page alive off screen, so switching tabs does not rebuild its
		// fragments.
		viewPager.setOffscreenPageLimit(tabNames.length);
		// Without an action bar no tabs or page listener are set up, and the pager can only be
		// swiped.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setTitle(R.string.title_messages_fragment);
			tabListener = new ActionBar.TabListener() {
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					// The tab listener is the only path from tab selection to the pager.
					viewPager.setCurrentItem(tab.getPosition());
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			};
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Page 0 is announced with the messages title, and every other page with the
					// schedules title.
					if (position == 0) {
						EventBusProvider.getInstance().post(new TabChangeEvent(getString(R.string.title_messages_fragment), position));
					} else {
						EventBusProvider.getInstance().post(new TabChangeEvent(getString(R.string.title_schedules_fragment), position));
					}
				}
			});

			// A view made again (Back from another page) replaces the tabs the last one added.
			actionBar.removeAllTabs();
			for (int i = 0; i < tabNames.length; i++) {
				// The first tab gets the list icon and all later tabs get the calendar icon.
				if (i == 0) {
					actionBar.addTab(actionBar
							.newTab()
							.setText(tabNames[i])
							.setIcon(R.drawable.ic_menu_sort_by_size)
							.setTabListener(tabListener));
				} else {
					actionBar.addTab(actionBar
							.newTab()
							.setText(tabNames[i])
							.setIcon(R.drawable.ic_menu_my_calendar)
							.setTabListener(tabListener));
				}
			}
		}
		// Restoring the selected navigation item fires onTabSelected, which moves the pager to the
		// saved page.
		if (savedInstanceState != null) {
			int currentTab = savedInstanceState.getInt("currentTab", 0);
			// The action bar is read again here without the null check used above.
			getActivity().getActionBar().setSelectedNavigationItem(currentTab);
		}
		return content;
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusProvider.getInstance().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the same "currentTab" key that onCreateView reads back.
		outState.putInt("currentTab", viewPager.getCurrentItem());
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusProvider.getInstance().unregister(this);
	}

	@Override
	public boolean onBackPressed() {
		// if the view is not in the first page the user will return to it.
		boolean retVal = false;
		if (viewPager != null && viewPager.getCurrentItem() > 0) {
			viewPager.setCurrentItem(0);
			retVal = true;
		}
		return retVal;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.base, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_preferences:
			Intent preferencesIntent = new Intent(getActivity(), PreferencesActivity.class);
			startActivity(preferencesIntent);
			break;
		case R.id.menu_new_message:
			Intent newMessageIntent = new Intent(getActivity(), NewMessageActivity.class);
			startActivity(newMessageIntent);
			break;
		default:
			break;
		}
		// Returns true even for items this switch ignores.
		return true;
	}
}
