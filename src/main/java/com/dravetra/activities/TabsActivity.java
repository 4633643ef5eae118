/*
 * Keeps action bar tabs and a ViewPager in step, each listener moving the other. Selecting a tab
 * moves the pager to that page. Swiping to a page selects the matching tab and sets the title: the
 * messages title for page 0, the schedules title for any other page. The selected tab index is
 * saved with the instance state and restored later. Back returns to the first page before leaving
 * the screen.
 */
package com.dravetra.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.dravetra.R;
import com.dravetra.adapters.TabsPagerAdapter;

@Deprecated
public class TabsActivity extends FragmentActivity 
{
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	
	TabsPagerAdapter pagerAdapter;
	ViewPager 		 viewPager;
	ActionBar.TabListener tabListener;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_activity);
		String tabNames[] = getResources().getStringArray(R.array.tab_names);
		
		pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabNames);
		
		viewPager = (ViewPager)findViewById(R.id.tab_pager);
		viewPager.setAdapter(pagerAdapter);
		// The limit equals the number of tabs, so every page stays alive while the user swipes
		// between them.
		viewPager.setOffscreenPageLimit(tabNames.length);
		
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(R.string.title_messages_fragment);
		
		// The tab listener must exist before the tabs are added, because each tab is given it in
		// the loop below.
		setupTabListener();
		setupPagerListener();
		
		for(int i = 0; i < tabNames.length; i++) {
			// Only the first tab gets the list icon; every later tab gets the calendar icon.
			if(i == 0 ) {
				actionBar.addTab(
						actionBar.newTab()
						.setText(tabNames[i])
						.setIcon(R.drawable.ic_menu_sort_by_size)
						.setTabListener(tabListener));
			} else {
				actionBar.addTab(
						actionBar.newTab()
						.setText(tabNames[i])
						.setIcon(R.drawable.ic_menu_my_calendar)
						.setTabListener(tabListener));
			}
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(    savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			int item = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
			// Uses the same title rule as the page listener: messages for tab 0, schedules for any
			// other tab.
			getActionBar().setTitle((item == 0) ? R.string.title_messages_fragment : R.string.title_schedules_fragment);
		    getActionBar().setSelectedNavigationItem(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, 
            getActionBar().getSelectedNavigationIndex());
	}
	
	private void setupTabListener()
	{
		tabListener = new ActionBar.TabListener() 
		{

			public void onTabUnselected(ActionBar.Tab tab,FragmentTransaction ft) 
			{
				
			}
			
			public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft) 
			{
				// A tab's position equals its pager page index, because tabs are added in the same
				// order as the names handed to the adapter.
				viewPager.setCurrentItem(tab.getPosition());
			}
			
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) 
			{
				
			}
		};
		
	}
	
	private void setupPagerListener() 
	{
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {
				
				if(position == 0) {
					
					getActionBar().setTitle(R.string.title_messages_fragment);
					
				} else {
					
					getActionBar().setTitle(R.string.title_schedules_fragment);
				}
				
				// Keeps the tab bar matching the page when the page changes by a swipe.
				getActionBar().setSelectedNavigationItem(position);
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
	}
	
	
	@Override
	public void onBackPressed() 
	{
		int currentScreen = viewPager.getCurrentItem(); 
		// Back on any page other than the first goes to page 0; only on page 0 does it leave the
		// activity.
		if(currentScreen != 0) {
			viewPager.setCurrentItem(0);
		} else {
			super.onBackPressed();
		}
	}
}
