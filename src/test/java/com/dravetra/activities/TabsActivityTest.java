package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dravetra.AppTestCase;
import com.dravetra.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsActivityTest extends AppTestCase {

    @Test
    public void showsMessagesAndSchedulesAndSwitchesBetweenThem() {
        signIn(EMAIL, PASSWORD);
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tab_pager);
        assertEquals(2, activity.getActionBar().getTabCount());
        assertTrue(((ListView) activity.findViewById(R.id.messages_list)).getAdapter().getCount() > 1);
        assertTrue(((ListView) activity.findViewById(R.id.schedules_list)).getAdapter().getCount() > 0);

        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Schedules", activity.getActionBar().getTitle());

        activity.onBackPressed();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Messages", activity.getActionBar().getTitle());
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
    }
}
