/*
 * Drives the new-message screen the way a user would. Tapping the recipient field opens a chooser
 * activity whose search box filters users, and picking a row hands the choice back as an activity
 * result. Typing text and tapping send then posts the message. search must run before chooseFirst,
 * because it stores the pending request and the chooser that chooseFirst reuses. Posted messages
 * are checked by reading the newest message back through the message client.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.dto.Message;
import com.dravetra.dto.User;
import com.dravetra.network.MessageClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class NewMessageActivityTest extends AppTestCase {

    private ActivityController<NewMessageActivity> controller;
    private NewMessageActivity screen;
    /**
     * The start-for-result request captured by search; chooseFirst delivers the chooser's result
     * against it, so the screen sees a reply to its own request.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * The chooser built by the most recent search call.
     */
    private ChooseRecipientActivity chooser;

    @Before
    public void openNewMessage() {
        signIn(EMAIL, PASSWORD);
        controller = Robolectric.buildActivity(NewMessageActivity.class).setup();
        screen = controller.get();
    }

    private EditText field(int id) {
        return (EditText) screen.findViewById(id);
    }

    /** Taps the recipient field and types the search into the chooser it opens; gives the names listed. */
    private List<String> search(String prefix) {
        field(R.id.new_message_recipient_input).performClick();
        // Taking the next started-for-result intent removes it from the shadow's queue, so each
        // search gets the request made by its own click.
        request = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser is built from the captured intent, so it receives whatever extras the screen
        // put on it.
        chooser = Robolectric.buildActivity(ChooseRecipientActivity.class, request.intent).setup().get();
        // Pending main-looper work from the chooser's setup runs before the prefix is typed.
        idle();
        ((EditText) chooser.findViewById(R.id.search_input)).setText(prefix);
        // The adapter is read straight after setText, so the names reflect the prefix only if
        // filtering has already been applied by then.
        ListAdapter users = ((ListView) chooser.findViewById(R.id.list_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.getCount(); i++) {
            names.add(((User) users.getItem(i)).getName().toString());
        }
        return names;
    }

    private void chooseFirst() {
        ListView list = (ListView) chooser.findViewById(R.id.list_view);
        // populateItems lays out the list's rows; without it there is no child at position 0 for
        // performItemClick to tap.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // A pick must finish the chooser. Its result code and intent are then passed to the screen
        // through receiveResult.
        assertTrue(chooser.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private void send(String text) {
        field(R.id.new_message_message).setText(text);
        screen.findViewById(R.id.new_message_send).performClick();
        // Lets the send request complete before the caller checks the toast and the newest
        // message.
        idle();
    }

    /** The signed-in user's newest message on the stand-in. */
    private static Message newest() {
        // Asks for one message with the false flag and takes the first entry; the tests compare
        // its id or recipient before and after sending.
        return MessageClient.getClient(RuntimeEnvironment.getApplication()).getMessages(false, 1).getMessages().get(0);
    }

    @Test
    public void sendsToRecipientsChosenByNamePrefix() {
        // Matching ignores case. The later upper-case search matches a surname, so a prefix can
        // match the start of any word in the name, not only the first.
        assertEquals(List.of("Ben Ortiz"), search("be"));
        chooseFirst();
        assertEquals("Ben Ortiz", field(R.id.new_message_recipient_input).getText().toString());
        send("Please review the chart for bed 7.");
        assertEquals("Message Sent Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Message sent = newest();
        assertEquals("1002", sent.getUser().getId());
        assertEquals("Please review the chart for bed 7.", sent.getMessageField().getTextValue());

        // A fresh screen after a successful send has an empty message field, so the sent text was
        // not kept as a draft.
        screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        assertEquals("", field(R.id.new_message_message).getText().toString());
        assertEquals(List.of("Emma Shah"), search("SH"));
        chooseFirst();
        send("Night shift swap?");
        assertEquals("1005", newest().getUser().getId());
    }

    @Test
    public void chooserNeverOffersSignedInUser() {
        // An empty prefix lists the four other users in this order. "a" starts no word among them,
        // and the signed-in user is never offered, so the second list is empty.
        assertEquals(List.of("Ben Ortiz", "Carla Nguyen", "David Kim", "Emma Shah"), search(""));
        assertEquals(List.of(), search("a"));
    }

    @Test
    public void blankTextOrNoRecipientSendsNothingAndDraftSurvives() {
        // The newest id is recorded first, so the last assertion proves that neither failed send
        // posted anything.
        String before = newest().getId();
        send("Call me after rounds.");
        // With text but no recipient, only the recipient field gets the "required" error.
        assertEquals("required", field(R.id.new_message_recipient_input).getError());
        assertNull(field(R.id.new_message_message).getError());

        // The activity is fully destroyed and rebuilt. The unsent text reappearing shows that the
        // draft outlives the activity instance.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
        assertEquals("Call me after rounds.", field(R.id.new_message_message).getText().toString());
        search("da");
        chooseFirst();
        // A single space counts as blank. The message field gets the error, and the recipient
        // field does not, since a recipient is now chosen.
        send(" ");
        assertEquals("required", field(R.id.new_message_message).getError());
        assertNull(field(R.id.new_message_recipient_input).getError());
        assertEquals(before, newest().getId());
    }
}
