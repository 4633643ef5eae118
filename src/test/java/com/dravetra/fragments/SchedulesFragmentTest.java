/*
 * Tests the schedules tab of MainActivity: which rows it lists and in what order, calendar day
 * picks, pull to refresh, the today menu item, the empty-page text, the saved calendar visibility,
 * and what happens on return from other screens. Static helpers open the tab, find its page view,
 * simulate a calendar tap by calling the listener reached through reflection, and render each row
 * as "name|dates|group" text so tests can compare strings. Most helpers are static and not
 * private, so other tests in the package can reuse them. Each test signs in before opening the
 * tab.
 */
package com.dravetra.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.activities.MainActivity;
import com.dravetra.activities.PreferencesActivity;
import com.dravetra.cache.CacheManager;
import com.dravetra.cache.SchedulesCacheResponse;
import com.dravetra.dto.Schedule;
import com.dravetra.util.UserPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SchedulesFragmentTest extends AppTestCase {

    /** Starts the app's main screen (signed in) and swipes to the schedules tab. */
    public static ActivityController<MainActivity> openSchedulesTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.tab_pager)).setCurrentItem(1);
        // Signing in is left to the caller, as signedInTab does. idle() runs the work queued by
        // the page switch before the controller is returned.
        idle();
        return main;
    }

    /**
     * Looks up the page by the tag FragmentPagerAdapter gives its pages, "android:switcher:" plus
     * the pager id plus the position, here 1. If that page has not been created yet,
     * findFragmentByTag returns null and getView throws.
     */
    public static View tab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag(TabsFragment.TAG).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tab_pager + ":1").getView();
    }

    /** What the CalendarView does when the user taps a day. */
    public static void pickDay(View tab, DateTime day) throws Exception {
        CalendarView calendar = (CalendarView) tab.findViewById(R.id.schedules_calendar);
        // CalendarView hands its work to a private delegate, and the delegate holds the listener.
        // Both are read through reflection so that the app's own listener is called.
        Object delegate = field(CalendarView.class, "mDelegate").get(calendar);
        CalendarView.OnDateChangeListener listener = (CalendarView.OnDateChangeListener)
                field(delegate.getClass(), "mOnDateChangeListener").get(delegate);
        // The listener takes a month counted from 0, while Joda's getMonthOfYear counts from 1, so
        // May (5 in Joda) is passed as 4.
        listener.onSelectedDayChange(calendar, day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        idle();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones, so
        // the type passed must be the class that declares the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The rows as shown: "name|dates|group", the group "-" when hidden. */
    static List<String> rows(View tab) {
        ListView list = (ListView) tab.findViewById(R.id.schedules_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for every position, so rows
            // scrolled out of sight are read too.
            View row = list.getAdapter().getView(i, null, list);
            TextView group = (TextView) row.findViewById(R.id.schedule_location);
            rows.add(((TextView) row.findViewById(R.id.schedule_dr_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.schedule_date)).getText() + "|"
                    + (group.getVisibility() == View.VISIBLE ? group.getText() : "-"));
        }
        return rows;
    }

    static DateTime firstStart(View tab) {
        // Expects at least one row, because position 0 is read without a check.
        return ((Schedule) ((ListView) tab.findViewById(R.id.schedules_list)).getItemAtPosition(0)).getStart();
    }

    private ActivityController<MainActivity> signedInTab() {
        signIn(EMAIL, PASSWORD);
        return openSchedulesTab();
    }

    @Test
    public void listsSchedulesFromTodaySortedWithGroup() {
        View tab = tab(signedInTab().get());
        ListView list = (ListView) tab.findViewById(R.id.schedules_list);
        // the seed's ten shifts less yesterday's, earliest first
        assertEquals(9, list.getCount());
        DateTime today = new DateTime().withTimeAtStartOfDay();
        // Yesterday's shift is left out, so the first row starts tomorrow at 07:00.
        assertEquals(today.plusDays(1).withHourOfDay(7), firstStart(tab));
        for (int i = 1; i < list.getCount(); i++) {
            assertFalse(((Schedule) list.getItemAtPosition(i)).getStart().isBefore(((Schedule) list.getItemAtPosition(i - 1)).getStart()));
        }
        // Both ends of a row's date range use the "EEE, MMM dd" format joined by " to ". For a
        // one-day shift both ends are the same day.
        String day1 = today.plusDays(1).toString("EEE, MMM dd");
        assertEquals("David Kim|" + day1 + " to " + day1 + "|Pediatrics", rows(tab).get(1));
        assertEquals(View.GONE, tab.findViewById(R.id.schedules_empty_page_text).getVisibility());
    }

    @Test
    public void calendarPickTodayMenuPullAndEmptyText() throws Exception {
        MainActivity main = signedInTab().get();
        View tab = tab(main);
        DateTime day5 = new DateTime().withTimeAtStartOfDay().plusDays(5);
        // Picking day 5 lists only shifts from that day on. That leaves 4 of the 9, and the first
        // falls on day 8 at 07:00, so days 5 to 7 hold none.
        pickDay(tab, day5);
        assertEquals(4, rows(tab).size());
        assertEquals(day5.plusDays(3).withHourOfDay(7), firstStart(tab));

        // pull to refresh reloads from the picked day and stops the spinner
        SchedulesCacheResponse before = CacheManager.getInstance().getSchedulesCache().getLastResponse();
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) tab.findViewById(R.id.schedules_ptr);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(ptr)).onRefresh();
        idle();
        assertNotSame(before, CacheManager.getInstance().getSchedulesCache().getLastResponse());
        // The row count stays at 4 because the reload starts from the picked day, not from today.
        assertEquals(4, rows(tab).size());
        assertFalse(ptr.isRefreshing());

        // No shift lies 35 days ahead, so the list is hidden and the empty-page text is shown in
        // its place.
        pickDay(tab, day5.plusDays(30));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.schedules_empty_page_text).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.schedules_list).getVisibility());

        // The today item drops the picked day, and the full 9 rows from today come back.
        shadowOf(main).clickMenuItem(R.id.menu_schedules_today);
        idle();
        assertEquals(9, rows(tab).size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.schedules_list).getVisibility());
    }

    @Test
    public void calendarShownStateIsSaved() {
        MainActivity main = signedInTab().get();
        assertEquals(View.GONE, tab(main).findViewById(R.id.schedules_calendar).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_schedules_calendar);
        assertEquals(View.VISIBLE, tab(main).findViewById(R.id.schedules_calendar).getVisibility());
        assertTrue(main.getSharedPreferences(UserPrefs.PREFS_NAME, 0).getBoolean("isCalendarShown", false));

        // A second activity must read the saved flag and show the calendar without the menu being
        // used.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) again.findViewById(R.id.tab_pager)).setCurrentItem(1);
        assertEquals(View.VISIBLE, tab(again).findViewById(R.id.schedules_calendar).getVisibility());
        shadowOf(again).clickMenuItem(R.id.menu_schedules_calendar);
        assertEquals(View.GONE, tab(again).findViewById(R.id.schedules_calendar).getVisibility());
        // The flag is read through the first activity. Both activities use the same preferences
        // file, so the second one's write is visible there.
        assertFalse(main.getSharedPreferences(UserPrefs.PREFS_NAME, 0).getBoolean("isCalendarShown", true));
    }

    @Test
    public void returningToTabKeepsRowsAndFollowsScheduleView() throws Exception {
        ActivityController<MainActivity> main = signedInTab();
        // back from another screen with the cache still fresh, left while a pull's load ran
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) tab(main.get()).findViewById(R.id.schedules_ptr);
        // AsyncTasks started from here go to an executor that drops them, so the pull's load is
        // still pending when the activity stops.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(ptr)).onRefresh();
        main.pause().stop();
        // From here tasks run at once on the calling thread, so the load triggered by resuming
        // finishes within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SchedulesCacheResponse before = CacheManager.getInstance().getSchedulesCache().getLastResponse();
        main.start().resume();
        idle();
        assertEquals(9, rows(tab(main.get())).size());
        assertFalse(ptr.isRefreshing());
        // Resuming must have loaded again, replacing the cached response even though it was still
        // fresh, and the spinner left on by the dropped load must be off.
        assertNotSame(before, CacheManager.getInstance().getSchedulesCache().getLastResponse());

        main.pause().stop();
        ActivityController<PreferencesActivity> prefs = Robolectric.buildActivity(PreferencesActivity.class).setup();
        // Clicking the switch flips the schedule-view setting while the main screen is stopped.
        prefs.get().findViewById(R.id.settings_schedule_view_switch).performClick();
        prefs.pause().stop().destroy();
        main.start().resume();
        idle();
        List<String> rows = rows(tab(main.get()));
        assertEquals(9, rows.size());
        // With the setting flipped, the group column is hidden and the row ends in "-". The row
        // text is the failure message.
        assertTrue(rows.get(1), rows.get(1).endsWith("|-"));
    }
}
