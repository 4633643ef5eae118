package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Chat line whose author comes in as the "user" key and is kept as an id only.
 */
public class OldChat implements Serializable {

    @SerializedName("user")
    String userId;

    String body;

    DateTime sent;

    public String getBody() {
        return body;
    }

    public DateTime getSent() {
        return sent;
    }

    public String getUserId() {
        return userId;
    }
}
