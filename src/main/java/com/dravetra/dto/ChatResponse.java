package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of chats; success means the body carried a self link.
 */
public class ChatResponse extends BaseResponse {

    @SerializedName("_links")
    Links links;

    @SerializedName("_embedded")
    Embedded embedded;

    int count;
    int pageCount;
    int pageSize;
    int pages;
    int total;
    int totalItems;

    @Override
    public boolean isSuccess() {
        return links != null && links.getSelf() != null;
    }

    public List<Chat> getChats() {
        // Null when the response has no embedded block.
        return embedded != null ? embedded.getChats() : null;
    }

    public Links getLinks() { return links; }

    public int getCount() { return count; }

    public int getPageCount() { return pageCount; }

    public int getPageSize() { return pageSize; }

    public int getPages() { return pages; }

    public int getTotal() { return total; }

    public int getTotalItems() { return totalItems; }

    public static class Embedded {
        List<Chat> chats;

        public List<Chat> getChats() { return chats; }
    }
}
