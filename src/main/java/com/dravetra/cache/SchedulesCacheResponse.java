package com.dravetra.cache;

import com.dravetra.dto.SchedulesResponse;

/**
 * Pairs a schedules response with the time it was fetched, for expiry checks.
 */
public class SchedulesCacheResponse {

    private SchedulesResponse schedulesResponse;
    private long responseMillis;

    public SchedulesCacheResponse(SchedulesResponse schedulesResponse, long responseMillis) {
        this.schedulesResponse = schedulesResponse;
        this.responseMillis = responseMillis;
    }

    /**
     * A responseMillis of -1 makes isExpired true for any current clock.
     */
    public SchedulesCacheResponse() {
        this.schedulesResponse = null;
        this.responseMillis = -1;
    }

    public SchedulesResponse getSchedulesResponse() {
        return schedulesResponse;
    }

    public long getResponseMillis() {
        return responseMillis;
    }

    public boolean isExpired() {
        long expiration = getResponseMillis() + CacheManager.SCHEDULES_EXPIRATION_DURATION;
        return System.currentTimeMillis() > expiration;
    }
}
