package com.dravetra.util;

import org.joda.time.DateTime;

/**
 * Converts between a DateTime and its wire form, whole seconds since the epoch (the form
 * DateTimeTypeDeserializer writes).
 */
public class DateTimeHelper {

    public static DateTime getDateTime(String seconds) {
        return new DateTime(Long.parseLong(seconds) * 1000L);
    }

    public static String convertDateTimeToString(DateTime dateTime) {
        return String.valueOf(dateTime.getMillis() / 1000L);
    }
}
