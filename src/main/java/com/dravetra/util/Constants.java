package com.dravetra.util;

import org.joda.time.DateTime;

public class Constants {

    // The system property dravetra.baseUrl points the app at a server on this machine; without it
    // the app talks to the local API stand-in.
    private static final String BASE_URL_PROPERTY = "dravetra.baseUrl";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/api/";

    private static final String APP_USER_NAME = "dravetra-android";
    private static final String APP_PASSWORD = "dravetra-android-secret";

    private static final String SENTRY_DSN = "https://public@sentry.localhost/1";

    // When the current OAuth token was obtained; in memory only, so null after a process start.
    private static DateTime timeTokenSet;

    /**
     * The API's base address, ending in "/" so relative paths can be appended.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static String getAppUserName() {
        return APP_USER_NAME;
    }

    public static String getAppPassword() {
        return APP_PASSWORD;
    }

    public static String getSentryDsn() {
        return SENTRY_DSN;
    }

    public static void setTimeTokenSet() {
        timeTokenSet = DateTime.now();
    }

    public static DateTime getTimeTokenSet() {
        return timeTokenSet;
    }
}
