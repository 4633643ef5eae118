package com.dravetra.cache;

import com.dravetra.dto.MessagesResponse;

/**
 * A {@link com.dravetra.dto.MessagesResponse} Object that serves as a Response for the MessagesCache.
 * It also stores the timeMillis at which the MessageResponse was cached for expiry validation purposes
 * and the page with which the response was loaded
 */
public class MessagesCacheResponse {
    /**
     * Serialized by Gson into the encrypted cache file, so renaming fields breaks reading existing
     * files.
     */
    private MessagesResponse messagesResponse;

    // The time at which the response is loaded from the web service
    private long responseMillis;

    // The page for which the response has been loaded
    private int page;

    // whether the value is archived or not
    private boolean isArchived;

    public MessagesCacheResponse(MessagesResponse messagesResponse, long responseMillis, int page, boolean isArchived) {
        this.messagesResponse = messagesResponse;
        this.responseMillis = responseMillis;
        this.page = page;
        this.isArchived = isArchived;
    }

    /**
     * A no-arg constructor for deserialization; responseMillis of -1 makes the object count as
     * expired.
     */
    public MessagesCacheResponse() {
        this.messagesResponse = null;
        this.responseMillis = -1;
        this.page = 0;
        this.isArchived = false;
    }

    public MessagesResponse getMessagesResponse() {
        return messagesResponse;
    }

    public long getResponseMillis() {
        return responseMillis;
    }

    public int getPage() {
        return page;
    }

    public boolean isArchived() {
        return isArchived;
    }

    /**
     * Expired strictly after 10 minutes; e.g. cached at 1000 it expires once the time passes
     * 601000.
     */
    public boolean isExpired() {
        long expiration = getResponseMillis() + CacheManager.MESSAGES_EXPIRATION_DURATION;
        return System.currentTimeMillis() > expiration;
    }
}
