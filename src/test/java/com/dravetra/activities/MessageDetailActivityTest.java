/*
 * Opens MessageDetailActivity in one of two ways. It can follow the user's path, signing in,
 * building MainActivity and clicking the message's row so the list's own intent is used. It can
 * also build it directly from an intent carrying a Message. Tests check the header views, the
 * field rows from the detail list's wrapped adapter, and server state read through MessageClient:
 * the read flag, archiving, callbacks and participants.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.dto.Message;
import com.dravetra.network.MessageClient;
import com.dravetra.util.MessageListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Message details, opened from a row of the messages tab, against the API stand-in. */
public class MessageDetailActivityTest extends AppTestCase {

    /** Signs in, opens the messages tab and taps the row of the given message. */
    private MessageDetailActivity openFromInbox(String email, String password, String messageId) {
        signIn(email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = main.findViewById(R.id.messages_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Ids are compared only at positions holding a Message, which skips non-message rows
            // such as the footer. performItemClick runs the list's handler, which starts the
            // detail screen.
            if (list.getItemAtPosition(i) instanceof Message && ((Message) list.getItemAtPosition(i)).getId().equals(messageId)) {
                list.performItemClick(null, i, i);
            }
        }
        return open(shadowOf(main).getNextStartedActivity());
    }

    private MessageDetailActivity open(Intent intent) {
        MessageDetailActivity activity = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Message fetch(String id) {
        return MessageClient.getClient(RuntimeEnvironment.getApplication()).getMessage(id).getMessage();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(MessageDetailActivity activity) {
        ListView list = activity.findViewById(R.id.message_detail_item_list);
        // The adapter is unwrapped so only the message's field rows are counted. Each row reads as
        // "label: value".
        ListAdapter fields = ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fields.getCount(); i++) {
            View row = fields.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.message_row_label)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.message_row_field)).getText());
        }
        return rows;
    }

    @Test
    public void rowTapShowsHeaderAndFieldRowsAndMarksRead() {
        MessageDetailActivity activity = openFromInbox(EMAIL, PASSWORD, "2003");
        assertEquals("David Kim", text(activity, R.id.message_detail_name));
        assertEquals("1-555-123-0004", text(activity, R.id.message_detail_number));
        assertEquals("Message: Consult request: new murmur, echo ordered.", text(activity, R.id.message_detail_message));
        // The expected date is printed from the server's creation time with the screen's pattern,
        // so the check does not depend on the time zone.
        assertEquals(DateTimeFormat.forPattern("E, MMMM d, yyyy h:mm a").print(fetch("2003").getCreated()), text(activity, R.id.message_detail_date));
        assertEquals(List.of("Patient: Maya Chen", "Hospital: Northside General", "Room Number: 4B"), rows(activity));
        // Opening the message marks it read on the server.
        assertTrue(fetch("2003").isRead());

        activity = openFromInbox(EMAIL, PASSWORD, "2002");
        assertEquals("Carla Nguyen", text(activity, R.id.message_detail_name));
        assertEquals("1-555-123-0003", text(activity, R.id.message_detail_number));
        assertEquals("Message: Please page me when the labs for room 4 are back.", text(activity, R.id.message_detail_message));
        // Message 2002 has no extra fields, so the list is empty.
        assertEquals(List.of(), rows(activity));
    }

    @Test
    public void recordingHeaderShowsTranscriptionOrPlaceholders() {
        signIn(EMAIL, PASSWORD);
        // Message 2007 is a recording message. It is passed whole in the "message" extra, skipping
        // the list screen.
        Message ivr = fetch("2007");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class);
        MessageDetailActivity activity = open(intent.putExtra("message", ivr));
        assertEquals("Robert Hale", text(activity, R.id.message_detail_name));
        assertTrue(text(activity, R.id.message_detail_message).startsWith("Message: My father has chest pain"));
        // The date-of-birth value is taken from the message's third field rather than written out.
        assertEquals(List.of("Patient: Walter Hale", "Date of birth: " + ivr.getFields().get(2).getTextValue()), rows(activity));
        // now read; the list screen takes the refresh flag that marking it read set
        ivr = fetch("2007");
        MessageListener.isMessageRefreshNeeded();
        // An untranscribed recording shows a placeholder in place of its text. Removing the
        // message field altogether shows "No message text".
        ivr.getMessageField().getRecording().setTranscribed(false);
        activity = open(intent.putExtra("message", ivr));
        assertEquals("Message: This recording has not been transcribed yet", text(activity, R.id.message_detail_message));
        ivr.getFields().remove(ivr.getMessageField());
        activity = open(intent.putExtra("message", ivr));
        assertEquals("Message: No message text", text(activity, R.id.message_detail_message));
    }

    @Test
    public void archiveAsksWhileActiveThenArchivesAndCloses() {
        MessageDetailActivity activity = openFromInbox(EMAIL, PASSWORD, "2006");
        activity.findViewById(R.id.message_detail_archive_message).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to archive this message?", shadowOf(dialog).getMessage());
        // Cancelling leaves the message unarchived and the screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(fetch("2006").isArchived());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.message_detail_archive_message).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fetch("2006").isArchived());
        assertTrue(activity.isFinishing());

        // a closed message is archived without asking
        activity = openFromInbox("ben.ortiz@example.org", "ben-password", "2004");
        // 2004 is a closed message, so one click archives it and closes the screen with no dialog.
        activity.findViewById(R.id.message_detail_archive_message).performClick();
        idle();
        assertTrue(fetch("2004").isArchived());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callBackWithAndWithoutCallerId() {
        MessageDetailActivity activity = openFromInbox(EMAIL, PASSWORD, "2001");
        activity.findViewById(R.id.message_detail_callback_id).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight out as ACTION_CALL with a tel URI of digits only, without the
        // dashes shown in the header number.
        assertEquals("tel:15551230002", call.getDataString());
        // A callback without caller id is queued through the server, and the screen confirms it
        // with a toast.
        activity.findViewById(R.id.message_detail_callback_no_id).performClick();
        idle();
        assertEquals("Your call was successfully queued", ShadowToast.getTextOfLatestToast());

        activity = openFromInbox(EMAIL, PASSWORD, "2002");
        activity.findViewById(R.id.message_detail_callback_id).performClick();
        assertEquals("tel:15551230003", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void addParticipantsThroughTheChooser() {
        MessageDetailActivity activity = openFromInbox(EMAIL, PASSWORD, "2001");
        activity.findViewById(R.id.message_detail_add_participant).performClick();
        // The request intent is used to build the chooser. receiveResult later hands the chooser's
        // result back, as if the user had returned to this screen.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseRecipientActivity chooser = Robolectric.buildActivity(ChooseRecipientActivity.class, request).setup().get();
        idle();
        ListView users = chooser.findViewById(R.id.list_view);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < users.getCount(); i++) {
            offered.add(users.getItemAtPosition(i).toString());
        }
        // Only users not yet on message 2001 are offered.
        assertEquals(List.of("Carla Nguyen", "Dr. David Kim", "Emma Shah"), offered);
        users.performItemClick(null, 0, 0);
        users.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.choose_button).performClick();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        // The two picks raise 2001's participants from two to four.
        assertEquals(4, fetch("2001").getParticipants().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.participants_section).getVisibility());
        List<String> names = List.of(text(activity, R.id.participants_names).split(", "));
        // The existing participants keep the first two places. The new ones have no fixed order,
        // so they are checked only as a set.
        assertEquals(List.of("Dr. Ben Ortiz", "Dr. Ann Lee"), names.subList(0, 2));
        assertTrue(names.size() == 4 && names.containsAll(List.of("Carla Nguyen", "Dr. David Kim")));
    }
}
