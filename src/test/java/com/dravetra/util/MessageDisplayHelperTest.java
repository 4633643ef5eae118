/*
 * Drives the main message list in Robolectric after signing in and checks two seeded messages. For
 * each, it checks the row icon's drawable, and that tapping the icon starts the expected screen
 * with that same message attached. It then clicks the row to open the detail screen and checks
 * that tapping the detail screen's label does the same.
 */
package com.dravetra.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.activities.ChatActivity;
import com.dravetra.activities.MainActivity;
import com.dravetra.activities.MessageDetailActivity;
import com.dravetra.activities.VoiceMessageActivity;
import com.dravetra.dto.Message;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageDisplayHelperTest extends AppTestCase {

    /** Taps the view and returns the screen it opened, checking that it got the message. */
    private static Intent tap(Activity activity, View view, Message message, Class<?> screen) {
        // Returns only after both asserts pass; if the click started nothing, next is null and the
        // test fails with a NullPointerException rather than an assertion message.
        view.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(message.getId(), ((Message) next.getSerializableExtra("message")).getId());
        return next;
    }

    @Test
    public void iconsInListAndDetailsOpenChatOrRecording() {
        signIn(EMAIL, PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = main.findViewById(R.id.messages_list);
        ListAdapter adapter = list.getAdapter();
        int checked = 0;
        // The adapter's count includes footer rows placed after the data rows, so subtracting them
        // keeps every visited position castable to Message.
        for (int position = 0; position < adapter.getCount() - list.getFooterViewsCount(); position++) {
            Message message = (Message) adapter.getItem(position);
            // 2007 is a recording unread by the signed-in user; 2001 a chat read up to its last chat.
            boolean recording = message.getId().equals("2007");
            if (!recording && !message.getId().equals("2001"))
                continue;
            checked++;
            Class<?> screen = recording ? VoiceMessageActivity.class : ChatActivity.class;
            // A null convert view makes the adapter build a fresh row rather than reuse one.
            ImageButton icon = adapter.getView(position, null, list).findViewById(R.id.message_row_icon);
            assertEquals(recording ? R.drawable.ic_message_recording_unread : R.drawable.ic_message_chat,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
            tap(main, icon, message, screen);

            // Clicking the row with no view and id 0 starts the detail screen; the intent it
            // recorded is then used to build that activity directly.
            list.performItemClick(null, position, 0);
            Intent details = shadowOf(main).getNextStartedActivity();
            MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, details).setup().get();
            idle();
            tap(detail, detail.findViewById(R.id.message_detail_view_label), message, screen);
        }
        // Fails unless both seeded ids appeared among the data rows.
        assertEquals(2, checked);
    }
}
