package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of messages; success means the body carried a self link.
 */
public class MessagesResponse extends BaseResponse {

    @SerializedName("_embedded")
    Embedded embedded;

    @SerializedName("_links")
    Links links;

    int pageCount;
    int pageSize;
    int totalItems;

    @Override
    public boolean isSuccess() {
        return links != null && links.getSelf() != null;
    }

    public Embedded getEmbedded() {
        return embedded;
    }

    public Links getLinks() {
        return links;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public List<Message> getMessages() {
        // Null when the response has no embedded block.
        return embedded != null ? embedded.getMessages() : null;
    }

    public static class Embedded {
        List<Message> messages;

        public List<Message> getMessages() {
            return messages;
        }
    }
}
