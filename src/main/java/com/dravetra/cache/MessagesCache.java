package com.dravetra.cache;

import com.dravetra.dto.MessagesResponse;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Page-indexed memory cache of message responses backed by one encrypted file per list, active or
 * archived. Only the most recently written page survives on disk.
 */
public class MessagesCache {

    private final static String MESSAGES_RESPONSE_FILE_NAME = "messagesResponse.txt";
    private final static String ARCHIVED_MESSAGES_RESPONSE_FILE_NAME = "archivedMessagesResponse.txt";

    private CacheManager.EncryptionUtil encryptionUtil;

    /**
     * Soft references let the garbage collector drop pages under memory pressure, so every lookup
     * must handle null.
     */
    private HashMap<Integer, SoftReference<MessagesCacheResponse>> activeMessageResponses;
    private HashMap<Integer, SoftReference<MessagesCacheResponse>> archiveMessageResponses;

    MessagesCache(CacheManager.EncryptionUtil encryptionUtil) {
        this.encryptionUtil = encryptionUtil;
        activeMessageResponses = new HashMap<Integer, SoftReference<MessagesCacheResponse>>();
        archiveMessageResponses = new HashMap<Integer, SoftReference<MessagesCacheResponse>>();

        // The file holds whatever page was last written; only a first page is stored under key 0.
        MessagesCacheResponse fileCacheResponse = getFileCacheResponse(false);
        if (fileCacheResponse != null && fileCacheResponse.getPage() == 0) {
            // try to store the first page of messages in this memory cache to help improve perceived performance
            activeMessageResponses.put(0, new SoftReference<MessagesCacheResponse>(fileCacheResponse));
        }

        MessagesCacheResponse fileArchivedCacheResponse = getFileCacheResponse(true);
        if (fileArchivedCacheResponse != null && fileArchivedCacheResponse.getPage() == 0) {
            // try to store the first page of messages in this memory cache to help improve perceived performance
            archiveMessageResponses.put(0, new SoftReference<MessagesCacheResponse>(fileArchivedCacheResponse));
        }
    }

    private MessagesCacheResponse getFileCacheResponse(boolean isArchived) {
        String fileName;

        if (isArchived) {
            fileName = ARCHIVED_MESSAGES_RESPONSE_FILE_NAME;
        } else {
            fileName = MESSAGES_RESPONSE_FILE_NAME;
        }
        return encryptionUtil.readEncryptedResults(MessagesCacheResponse.class, fileName);
    }

    /**
     * Memory only; returns null when the page was never stored or has been collected.
     */
    public MessagesCacheResponse getLastActiveResponse(int page) {
        SoftReference<MessagesCacheResponse> response = activeMessageResponses.get(page);

        if (response == null || response.get() == null) {
            return null;
        }

        return response.get();
    }

    public MessagesCacheResponse getLastArchiveResponse(int page) {
        SoftReference<MessagesCacheResponse> response = archiveMessageResponses.get(page);

        if (response == null || response.get() == null) {
            return null;
        }

        return response.get();
    }

    /**
     * @deprecated Use getLastActiveResponse OR getLastArchiveResponse
     *
     * Get the last response saved for the given page
     *
     * @param page The page of data to fetch, may be 0 (Used to fetch the first page ONLY)
     * @param isArchived if the call is for a page of messages that are active, or archived
     * @return the last response saved for the given page
     */
    @Deprecated
    public MessagesCacheResponse getLastResponse(int page, boolean isArchived) {
        // Try to fetch the lastResponse from memory first
        SoftReference<MessagesCacheResponse> response;
        // Deprecated path; on a miss it falls back to the file, which serves only when it holds
        // the requested page.
        if (isArchived) {
            response = archiveMessageResponses.get(page);
        } else {
            response = activeMessageResponses.get(page);
        }

        MessagesCacheResponse messagesCacheResponse;

        // Check for null AND for scenarios where the value may have been GCed
        if (response != null && response.get() != null) {
            messagesCacheResponse = response.get();
        }

        // No response is in cache, try checking the file for a response
        else {
            messagesCacheResponse = getFileCacheResponse(isArchived);

            // Store the page of messages in this memory cache to help improve perceived performance
            if (messagesCacheResponse != null && messagesCacheResponse.getPage() == page) {
                if (isArchived) {
                    archiveMessageResponses.put(page, new SoftReference<MessagesCacheResponse>(messagesCacheResponse));
                } else {
                    activeMessageResponses.put(page, new SoftReference<MessagesCacheResponse>(messagesCacheResponse));
                }
            } else {
                // No last response, return null
                return null;
            }
        }

        return messagesCacheResponse;
    }

    /**
     * Save the last response for the given page
     *
     * @param messagesResponse the response to be saved
     * @param page The page of data to save
     * @param isArchived if the call is for a page of messages that are active, or archived
     */
    public void setLastResponse(MessagesResponse messagesResponse, int page, boolean isArchived, long currentTimeMillis) {

        String fileName;

        // The caller supplies the timestamp used for the expiry check.
        MessagesCacheResponse response = new MessagesCacheResponse(messagesResponse, currentTimeMillis, page, isArchived);

        if (isArchived) {
            // a fresh first page discards the previously cached pages
            if (page == 0) {
                clearCache(archiveMessageResponses, true);
            }

            archiveMessageResponses.put(page, new SoftReference<MessagesCacheResponse>(response));
            fileName = ARCHIVED_MESSAGES_RESPONSE_FILE_NAME;
        } else {
            // a fresh first page discards the previously cached pages
            if (page == 0) {
                clearCache(activeMessageResponses, false);
            }

            activeMessageResponses.put(page, new SoftReference<MessagesCacheResponse>(response));
            fileName = MESSAGES_RESPONSE_FILE_NAME;
        }

        // Write message response to file
        encryptionUtil.writeEncryptedResults(MessagesCacheResponse.class, response, fileName);
    }

    // clear one cache, resetting its in-memory map and the underlying physical file
    private void clearCache(HashMap<Integer, SoftReference<MessagesCacheResponse>> responseMap, boolean isArchived) {

        String fileName;

        if (isArchived) {
            fileName = ARCHIVED_MESSAGES_RESPONSE_FILE_NAME;
        } else {
            fileName = MESSAGES_RESPONSE_FILE_NAME;
        }
        encryptionUtil.initEncryptedResults(MessagesCacheResponse.class, fileName);
        if (responseMap != null) {
            responseMap.clear();
        }
    }


    /**
     * clear all caches, restoring them back to their ground state
     */
    public void clearAllCaches() {
        clearCache(activeMessageResponses, false);
        clearCache(archiveMessageResponses, true);
    }
}
