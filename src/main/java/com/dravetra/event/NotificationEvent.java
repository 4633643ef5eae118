package com.dravetra.event;

import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper for notification data
 */
public abstract class NotificationEvent {

    public enum NotificationType {
        NEW("new"), CHAT("chat"), CLOSE("close"), CONFIRM("confirm");

        private String type;

        private NotificationType(String type) {
            this.type = type;
        }

        /**
         * Blank, null or unmatched strings all map to NEW, so this never returns null. Matching is
         * case-sensitive: "Chat" gives NEW.
         */
        public static NotificationType getType(String type) {
            NotificationType result = NEW;
            if (StringUtils.isNotBlank(type)) {
                for (NotificationType nType : NotificationType.values()) {
                    if (nType.type.equals(type)) {
                        result = nType;
                        break;
                    }
                }
            }
            return result;
        }

        public String getType() {
            return type;
        }
    }

    /** The message identifier */
    private String messageId;
    /** The message extras from the notification (to be used as intent extras) */
    private Bundle payload;

    /**
     * Public constructor
     * @param payload the payload to use as message
     */
    public NotificationEvent(Bundle payload) {
        // A payload without "id" yields an empty string, never null. A null payload throws here.
        this.messageId = payload.getString("id", "");
        this.payload = payload;
    }

    public String getMessageId() {
        return messageId;
    }

    public Bundle getPayload() {
        return payload;
    }

    public NotificationType getNotificationType() {
        // Recomputed on each call from the payload, so later edits to the shared Bundle change the
        // result.
        return NotificationType.getType(payload.getString("type"));
    }
}
