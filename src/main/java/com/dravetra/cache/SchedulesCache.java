package com.dravetra.cache;

import com.dravetra.dto.SchedulesResponse;

import java.lang.ref.SoftReference;

/**
 * Caches the last schedules response with its fetch time, in memory via a soft reference and on
 * disk encrypted.
 */
public class SchedulesCache {

    private static final String SCHEDULES_RESPONSE_FILE_NAME = "schedulesResponse.txt";
    private CacheManager.EncryptionUtil encryptionUtil;
    private SoftReference<SchedulesCacheResponse> schedulesResponse;

    SchedulesCache(CacheManager.EncryptionUtil encryptionUtil) {
        this.encryptionUtil = encryptionUtil;
        SchedulesCacheResponse fileCacheResponse = getFileCacheResponse();
        if (fileCacheResponse != null) {
            schedulesResponse = new SoftReference<>(fileCacheResponse);
        }
    }

    private SchedulesCacheResponse getFileCacheResponse() {
        return encryptionUtil.readEncryptedResults(SchedulesCacheResponse.class, SCHEDULES_RESPONSE_FILE_NAME);
    }

    /**
     * Returns null when neither memory nor file holds a response; callers must check for null and
     * for expiry.
     */
    public SchedulesCacheResponse getLastResponse() {
        SchedulesCacheResponse schedulesCacheResponse;
        if (schedulesResponse != null && schedulesResponse.get() != null) {
            schedulesCacheResponse = schedulesResponse.get();
        } else {
            schedulesCacheResponse = getFileCacheResponse();
            if (schedulesCacheResponse != null) {
                schedulesResponse = new SoftReference<>(schedulesCacheResponse);
            } else {
                schedulesCacheResponse = null;
            }
        }
        return schedulesCacheResponse;
    }

    public void setLastResponse(SchedulesResponse schedulesResponse, long millis) {
        // The millis passed in is what expiry is measured from, so it should be the fetch time.
        SchedulesCacheResponse response = new SchedulesCacheResponse(schedulesResponse, millis);
        this.schedulesResponse = new SoftReference<>(response);
        encryptionUtil.writeEncryptedResults(SchedulesCacheResponse.class, response, SCHEDULES_RESPONSE_FILE_NAME);
    }

    public void clearCache() {
        encryptionUtil.initEncryptedResults(SchedulesCacheResponse.class, SCHEDULES_RESPONSE_FILE_NAME);
        // Dropping the reference forces the next read to go to the freshly reset file.
        schedulesResponse = null;
    }
}
