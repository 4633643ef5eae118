/*
 * Pages through a signed-in user's messages. Index 0 reports one page and no next link, and index
 * 1 returns the same number of messages. Index 2 lies past the end, yet it still reports success
 * with an empty list rather than an error.
 */
package com.dravetra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravetra.AppTestCase;
import com.dravetra.dto.MessagesResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageClientTest extends AppTestCase {

    @Test
    public void pagingStopsAtTheLastPage() {
        signIn(EMAIL, PASSWORD);
        MessageClient client = MessageClient.getClient(RuntimeEnvironment.getApplication());
        MessagesResponse first = client.getMessages(false, 0);
        assertEquals(1, first.getPageCount());
        assertNull(first.getLinks().getNext());
        assertEquals(first.getMessages().size(), client.getMessages(false, 1).getMessages().size());
        MessagesResponse beyond = client.getMessages(false, 2);
        assertTrue(beyond.isSuccess());
        assertTrue(beyond.getMessages().isEmpty());
    }
}
