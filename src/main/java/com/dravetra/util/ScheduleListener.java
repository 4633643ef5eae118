package com.dravetra.util;

/**
 * Process-wide flag telling the schedules screen to reload from the server.
 */
public class ScheduleListener {

    private static boolean scheduleRefreshNeeded;

    public static void setScheduleRefreshNeeded(boolean refreshNeeded) {
        scheduleRefreshNeeded = refreshNeeded;
    }

    /**
     * Reads the flag and clears it.
     */
    public static boolean isScheduleRefreshNeeded() {
        boolean refreshNeeded = scheduleRefreshNeeded;
        scheduleRefreshNeeded = false;
        return refreshNeeded;
    }
}
