package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A group with its users; success is judged by the presence of a self link.
 */
public class GroupResponse extends BaseResponse {

    String id;
    String name;
    String timezone;

    @SerializedName("_links")
    Links links;

    @SerializedName("_embedded")
    Embedded embedded;

    @Override
    public boolean isSuccess() {
        return links != null && links.getSelf() != null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimezone() {
        return timezone;
    }

    public List<User> getUsers() {
        // Null rather than an empty list when nothing is embedded.
        return embedded != null ? embedded.getUsers() : null;
    }

    public Links getLinks() { return links; }

    public static class Embedded {
        List<User> users;

        public List<User> getUsers() {
            return users;
        }
    }
}
