package com.dravetra.cache;

import com.dravetra.dto.UsersResponse;

/**
 * Pairs a users response with its fetch time; valid for one hour.
 */
public class UsersCacheResponse {

    private UsersResponse usersResponse;
    private long responseMillis;

    public UsersCacheResponse(UsersResponse usersResponse, long responseMillis) {
        this.usersResponse = usersResponse;
        this.responseMillis = responseMillis;
    }

    /**
     * With -1 as the fetch time the entry always reads as expired.
     */
    public UsersCacheResponse() {
        this.usersResponse = null;
        this.responseMillis = -1;
    }

    public UsersResponse getUsersResponse() {
        return usersResponse;
    }

    public long getResponseMillis() {
        return responseMillis;
    }

    public boolean isExpired() {
        long expiration = getResponseMillis() + CacheManager.USERS_EXPIRATION_DURATION;
        return System.currentTimeMillis() > expiration;
    }
}
