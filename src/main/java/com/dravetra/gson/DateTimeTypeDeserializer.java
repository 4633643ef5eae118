/*
 * Converts Joda DateTime values to and from JSON for Gson. Reading takes the element's string form
 * and hands it to DateTimeHelper.getDateTime. Writing emits whole seconds since the epoch as a
 * JSON number.
 */
package com.dravetra.gson;

import android.util.Log;

import com.dravetra.util.DateTimeHelper;
import com.dravetra.util.LogHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * <p/>
 * Gson type deserializer for {@link DateTime}
 */
public class DateTimeTypeDeserializer implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {
    String TAG = DateTimeTypeDeserializer.class.getSimpleName();

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Stays null when the element cannot be read as a string or the helper throws, so a bad
        // value yields a null DateTime instead of failing the whole parse.
        DateTime dt = null;
        try {
            String field = json.getAsString();
            dt = DateTimeHelper.getDateTime(field);
        } catch (Exception e) {
            LogHelper.e(TAG, Log.getStackTraceString(e));
        }
        return dt;
    }

    @Override
    public JsonElement serialize(DateTime time, Type typeOfSrc, JsonSerializationContext context) {
        // Integer division drops the milliseconds, so 1500 ms is written as 1.
        long seconds = time.getMillis() / 1000;
        return new JsonPrimitive(seconds);
    }
}
