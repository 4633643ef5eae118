package com.dravetra.util;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Unsent drafts held in memory by message id ("" for a new message).
 */
public class MessageTextStorage {

    private static final HashMap<String, String> texts = new HashMap<>();

    public static void setText(String messageId, String text) {
        texts.put(messageId, text);
    }

    public static String getText(String messageId) {
        return texts.get(messageId);
    }

    /**
     * True when a non-empty draft is stored for the id.
     */
    public static boolean hasText(String messageId) {
        return StringUtils.isNotEmpty(texts.get(messageId));
    }

    public static void clearText(String messageId) {
        texts.remove(messageId);
    }

    public static void clearAll() {
        texts.clear();
    }
}
