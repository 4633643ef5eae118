package com.dravetra.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dravetra.R;
import com.dravetra.dto.Message;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.TabChangeEvent;
import com.dravetra.fragments.MessageDetailsFragment;
import com.dravetra.fragments.TabsFragment;
import com.squareup.otto.Subscribe;

public class MainActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_content);
        // A tabs fragment that already exists means the activity was recreated. Popping back to
        // its entry, but not past it, avoids adding a duplicate.
        Fragment tabsFragment = getSupportFragmentManager().findFragmentByTag(TabsFragment.TAG);

        if (tabsFragment == null)
        {
            tabsFragment = new TabsFragment();
            // The tabs entry goes on the back stack under its tag, so getTopFragment can find it
            // by that name and onBackPressed counts it as the base entry.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, tabsFragment, TabsFragment.TAG).addToBackStack(TabsFragment.TAG).commit();
        }
        else
        {
            getSupportFragmentManager().popBackStack(TabsFragment.TAG, 0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // See if the fragment which is currently on top of the stack wants to deal with the back press
        Fragment topFragment = getTopFragment(fragmentManager);

        // Did the top fragment respond to the back press?
        boolean handled = false;
        // The top fragment gets first say; only when it declines does the default pop-or-finish
        // run.
        if ((topFragment != null) && (topFragment instanceof OnBackPressedListener))
        {
            // Fragment implements option to deal with back press
            OnBackPressedListener onBackPressedListener = (OnBackPressedListener)topFragment;
            handled = onBackPressedListener.onBackPressed();
        }

        if (!handled)
        {
            // No fragment actively dealing with the back press, go to the most recent one on the stack
            if (fragmentManager.getBackStackEntryCount() > 1)
            {
                fragmentManager.popBackStack();
            }
            else
            {
                finish();
            }
        }
    }

    private Fragment getTopFragment(FragmentManager fragMan)
    {
        if (fragMan.getBackStackEntryCount() > 0)
        {
            // Entries are looked up by name, so fragments must use the same string as their back
            // stack name and tag, as both transactions here do.
            final FragmentManager.BackStackEntry backEntry = fragMan.getBackStackEntryAt(fragMan.getBackStackEntryCount() - 1);
            final String backEntryName = backEntry.getName();
            if (backEntryName != null)
            {
                return fragMan.findFragmentByTag(backEntryName);
            }
        }

        return null;
    }

    @Subscribe
    public void handleTitleChangeEvent(TabChangeEvent event)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(event.getTitle());
            // Keeps the action bar's navigation selection in sync with the tab that posted the
            // event.
            actionBar.setSelectedNavigationItem(event.getPosition());
        }
    }

    public void navigateToPage(Navigation nav, Message message)
    {
        FragmentManager fm = getSupportFragmentManager();

        switch (nav)
        {
            case MESSAGE_DETAILS:
                fm.beginTransaction().replace(R.id.content_frame, MessageDetailsFragment.newInstance(message), MessageDetailsFragment.TAG).addToBackStack(MessageDetailsFragment.TAG).commit();
                break;
        }
    }

    public interface OnBackPressedListener
    {
        /**
         * Called on back press and lets listener override standard back button
         * behavior.
         *
         * @return true if the listener desires to override
         *         the standard back button behavior, false otherwise.
         */
        boolean onBackPressed();
    }

    public enum Navigation
    {
        MESSAGES_LIST,
        MESSAGE_DETAILS,
        CHAT,
        IVR,
        NEW_MESSAGE,
        SCHEDULES,
        SCHEDULE_DETAILS,
        SETTINGS,
        LOGIN
    }
}
