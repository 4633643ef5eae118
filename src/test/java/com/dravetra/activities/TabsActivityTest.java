/*
 * Checks the tabbed screen that pairs the messages and schedules lists with action-bar tabs over a
 * ViewPager. Both lists fill after signIn and idle, and selecting a tab moves the pager and
 * changes the title. Back from the second tab returns to the first. The messages state spinner
 * keeps its choice when the activity is recreated.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.dto.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TabsActivityTest extends AppTestCase {

    @Test
    public void showsMessagesAndSchedulesAndSwitchesBetweenThem() {
        signIn(EMAIL, PASSWORD);
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        TabsActivity activity = controller.get();
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tab_pager);
        assertEquals(2, activity.getActionBar().getTabCount());
        // More than one message row and at least one schedule row must have loaded.
        assertTrue(((ListView) activity.findViewById(R.id.messages_list)).getAdapter().getCount() > 1);
        assertTrue(((ListView) activity.findViewById(R.id.schedules_list)).getAdapter().getCount() > 0);

        activity.getActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Schedules", activity.getActionBar().getTitle());

        // Back on the schedules tab returns to the messages tab, and the title and selected tab
        // index follow.
        activity.onBackPressed();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Messages", activity.getActionBar().getTitle());
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());

        // the archived messages stay on show when the screen is rotated
        ((Spinner) activity.findViewById(R.id.messages_list_state_spinner)).setSelection(1);
        idle();
        activity = controller.recreate().get();
        idle();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.messages_list_state_spinner)).getSelectedItemPosition());
        ListView list = activity.findViewById(R.id.messages_list);
        assertEquals("2004", ((Message) list.getItemAtPosition(0)).getId());
    }
}
