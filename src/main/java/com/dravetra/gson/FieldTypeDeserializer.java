/*
 * Converts the Field DTO to and from a JSON object whose "type" string, compared
 * case-insensitively, chooses how "value" is read or written. The known types are text, digits,
 * phone, date, boolean and message. Reading fills the typed value and, for most types, copies a
 * display string into the text value. It then reads the required "recorded" flag and an optional
 * nested "recording" object. Writing builds the same shape back. Both directions catch and log
 * every exception and return whatever was built up to that point, so a malformed entry never
 * aborts the surrounding Gson parse.
 */
package com.dravetra.gson;

import android.util.Log;

import com.dravetra.dto.Field;
import com.dravetra.dto.Recording;
import com.dravetra.util.DateTimeHelper;
import com.dravetra.util.LogHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FieldTypeDeserializer implements JsonDeserializer<Field>, JsonSerializer<Field>{

    private static final String TAG = FieldTypeDeserializer.class.getSimpleName();

    @Override
    public Field deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Field value = null;

        JsonObject jsonObject;

        try {

            // A JSON null, array or primitive gives a null Field instead of an exception.
            if (!json.isJsonObject()) {
                return value;
            }

            jsonObject = json.getAsJsonObject();
            // A missing "name" or "type" makes get return null and the call throw; the outer catch
            // then returns null, because the Field has not been created yet.
            String name = jsonObject.get("name").getAsString();
            String type = jsonObject.get("type").getAsString();

            // From here on, any failure returns this Field partly filled, with name and type
            // always set.
            value = new Field(name, type);
            if ("text".equalsIgnoreCase(type)){

                // A nested try, so a null or non-string text value only skips the text and still
                // lets "recorded" and "recording" be read. Only a failure of the log call itself
                // returns early.
                try {
                    value.setTextValue(jsonObject.get("value").getAsString());
                } catch (Exception e) {
                    try {
                        Log.d(TAG, "*** exception on text field: "+jsonObject.get("value"));
                    } catch (Exception eInner) {
                        LogHelper.e(FieldTypeDeserializer.class.getSimpleName(), eInner);
                        return value;
                    }
                }

            } else if ("digits".equalsIgnoreCase(type)){

                // Digits are kept as a string, which preserves leading zeros, and are mirrored
                // into the text value for display.
                value.setDigitsValue(jsonObject.get("value").getAsString());
                value.setTextValue(value.getDigitsValue());

            } else if ("phone".equalsIgnoreCase(type)){

                // Phone is handled exactly like digits.
                value.setDigitsValue(jsonObject.get("value").getAsString());
                value.setTextValue(value.getDigitsValue());

            } else if ("date".equalsIgnoreCase(type)){

                // The raw value is parsed into a DateTime, while "formatted" supplies the display
                // text, so a date entry needs both keys.
                String field = jsonObject.get("value").getAsString();
                value.setDateTimeValue( DateTimeHelper.getDateTime(field));
                value.setTextValue(jsonObject.get("formatted").getAsString());

            } else if ("boolean".equalsIgnoreCase(type)){

                value.setBooleanValue(jsonObject.get("value").getAsBoolean());
                // The text form becomes "true" or "false".
                value.setTextValue(value.getBooleanValue().toString());

            } else if ("message".equalsIgnoreCase(type)){

                value.setTextValue(jsonObject.get("value").getAsString());

            } else {
                // An unknown type keeps only name and type, and the code still goes on to read
                // "recorded".
                LogHelper.e(FieldTypeDeserializer.class.getSimpleName(), "Unknown json type of "+type);
            }

            // Every known or unknown type must carry "recorded"; if it is missing, the throw is
            // caught and any "recording" object is ignored.
            value.setRecorded(jsonObject.get("recorded").getAsBoolean());
            if (jsonObject.has("recording")) {
                JsonObject recordingJson = jsonObject.getAsJsonObject("recording");
                Recording recording = new Recording();

                // Text and url accept an absent key or a JSON null, which both map to null.
                // Transcribed and transcription are required, and a missing one drops the whole
                // recording.
                JsonElement textElem = recordingJson.get("text");
                if (textElem != null && ! textElem.isJsonNull()) {
                    recording.setText(textElem.getAsString());
                } else {
                    recording.setText(null);
                }

                recording.setTranscribed(recordingJson.get("transcribed").getAsBoolean());

                JsonElement urlElem = recordingJson.get("url");
                if (urlElem != null && ! urlElem.isJsonNull()) {
                    recording.setUrl(urlElem.getAsString());
                } else {
                    recording.setUrl(null);
                }

                recording.setTranscription(recordingJson.get("transcription").getAsBoolean());

                value.setRecording(recording);

            }

        } catch ( Exception e ){
            LogHelper.e(FieldTypeDeserializer.class.getSimpleName(), e);
        }

        return value;
    }

    @Override
    public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context) {

        // Name and type are always written, even when the value step below fails.
        JsonObject obj = new JsonObject();

        obj.addProperty("name", src.getName());
        obj.addProperty("type", src.getType());

        String type = src.getType();

        try {
            if ("text".equalsIgnoreCase(type)) {

                obj.addProperty("value", src.getTextValue());

            } else if ("digits".equalsIgnoreCase(type)) {

                obj.addProperty("value", src.getDigitsValue());

            } else if ("phone".equalsIgnoreCase(type)) {

                obj.addProperty("value", src.getDigitsValue());

            } else if ("date".equalsIgnoreCase(type)) {

                // Dates go out through DateTimeHelper, and the text value is written as
                // "formatted", which matches what deserialize expects.
                obj.addProperty("value", DateTimeHelper.convertDateTimeToString(src.getDateTimeValue()));
                obj.addProperty("formatted", src.getTextValue());

            } else if ("boolean".equalsIgnoreCase(type)) {

                obj.addProperty("value", src.getBooleanValue());

            } else if ("message".equalsIgnoreCase(type)) {

                obj.addProperty("value", src.getTextValue());

            } else {
                // For an unknown type no "value" key is written at all.
                LogHelper.e(FieldTypeDeserializer.class.getSimpleName(), "Unknown json type of " + type);
            }

            obj.addProperty("recorded", src.isRecorded());

            // A Recording is written only when one is set. A null text or url is written as a JSON
            // null, which deserialize maps back to null.
            if (src.getRecording() != null) {
                Recording recording = src.getRecording();
                JsonObject recordingObj = new JsonObject();
                recordingObj.addProperty("text", recording.getText());
                recordingObj.addProperty("url", recording.getUrl());
                recordingObj.addProperty("transcribed", recording.isTranscribed());
                recordingObj.addProperty("transcription", recording.isTranscription());
                obj.add("recording", recordingObj);
            }
        } catch ( Exception e ){
            // On failure the object is returned with whatever properties were already added.
            LogHelper.e(FieldTypeDeserializer.class.getSimpleName(), e);
        }

        return obj;
    }
}
