package com.dravetra.cache;

import com.dravetra.dto.UsersResponse;

import java.lang.ref.SoftReference;

/**
 * Same memory-then-file caching as the schedules cache, for the users list.
 */
public class UsersCache {

    private static final String USERS_RESPONSE_FILE_NAME = "practiceUsersList.txt";
    private CacheManager.EncryptionUtil encryptionUtil;
    private SoftReference<UsersCacheResponse> usersResponse;

    UsersCache(CacheManager.EncryptionUtil encryptionUtil) {
        this.encryptionUtil = encryptionUtil;
        UsersCacheResponse fileCacheResponse = getFileCacheResponse();
        if (fileCacheResponse != null) {
            usersResponse = new SoftReference<>(fileCacheResponse);
        }
    }

    private UsersCacheResponse getFileCacheResponse() {
        return encryptionUtil.readEncryptedResults(UsersCacheResponse.class, USERS_RESPONSE_FILE_NAME);
    }

    /**
     * Null means nothing cached in memory or on file; expiry is left to the caller.
     */
    public UsersCacheResponse getLastResponse() {
        UsersCacheResponse usersCacheResponse;
        if (usersResponse != null && usersResponse.get() != null) {
            usersCacheResponse = usersResponse.get();
        } else {
            usersCacheResponse = getFileCacheResponse();
            if (usersCacheResponse != null) {
                usersResponse = new SoftReference<>(usersCacheResponse);
            } else {
                usersCacheResponse = null;
            }
        }
        return usersCacheResponse;
    }

    public void setLastResponse(UsersResponse usersResponse, long millis) {
        UsersCacheResponse response = new UsersCacheResponse(usersResponse, millis);
        this.usersResponse = new SoftReference<>(response);
        encryptionUtil.writeEncryptedResults(UsersCacheResponse.class, response, USERS_RESPONSE_FILE_NAME);
    }

    public void clearCache() {
        encryptionUtil.initEncryptedResults(UsersCacheResponse.class, USERS_RESPONSE_FILE_NAME);
        // Cleared so the next read reloads from the reset file rather than the old in-memory copy.
        usersResponse = null;
    }
}
