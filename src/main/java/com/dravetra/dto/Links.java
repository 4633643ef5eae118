package com.dravetra.dto;

import java.io.Serializable;

/**
 * Links block of a response; each getter returns the href, or null when that link is absent.
 */
public class Links implements Serializable {

    Link account;

    Link chats;

    Link group;
    Link messages;
    Link schedules;
    Link self;

    /**
     * Paging links; next is null on the last page.
     */
    Link first, next, last;

    Link user;


    public String getAccount() {
        return account != null ? account.toString() : null;
    }

    public String getGroup() {
        return group != null ? group.toString() : null;
    }

    public String getMessages() {
        return messages != null ? messages.toString() : null;
    }

    public String getSchedules() {
        return schedules != null ? schedules.toString() : null;
    }

    public String getSelf() {
        return self != null ? self.toString() : null;
    }

    public String getFirst() {
        return first != null ? first.toString() : null;
    }

    public String getNext() {
        return next != null ? next.toString() : null;
    }

    public String getLast() {
        return last != null ? last.toString() : null;
    }

    public String getChats() {
        return chats != null ? chats.toString() : null;
    }

    public String getUser() {
        return user != null ? user.toString() : null;
    }

}
