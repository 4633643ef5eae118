/*
 * Walks MainActivity from the tabs to the details page of message "2001" and back again. The
 * message is taken from MessageClient, and the test checks that the details fragment is resumed in
 * content_frame with that message in its arguments. After the back press, TabsFragment must hold
 * content_frame again with both action-bar tabs and the messages list shown, and the details'
 * sound pool must have been released.
 */
package com.dravetra.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.activities.MainActivity;
import com.dravetra.dto.Message;
import com.dravetra.network.MessageClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MessageDetailsFragmentTest extends AppTestCase {

    @Test
    public void navigateToDetailsAndBackToTabs() {
        signIn(EMAIL, PASSWORD);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Message message = MessageClient.getClient(activity).getMessage("2001").getMessage();
        activity.navigateToPage(MainActivity.Navigation.MESSAGE_DETAILS, message);
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        MessageDetailsFragment details = (MessageDetailsFragment) fm.findFragmentById(R.id.content_frame);
        assertTrue(details.isResumed());
        // The message is compared by id, since the argument is read back through getSerializable.
        assertEquals(message.getId(), ((Message) details.getArguments().getSerializable("message")).getId());
        assertTrue(activity.findViewById(R.id.message_detail_item_list).isShown());

        activity.onBackPressed();
        idle();
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof TabsFragment);
        // the details' sound pool is released with them
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(details, "soundPool"), "mState"));
        assertEquals(2, activity.getActionBar().getTabCount());
        assertTrue(activity.findViewById(R.id.messages_list).isShown());
    }
}
