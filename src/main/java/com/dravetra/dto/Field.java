/*
 * Holds one message field as a name and a type fixed by the constructor, with one slot for each
 * kind of value plus a recording. Only the value, flag and recording slots have setters.
 */
package com.dravetra.dto;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * One named, typed field of a message. FieldTypeDeserializer fills the value that matches the
 * type, and also the text value that callers display.
 */
public class Field implements Serializable {
    String name;
    String type;

    /**
     * textValue is set alongside the typed slot. The other typed slots stay null for a type they
     * don't match.
     */
    String textValue;
    String digitsValue;
    DateTime dateTimeValue;
    /**
     * A Boolean object rather than a primitive, so it can be null when the field carries no
     * boolean.
     */
    Boolean booleanValue;

    /**
     * A primitive flag that is false until setRecorded(true), independent of whether recording is
     * null.
     */
    boolean recorded;
    Recording recording;

    public Field(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getDigitsValue() {
        return digitsValue;
    }

    public void setDigitsValue(String digitsValue) {
        this.digitsValue = digitsValue;
    }

    public DateTime getDateTimeValue() {
        return dateTimeValue;
    }

    public void setDateTimeValue(DateTime dateTimeValue) {
        this.dateTimeValue = dateTimeValue;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }
}
