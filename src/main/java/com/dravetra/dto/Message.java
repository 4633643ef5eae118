package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A message with its fields, sender and embedded chat data; fieldsMap is built lazily and not
 * serialized.
 */
public class Message implements Serializable {
    String id;
    String priority;

    boolean multi;

    boolean read;

    boolean archived;

    List<Field> fields;
    Sender sender;

    Origin origin;

    DateTime sent;

    DateTime created;

    @SerializedName("_embedded")
    Embedded embedded;

    boolean active;
    boolean deleted;

    @SerializedName("_links")
    Links links;

    //derived
    transient HashMap<String, Field> fieldsMap;

    public boolean isRecording() {
        // Messages whose origin type is "ivr" in any case count as recordings.
        return origin != null && "ivr".equalsIgnoreCase(origin.getType());
    }

    public List<String> getUrlsToPlay() {
        List<String> urls = new ArrayList<>();
        if (sender != null && sender.getRecording() != null) {
            urls.add(sender.getRecording().getUrl());
        }
        // The sender's recording, when present, comes first in the list.
        if (fields != null) {
            for (Field field : fields) {
                if (field.isRecorded() && field.getRecording() != null) {
                    urls.add(field.getRecording().getUrl());
                }
            }
        }
        return urls;
    }

    public Links getLinks() {
        return links;
    }

    public boolean isActive() {
        // Recordings always report active whatever the active flag holds.
        return isRecording() ? true : active; //force recordings to active...
    }

    public DateTime getCreated() {
        return created;
    }


    public boolean isDeleted() {
        return deleted;
    }

    public String getId() {
        return id;
    }

    public String getOrigin() {
        // Throws if origin is absent.
        return origin.getType();
    }

    public boolean isRead() {
        return read;
    }

    public DateTime getSent() {
        return sent;
    }

    public String getPriority() {
        return priority;
    }

    public Boolean isMulti() {
        return multi;
    }

    public Sender getSender() { return sender; }

    public boolean isArchived() {
        return archived;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Returns null when fields is null, otherwise a new list without the header fields.
     */
    public List<Field> getFieldsSansHeaderContent() {
        List<Field> newFields = null;
        if (fields != null) {
            newFields = new ArrayList<>();
            for (Field field : fields) {
                if (!isHeaderContent(field)) {
                    newFields.add(field);
                }
            }
        }
        return newFields;
    }

    private void initFieldsMap() {
        if (fieldsMap == null) {
            fieldsMap = new HashMap<>();
        }
        // Keys are lowercased names, so lookups must pass lowercase; a later field with the same
        // name replaces an earlier one.
        for (Field field : fields) {
            fieldsMap.put(field.getName().toLowerCase(), field);
        }
    }

    public String getPatientName() {
        return findFieldWithName("patient");
    }

    public String getHospitalName() {
        return findFieldWithName("hospital");
    }

    public String getRoomNumber() {
        return findFieldWithName("room number");
    }

    /**
     * Returns an empty string when no field has that name.
     */
    private String findFieldWithName(String name) {
        if (fieldsMap == null && fields != null) {
            initFieldsMap();
        }
        String result = "";
        if (fieldsMap != null) {
            Field field = fieldsMap.get(name);
            if (field != null) {
                result = field.getTextValue();
            }
        }
        return result;
    }


    /**
     * Header fields are the message body, its recording, caller id, sender, callback and sender
     * id, matched case-insensitively.
     */
    private boolean isHeaderContent(Field field) {
        boolean result = false;
        if ("message".equalsIgnoreCase(field.getType())
                || ("recording".equalsIgnoreCase(field.getType()) && "message".equalsIgnoreCase(field.getName()))
                || ("phone".equalsIgnoreCase(field.getType()) && "CallerId".equalsIgnoreCase(field.getName()))
                || "Sender".equalsIgnoreCase(field.getName())
                || "Callback".equalsIgnoreCase(field.getName())
                || "SenderID".equalsIgnoreCase(field.getName())) {
            result = true;
        }
        return result;
    }

    public Field getMessageField() {
        Field result = null;
        // Returns the first field of type message, or null if none.
        if (fields != null) {
            for (Field field : fields) {
                if ("message".equalsIgnoreCase(field.getType())) {
                    result = field;
                    break;
                }
            }
        }
        return result;
    }

    public User getUser() {
        return embedded != null ? embedded.getUser() : null;
    }

    public List<Chat> getChats() {
        return embedded != null ? embedded.getChats() : null;
    }

    public List<Participant> getParticipants() {
        return embedded != null ? embedded.getParticipants() : null;
    }

    /**
     * Returns the first participant whose id differs from the embedded user's; throws if
     * participants or user is missing.
     */
    public Participant getOtherParticipant() {
        for (Participant p : getParticipants()) {
            if (!p.getId().equals(getUser().getId())) {
                return p;
            }
        }
        return null;
    }

    public static class Embedded implements Serializable {
        User user;
        List<Chat> chats;
        List<Participant> participants;

        public User getUser() {
            return user;
        }

        public List<Chat> getChats() {
            return chats;
        }

        public List<Participant> getParticipants() { return participants; }

    }

    /**
     * Compares my participant's last read chat id with the newest chat's id, assuming chats are in
     * ascending order.
     */
    public boolean hasUnreadChatForMe(String myUserId) {
        if (getChats() == null || getParticipants() == null || getUser() == null) return false;

        //my participant's last read chat vs the latest chat
        for (Participant p : getParticipants()) {
            if (!p.getId().equals(myUserId)) continue;
            // No read marker, or one below 1, means unread whenever any chat exists.
            if (p.getLast() == null || p.getLast() < 1) {
                if (getChats().size() > 0) return true;
                else return false;
            }
            Chat lastChat = getChats().get(getChats().size() - 1);
            // E.g. last read 5 and newest chat id 7 gives true.
            if (p.getLast() < lastChat.getId()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Same check as hasUnreadChatForMe but for the message's own user.
     */
    public boolean hasUnreadChatForThem() {

        if (getChats() == null || getParticipants() == null || getUser() == null) return false;

        //message user's last read chat vs the latest chat
        for (Participant p : getParticipants()) {
            if (!p.getId().equals(getUser().getId())) continue;
            if (p.getLast() == null || p.getLast() < 1) {
                if (getChats().size() > 0) return true;
                else return false;
            }
            Chat lastChat = getChats().get(getChats().size() - 1);
            if (p.getLast() < lastChat.getId()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public class Sender implements Serializable {
        String name;
        String callback;

        boolean recorded;
        Recording recording;

        public String getName() {
            return name;
        }
        public String getCallback() { return callback; }
        public Recording getRecording() { return recording; }
    }

    public class Origin implements Serializable {
        String type;

        public String getType() {
            return type;
        }
    }
}
