package com.dravetra.gson;

import com.dravetra.dto.Field;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;

public class GsonManager {

    private static Gson gson;

    public static Gson getGson() {
        // Lazily built without locking; concurrent first calls may each build a Gson, and the last
        // assignment wins.
        if (gson == null) {

            GsonBuilder gsonBuilder = new GsonBuilder();

            // NOTE: Map Java field names to lower-case, underscore-separated JSON names.
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

            // NOTE: Custom serialization/deserialization hooks for DateTime and Field.
            gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeDeserializer());
            // Field uses the custom adapter, so the naming policy does not apply inside Field
            // JSON.
            gsonBuilder.registerTypeAdapter(Field.class, new FieldTypeDeserializer());
            gson = gsonBuilder.create();
        }
        return gson;
    }
}
