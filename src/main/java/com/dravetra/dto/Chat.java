package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A single chat line; pending and error are transient, so they are never serialized.
 */
public class Chat implements Serializable {

    String name;

    String body;

    @SerializedName("_links")
    Links links;

    DateTime sent;

    int id;

    boolean me;

    /**
     * Local send state only, lost on serialization.
     */
    transient boolean pending;

    transient boolean error;

    public Links getLinks() {
        return links;
    }

    public String getBody() {
        return body;
    }

    public int getId() {
        return id;
    }

    public DateTime getSent() {
        return sent;
    }

    public boolean isMe() {
        return me;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSent(DateTime sent) {
        this.sent = sent;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public String getName() { return name; }

    public void setName(String name) {
        this.name = name;
    }
}
