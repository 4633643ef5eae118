/*
 * Drives ChatActivity through Robolectric with Ann signed in before each test, and checks both the
 * screen and what MessageClient reads back afterwards. Each test opens a message's chat with open,
 * acts through the send button, the options menu or the refresh listener, and calls idle so queued
 * work finishes before asserting. The row and rows helpers ask the list adapter for views
 * directly, so assertions see what the adapter renders whether or not the row is laid out. The
 * tests depend on the starting chats of messages 2001, 2002 and 2006.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.dto.Chat;
import com.dravetra.dto.Message;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NotificationChatEvent;
import com.dravetra.network.MessageClient;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatActivityTest extends AppTestCase {

    @Before
    public void signInAnn() {
        signIn(EMAIL, PASSWORD);
    }

    /**
     * setup runs the activity through create, start and resume; idle then drains the work that
     * opening queues, so callers can read rows at once.
     */
    private ActivityController<ChatActivity> open(String messageId) {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, iconIntent(messageId)).setup();
        idle();
        return chat;
    }

    /**
     * Reads the message synchronously through MessageClient rather than the activity, so a test
     * can check what the server actually holds after an action.
     */
    private static Message fetch(String messageId) {
        return MessageClient.getClient(RuntimeEnvironment.getApplication()).getMessage(messageId).getMessage();
    }

    private static List<Chat> chatsOf(String messageId) {
        return fetch(messageId).getChats();
    }

    /** Sender, body and time of a row of the chat list (row 0 is the message itself). */
    private static String row(ChatActivity chat, int position) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        // Passing a null convertView makes the adapter build a fresh row, so any position can be
        // read even when it is not laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        // For a send still in flight the time slot holds the send state, e.g. "me: On my way.
        // (sending...)".
        return text(row, R.id.chat_sender) + ": " + text(row, R.id.chat_body) + " (" + text(row, R.id.chat_time) + ")";
    }

    private static int rows(ChatActivity chat) {
        // Includes row 0 for the message itself, so a message with three chats gives 4.
        return ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_send_message)).setText(text);
        // Setting the text and clicking the send button takes the user's path, so the activity's
        // own validation runs.
        chat.findViewById(R.id.new_chat_send).performClick();
    }

    private static Menu menu(ChatActivity chat) {
        // Items are built by calling onCreateOptionsMenu on a RoboMenu, so their visibility
        // reflects the activity's state at the moment of the call.
        Menu menu = new RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void chatsOnTwoMessagesAreListedAndSent() {
        ChatActivity chat = open("2001").get();
        assertEquals("Chatting with: Ben Ortiz", text(chat.getWindow().getDecorView(), R.id.chat_patient_value));
        // The message plus its three chats on the server give 4 rows.
        assertEquals(4, rows(chat));
        assertTrue(row(chat, 0).startsWith("Ben Ortiz: Can you review the echo"));
        assertTrue(row(chat, 1).startsWith("me: Looking at it now."));
        assertTrue(row(chat, 2).startsWith("Ben Ortiz: Thanks."));

        send(chat, "On my way.");
        // The new chat appears at position 4 before idle lets the request finish, marked as still
        // sending.
        assertEquals("me: On my way. (sending...)", row(chat, 4));
        idle();
        assertFalse(row(chat, 4).contains("sending"));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.chat_send_message));
        // Index 3 is the fourth chat on the server: the three starting ones plus this send. It is
        // stored under the sender's full name, though the list shows it as "me".
        Chat held = chatsOf("2001").get(3);
        assertEquals("Ann Lee", held.getName());
        assertEquals("On my way.", held.getBody());

        // Ann sent 2002 herself: the chat is with its recipient.
        chat = open("2002").get();
        assertEquals("Chatting with: Carla Nguyen", text(chat.getWindow().getDecorView(), R.id.chat_patient_value));
        assertTrue(row(chat, 1).startsWith("Carla Nguyen: Will do."));
        send(chat, "Thanks, Carla.");
        idle();
        assertEquals("Thanks, Carla.", chatsOf("2002").get(1).getBody());
    }

    @Test
    public void emptyChatIsRefusedAndDraftSurvives() {
        ActivityController<ChatActivity> controller = open("2001");
        ChatActivity chat = controller.get();
        // Both counts are taken first so the checks below can prove that nothing was added.
        int held = chatsOf("2001").size();
        int shown = rows(chat);
        send(chat, "");
        idle();
        EditText input = (EditText) chat.findViewById(R.id.chat_send_message);
        // Empty text is marked on the field itself and never reaches the list.
        assertEquals("This field is required", input.getError().toString());
        assertEquals(shown, rows(chat));

        // Blank text passes the check; the stand-in refuses it: an error row, the text stays.
        send(chat, "  ");
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The refused send adds a row at the old end of the list marked "(error)" and shows a
        // dialog. It leaves the typed text in place and the server's chat count unchanged.
        assertEquals("me:    (error)", row(chat, shown));
        assertEquals("  ", input.getText().toString());
        assertEquals(held, chatsOf("2001").size());

        input.setText("Half-written");
        // After the activity is fully torn down, reopening the same message must restore the
        // unsent draft, so the draft is kept beyond this activity instance.
        controller.pause().stop().destroy();
        chat = open("2001").get();
        assertEquals("Half-written", ((EditText) chat.findViewById(R.id.chat_send_message)).getText().toString());
    }

    @Test
    public void endChatClosesTheMessage() {
        ChatActivity chat = open("2006").get();
        Menu menu = menu(chat);
        // While the message is active, the End chat item is offered.
        assertTrue(menu.findItem(R.id.menu_chat_end).isVisible());
        chat.onOptionsItemSelected(menu.findItem(R.id.menu_chat_end));
        idle();
        // Ending the chat finishes the screen and leaves the message inactive on the server.
        assertTrue(chat.isFinishing());
        assertFalse(fetch("2006").isActive());

        chat = open("2006").get();
        // Once reopened, an inactive message hides End chat, shows the archive label and hides
        // both the input and the send button.
        assertFalse(menu(chat).findItem(R.id.menu_chat_end).isVisible());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_archive_label).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_send_message).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.new_chat_send).getVisibility());
    }

    @Test
    public void chatOpenedByIdOfflineLoadsOnPullToRefreshOnceOnline() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the activity is built from a plain intent with only
        // "message_id", so its first load can't complete. The network comes back straight
        // afterwards, but nothing reloads until a refresh.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("message_id", "2001");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Before the message has loaded: End chat and Send do nothing, a push for another chat is ignored.
        chat.onOptionsItemSelected(menu(chat).findItem(R.id.menu_chat_end));
        send(chat, "On my way");
        assertEquals("On my way", text(chat.getWindow().getDecorView(), R.id.chat_send_message));
        Bundle push = new Bundle();
        push.putString("id", "2002");
        EventBusProvider.getInstance().post(new NotificationChatEvent(push));
        idle();
        // Each of the three actions was a no-op: the screen stays open, the message stays active,
        // it still has 3 chats, and the draft text was kept.
        assertFalse(chat.isFinishing());
        assertTrue(fetch("2001").isActive());
        assertEquals(3, chatsOf("2001").size());

        // The listener that the swipe gesture fires.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(chat.findViewById(R.id.chat_ptr))).onRefresh();
        idle();
        assertEquals("Chatting with: Ben Ortiz", text(chat.getWindow().getDecorView(), R.id.chat_patient_value));
        // After the refresh the screen matches a normal online open: the patient line plus 4 rows.
        assertEquals(4, rows(chat));
        assertTrue(row(chat, 2).startsWith("Ben Ortiz: Thanks."));

        // Once loaded, sending works.
        send(chat, "On my way");
        idle();
        // The draft that was refused before loading is now stored as the fourth chat.
        assertEquals("On my way", chatsOf("2001").get(3).getBody());
    }
}
