/*
 * Checks the schedule details screen opened from a row of the schedules tab: a contact header for
 * the row's user, followed by that user's schedules from the picked day onwards. pick signs in and
 * uses SchedulesFragmentTest's helpers to open the tab and choose a day. tapRow clicks a row,
 * builds the details activity from the intent the main screen started, and returns its list, so
 * pick must run first. text turns hidden views into "-", so one assertion covers both visibility
 * and content.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.fragments.SchedulesFragmentTest;
import com.dravetra.util.UserPrefs;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScheduleDetailsActivityTest extends AppTestCase {

    private MainActivity main;

    /** Opens the schedules tab and picks the day, as the user does. */
    private void pick(DateTime day) throws Exception {
        signIn(EMAIL, PASSWORD);
        main = SchedulesFragmentTest.openSchedulesTab().get();
        SchedulesFragmentTest.pickDay(SchedulesFragmentTest.tab(main), day);
    }

    /** Taps the row and starts the screen it opens; returns that screen's list. */
    private ListView tapRow(int position) {
        ListView list = (ListView) SchedulesFragmentTest.tab(main).findViewById(R.id.schedules_list);
        // Clicks the row's view, passing its position as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        ScheduleDetailsActivity details = Robolectric.buildActivity(ScheduleDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return (ListView) details.findViewById(R.id.schedule_detail_list);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Any visibility other than VISIBLE, including INVISIBLE, reads as "-".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void rowOpensTheUserWithTheirSchedulesFromThePickedDay() throws Exception {
        // Midnight five days ahead, so every shift on that day or later is included.
        DateTime day5 = new DateTime().withTimeAtStartOfDay().plusDays(5);
        // the first row from day 5 on is Ann Lee's shift of day 8
        pick(day5);
        ListView list = tapRow(0);
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", text(header, R.id.schedule_name));
        assertEquals("(555) 123-0001", text(header, R.id.schedule_primary_phone));
        assertEquals("ann.lee@example.org", text(header, R.id.schedule_email));
        // her shifts of days 8 and 20, not day 1's
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Start and end are formatted with the same pattern and joined by " to ". Day 5 plus 3 is
        // day 8, from 07:00 to 19:00.
        assertEquals(day5.plusDays(3).withHourOfDay(7).toString("EEE, MMM dd, YYYY - hh:mm a") + " to "
                + day5.plusDays(3).withHourOfDay(19).toString("EEE, MMM dd, YYYY - hh:mm a"),
                text(row, R.id.schedule_details_row_value));
        assertEquals("Cardiology", text(row, R.id.schedule_details_location));
    }

    @Test
    public void infoViewOffHidesTheGroup() throws Exception {
        signIn(EMAIL, PASSWORD);
        // With the info view off, shift rows hide their location, and text reports "-".
        UserPrefs.getUserPrefs(RuntimeEnvironment.getApplication()).setInfoView(false);
        pick(new DateTime());
        ListView list = tapRow(1);
        assertEquals("-", text(list.getAdapter().getView(1, null, list), R.id.schedule_details_location));
    }

    @Test
    public void failedLoadShowsTheServersError() throws Exception {
        pick(new DateTime());
        // Tokens expire after the tab has loaded but before the details load, so only the details
        // request fails. The list stays empty and the dialog shows the server's message text
        // verbatim.
        server.expireTokens();
        ListView list = tapRow(0);
        assertEquals(0, list.getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A valid access token is required.", shadowOf(dialog).getMessage().toString());
    }
}
