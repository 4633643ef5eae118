/*
 * Round-trips a Joda DateTime, and a date-typed Field holding both a DateTime and a text value,
 * through the app's shared Gson. It checks that the instant and the text come back unchanged.
 */
package com.dravetra.gson;

import static org.junit.Assert.assertEquals;

import com.dravetra.dto.Field;
import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.junit.Test;

public class GsonManagerTest {

    @Test
    public void dateTimeAndDateFieldReadBackEqual() {
        Gson gson = GsonManager.getGson();
        DateTime time = new DateTime(1400000000000L);
        // Joda's DateTime.equals compares the chronology and time zone as well as the millis, so
        // the zone must survive the round trip too.
        assertEquals(time, gson.fromJson(gson.toJson(time), DateTime.class));

        Field field = new Field("Date of birth", "date");
        field.setDateTimeValue(time);
        field.setTextValue("May 13, 2014");
        Field read = gson.fromJson(gson.toJson(field), Field.class);
        assertEquals(time, read.getDateTimeValue());
        assertEquals("May 13, 2014", read.getTextValue());
    }
}
