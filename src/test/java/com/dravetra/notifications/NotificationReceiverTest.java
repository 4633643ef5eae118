/*
 * Plays the push service for the app. push() builds a notification with the app's registered
 * builder, posts it, and sends the push-received broadcast to the app's intent receiver. open()
 * fires a posted notification's content intent and returns the activity it started. The tests
 * check what each push type ("new", "chat", "close", "confirm") does to the screen that is open,
 * whether its notification is cancelled, which screen opening it leads to, and which sound the
 * chosen setting gives.
 */
package com.dravetra.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.activities.ChatActivity;
import com.dravetra.activities.MainActivity;
import com.dravetra.activities.MessageDetailActivity;
import com.dravetra.activities.NotificationChooserActivity;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageStatus;
import com.dravetra.network.MessageClient;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushNotificationBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NotificationReceiverTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Plays the push service: the app's builder builds the notification, which is posted, then
     * "push received" goes to the app's receiver. Returns the notification id.
     */
    private int push(String type, String messageId) {
        PushNotificationBuilder builder = PushManager.shared().getNotificationBuilder();
        Bundle payload = new Bundle();
        payload.putString("id", messageId);
        payload.putString("type", type);
        payload.putString(PushManager.EXTRA_ALERT, "You have a " + type + " message");
        // One id is taken first and used for building, for notify, and as the broadcast extra, so
        // the receiver can cancel the very notification that was posted.
        int id = builder.getNextId();
        notificationManager.notify(id, builder.buildNotification(app, id, "You have a " + type + " message", payload));
        // The intent names the receiver class explicitly, so it reaches the app's receiver.
        Intent received = new Intent(PushManager.ACTION_PUSH_RECEIVED)
                .setClass(app, PushManager.shared().getIntentReceiver())
                .putExtras(payload)
                .putExtra(PushManager.EXTRA_NOTIFICATION_ID, id);
        app.sendBroadcast(received);
        idle();
        return id;
    }

    /** Taps the posted notification and returns the screen that the app opened. */
    private Intent open(int notificationId) throws Exception {
        // send() runs the PendingIntent as a tap would. Robolectric only records the activity it
        // starts, which is read on the next line.
        shadowOf(notificationManager).getNotification(notificationId).contentIntent.send();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static int rows(ListView list) {
        // When the list has header views, getAdapter returns the wrapping adapter, so the count
        // includes those headers.
        return list.getAdapter().getCount();
    }

    @Test
    public void newMessagePushReloadsMessagesList() {
        signIn(EMAIL, PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = main.findViewById(R.id.messages_list);
        int before = rows(list);
        // The message is sent first, so the reload that the push triggers finds one more row on
        // the server.
        assertTrue(MessageClient.getClient(app).sendNewMessage("1002", "501", "Lunch at noon?").isSuccess());

        push("new", "2008");
        assertEquals("New Message Received", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, rows(list));
    }

    @Test
    public void chatAndClosePushesUpdateOpenChat() {
        signIn(EMAIL, PASSWORD);
        Intent intent = new Intent(app, ChatActivity.class).putExtra("message_id", "2001");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        ListView list = chat.findViewById(R.id.chat_list);
        int before = rows(list);
        // The chat is posted to the server first, so the list that the push refreshes has one more
        // entry.
        MessageClient.getClient(app).sendChatMessage("2001", "On my way.");

        int id = push("chat", "2001");
        assertEquals(before + 1, rows(list));
        // While that chat is open, its notification is cancelled rather than left in the shade.
        assertNull(shadowOf(notificationManager).getNotification(id));

        id = push("close", "2001");
        // A close push hides the send box of the open chat.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_send_message).getVisibility());
        assertNull(shadowOf(notificationManager).getNotification(id));
    }

    @Test
    public void confirmPushReloadsOpenDetails() {
        signIn(EMAIL, PASSWORD);
        Intent intent = new Intent(app, MessageDetailActivity.class).putExtra("message_id", "2002");
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        idle();
        View archived = detail.findViewById(R.id.message_detail_archived_message);
        assertEquals(View.GONE, archived.getVisibility());
        // Changed on the server meanwhile: the reload shows it.
        MessageClient.getClient(app).updateMessage("2002", MessageStatus.DELETED);

        int id = push("confirm", "2002");
        assertEquals("Message viewed by recipient", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notificationManager).getNotification(id));
        assertEquals(View.VISIBLE, archived.getVisibility());
    }

    @Test
    public void openingPushesOpensTheirMessage() throws Exception {
        signIn(EMAIL, PASSWORD);
        // The recorded intent is then used to build the activity by hand, because Robolectric does
        // not launch it.
        Intent opened = open(push("chat", "2001"));
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2001", opened.getStringExtra("message_id"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        idle();
        // The message's three chats and its header row.
        assertEquals(4, rows((ListView) chat.findViewById(R.id.chat_list)));
        assertEquals("Chatting with: Ben Ortiz",
                ((android.widget.TextView) chat.findViewById(R.id.chat_patient_value)).getText().toString());

        // A "new" push opens the details screen rather than the chat.
        opened = open(push("new", "2003"));
        assertEquals(MessageDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2003", opened.getStringExtra("message_id"));
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, opened).setup().get();
        idle();
        assertTrue(((android.widget.TextView) detail.findViewById(R.id.message_detail_message)).getText()
                .toString().contains("Consult request"));
    }

    @Test
    public void openingTheMessageLaterCancelsItsNotification() {
        signIn(EMAIL, PASSWORD);
        int id = push("new", "2003");
        assertNotNull(shadowOf(notificationManager).getNotification(id));
        Message message = MessageClient.getClient(app).getMessage("2003").getMessage();
        // The message is passed as a whole object under "message" rather than by id, and opening
        // it must still cancel its notification.
        Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent(app, MessageDetailActivity.class).putExtra("message", message)).setup();
        idle();
        assertNull(shadowOf(notificationManager).getNotification(id));
    }

    @Test
    public void notificationPlaysTheChosenSound() {
        NotificationChooserActivity chooser = Robolectric.buildActivity(NotificationChooserActivity.class).setup().get();
        ListView sounds = chooser.findViewById(R.id.notifications_list);
        // Position 1 picks the second sound in the list, and no sign-in is needed for this test.
        sounds.performItemClick(null, 1, 0);
        int id = push("new", "2003");
        Notification notification = shadowOf(notificationManager).getNotification(id);
        // The sound is an android.resource URI built from the package name and the raw resource
        // id.
        assertEquals("android.resource://com.dravetra/" + R.raw.bell, notification.sound.toString());
    }
}
