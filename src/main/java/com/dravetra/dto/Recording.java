/*
 * Mutable holder for a recording's URL, two transcription flags and text. Unlike the other
 * response models here, it has setters so code can fill it field by field.
 */
package com.dravetra.dto;

import java.io.Serializable;

/**
 * Every field is a String or a boolean, so Java serialization of an instance needs nothing
 * further.
 */
public class Recording implements Serializable {
    String url;
    boolean transcribed;
    String text;
    boolean transcription;

    public String getUrl() {
        return url;
    }

    public boolean isTranscribed() {
        return transcribed;
    }

    public String getText() {
        return text;
    }

    public boolean isTranscription() {
        return transcription;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTranscribed(boolean transcribed) {
        this.transcribed = transcribed;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTranscription(boolean transcription) {
        this.transcription = transcription;
    }
}
