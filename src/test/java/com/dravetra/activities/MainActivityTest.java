/*
 * Exercises the messages tab of MainActivity: inbox and archived lists, paging, multi-select
 * archive, failed token refresh and tab switching. Tests sign in, build MainActivity and read the
 * ListView through its wrapped MessagesAdapter. Background loads are timed by replacing
 * ShadowPausedAsyncTask's executor. Queuing the runnables holds a load in flight so the test can
 * change state first, then run them. Server contents are read back page by page through
 * MessageClient.getMessages.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.adapters.MessagesAdapter;
import com.dravetra.dto.Message;
import com.dravetra.network.MessageClient;
import com.dravetra.util.UserPrefsOauth;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The messages tab (MainActivity, TabsFragment, MessagesFragment) against the API stand-in. */
public class MainActivityTest extends AppTestCase {

    private MainActivity openMain(String email, String password) {
        signIn(email, password);
        // as on a device, so the list starts at its top instead of scrolling to a selected footer
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // setup runs create through resume; idle drains the first load, so the list is filled on
        // return.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static MessagesAdapter adapter(ListView list) {
        // getAdapter returns a WrapperListAdapter around MessagesAdapter. Unwrapping gives
        // positions that count only messages, not the footer row.
        return (MessagesAdapter) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter(list).getCount(); i++) {
            ids.add(adapter(list).getItem(i).getId());
        }
        return ids;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> serverIds(boolean archived) {
        List<String> ids = new ArrayList<>();
        // Reads page 0 of the archived or active list straight from the server, independent of the
        // screen.
        for (Message m : MessageClient.getClient(RuntimeEnvironment.getApplication()).getMessages(archived, 0).getMessages()) {
            ids.add(m.getId());
        }
        return ids;
    }

    @Test
    public void inboxListsNewestActivityFirstThenArchivedAndRefreshes() {
        MainActivity activity = openMain(EMAIL, PASSWORD);
        ListView list = activity.findViewById(R.id.messages_list);
        // Ann's inbox is ordered by newest activity, not by id.
        assertEquals(List.of("2007", "2006", "2001", "2002", "2003"), ids(list));
        String[] names = {"Robert Hale", "Ben Ortiz", "Ben Ortiz", "Carla Nguyen", "David Kim"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(adapter(list).getView(i, null, list), R.id.message_row_name));
        }
        // a message with no user attached, shown in a row recycled from another message
        ReflectionHelpers.setField(ReflectionHelpers.getField(adapter(list).getItem(0), "embedded"), "user", null);
        // Row 1's view is passed in as convertView to force reuse. The name is still Robert Hale
        // with the user nulled, and nothing of Ben Ortiz is left over from the recycled view.
        assertEquals(names[0], text(adapter(list).getView(0, adapter(list).getView(1, null, list), list), R.id.message_row_name));
        String time = DateUtils.formatDateTime(activity, adapter(list).getItem(0).getCreated().getMillis(), DateUtils.FORMAT_SHOW_TIME);
        // The date column ends with the creation time in the device's time format.
        assertTrue(text(list.getChildAt(0), R.id.message_row_date).endsWith(time));
        assertTrue(text(activity.findViewById(android.R.id.content), R.id.message_list_last_update_time).startsWith("Last Updated"));

        Spinner state = activity.findViewById(R.id.messages_list_state_spinner);
        // Spinner position 1 is the archived list; for Ann it holds only 2004.
        state.setSelection(1);
        idle();
        assertEquals(List.of("2004"), ids(list));
        state.setSelection(0);
        idle();

        // an inbox load still running when the archived list is chosen never fills it
        SwipeRefreshLayout ptr = activity.findViewById(R.id.messages_ptr);
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(ptr, "mListener");
        List<Runnable> queued = new ArrayList<>();
        // From here the pulled inbox load is queued, not run. The list switches to archived before
        // the load executes. Running it afterwards leaves the archived contents and stops the
        // refresh indicator, so the stale result is dropped.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        pull.onRefresh();
        state.setSelection(1);
        idle();
        queued.forEach(Runnable::run);
        idle();
        assertEquals(List.of("2004"), ids(list));
        assertFalse(ptr.isRefreshing());
        // and one the screen's pause cancelled runs again on resume
        pull.onRefresh();
        // The executor still queues at this point, so the refresh is pending when the screen
        // pauses. Switching to direct execution before resume makes the reload run at once.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
        assertFalse(ptr.isRefreshing());
        state.setSelection(0);
        idle();

        // Ann sends a new message, so after a refresh it tops the list and its row is labelled
        // with the recipient.
        MessageClient.getClient(activity).sendNewMessage("1003", null, "Rounds at 7.");
        pull.onRefresh();
        idle();
        assertEquals(6, adapter(list).getCount());
        assertEquals("Carla Nguyen", text(list.getChildAt(0), R.id.message_row_name));

        // The new-message button launches NewMessageActivity.
        activity.findViewById(R.id.messages_list_new_message).performClick();
        assertEquals(NewMessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPage() {
        signIn("david.kim@example.org", "david-password");
        // The loop's <= sends MESSAGES_PER_PAGE + 1 notes to Emma, so her messages span more than
        // one page.
        for (int i = 0; i <= MessageClient.MESSAGES_PER_PAGE; i++) {
            MessageClient.getClient(RuntimeEnvironment.getApplication()).sendNewMessage("1005", null, "Note " + i);
        }
        MainActivity activity = openMain("emma.shah@example.org", "emma-password");
        ListView list = activity.findViewById(R.id.messages_list);
        assertEquals(MessageClient.MESSAGES_PER_PAGE, adapter(list).getCount());
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // Selecting the last row scrolls near the end, which starts the next-page load; the
        // queuing executor holds it in flight.
        list.setSelection(MessageClient.MESSAGES_PER_PAGE - 1);
        idle();
        // while the page loads, tapping or holding the footer's spinner row opens and checks nothing
        View footer = list.getChildAt(list.getChildCount() - 1);
        press(list, footer, 0);
        press(list, footer, ViewConfiguration.getLongPressTimeout() * 2L);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A null mChoiceActionMode means the long press started no multi-select.
        assertEquals(null, ReflectionHelpers.getField(list, "mChoiceActionMode"));
        queued.forEach(Runnable::run);
        idle();
        // Every note plus Emma's older message 2005 is now loaded. With 20 per page, that is 22
        // items, with 2005 last at index 21.
        assertEquals(MessageClient.MESSAGES_PER_PAGE + 2, adapter(list).getCount());
        assertEquals("2005", adapter(list).getItem(MessageClient.MESSAGES_PER_PAGE + 1).getId());
    }

    /**
     * Sends a touch-down and touch-up 5 px inside the row. Idling the main looper for holdMillis
     * between them lets a long press fire when the hold exceeds the long-press timeout; 0 gives a
     * plain tap.
     */
    private static void press(ListView list, View row, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        idle();
    }

    @Test
    public void selectTwoAndArchive() {
        MainActivity activity = openMain("ben.ortiz@example.org", "ben-password");
        ListView list = activity.findViewById(R.id.messages_list);
        List<String> before = ids(list);
        // Checking rows 0 and 2 starts the list's choice action mode, whose title counts the
        // checked rows.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("Archive 2 msgs", mode.getTitle().toString());
        // Runs the mode's Archive item as if tapped.
        mode.getMenu().performIdentifierAction(R.id.context_archive_message, 0);
        idle();
        List<String> archived = List.of(before.get(0), before.get(2));
        List<String> after = ids(list);
        assertEquals(before.size() - 2, after.size());
        assertFalse(after.contains(archived.get(0)) || after.contains(archived.get(1)));
        // Both are now in the server's archived list, and the first is gone from the active one.
        assertTrue(serverIds(true).containsAll(archived));
        assertFalse(serverIds(false).contains(archived.get(0)));

        // an archive the server can't take is shown, and its row stays
        list.setItemChecked(0, true);
        // With the server stopped, the archive request fails.
        server.stop();
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.context_archive_message, 0);
        idle();
        assertTrue(ids(list).contains(after.get(0)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tokenThatCannotBeRefreshedOffersLogOut() {
        signIn(EMAIL, PASSWORD);
        UserPrefsOauth prefs = UserPrefsOauth.getUserPrefs(RuntimeEnvironment.getApplication());
        // The stored token is made to look expired and given an unusable refresh token, so opening
        // MainActivity leads to a refresh the server refuses.
        prefs.setOauthRefreshToken("revoked");
        prefs.setTokenDuration(-1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There has been an authentication error. Please click OK to be logged out.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Logging out starts LoginActivity and then SplashActivity, in that order, clears the
        // stored token and finishes the screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getOauthToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSwitchPagesAndTitle() {
        MainActivity activity = openMain(EMAIL, PASSWORD);
        ActionBar actionBar = activity.getActionBar();
        ViewPager pager = activity.findViewById(R.id.tab_pager);
        assertEquals("Messages", actionBar.getTitle().toString());
        // Tab 1 is Schedules; selecting a tab moves the pager and sets the action bar title.
        actionBar.selectTab(actionBar.getTabAt(1));
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Schedules", actionBar.getTitle().toString());
        actionBar.selectTab(actionBar.getTabAt(0));
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Messages", actionBar.getTitle().toString());
    }
}
