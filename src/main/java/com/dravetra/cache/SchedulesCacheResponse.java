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
        // 1000 * 60 * 10 = 600000 ms; e.g. fetched at 1000 expires after 601000.
        long TEN_MINUTES = 1000 * 60 * 10;
        long expiration = getResponseMillis() + TEN_MINUTES;
        return System.currentTimeMillis() > expiration;
    }
}
