/*
 * Checks the static refresh flag: peekMessageRefreshNeeded reports it without clearing it, while
 * isMessageRefreshNeeded reports it and resets it, so the following reads give false.
 */
package com.dravetra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageListenerTest {

    @Test
    public void peekKeepsTheRefreshFlagAndIsClearsIt() {
        MessageListener.setMessageRefreshNeeded(true);
        assertTrue(MessageListener.peekMessageRefreshNeeded());
        assertTrue(MessageListener.isMessageRefreshNeeded());
        assertFalse(MessageListener.peekMessageRefreshNeeded());
        assertFalse(MessageListener.isMessageRefreshNeeded());
    }
}
