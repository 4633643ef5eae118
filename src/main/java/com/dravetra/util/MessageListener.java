package com.dravetra.util;

/**
 * Process-wide flag telling the message screens to reload from the server.
 */
public class MessageListener {

    private static boolean messageRefreshNeeded;

    public static void setMessageRefreshNeeded(boolean refreshNeeded) {
        messageRefreshNeeded = refreshNeeded;
    }

    /**
     * Reads the flag and clears it.
     */
    public static boolean isMessageRefreshNeeded() {
        boolean refreshNeeded = messageRefreshNeeded;
        messageRefreshNeeded = false;
        return refreshNeeded;
    }

    /**
     * Reads the flag and leaves it set.
     */
    public static boolean peekMessageRefreshNeeded() {
        return messageRefreshNeeded;
    }
}
