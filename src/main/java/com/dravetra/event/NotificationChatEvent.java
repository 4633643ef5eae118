package com.dravetra.event;

import android.os.Bundle;

/**
 * Used for push notifications of CHAT message type.
 */
public class NotificationChatEvent extends NotificationEvent {

    /**
     * Carries the payload unchanged; only the class tells subscribers it is a CHAT notification.
     */
    public NotificationChatEvent(Bundle payload) {
        super(payload);
    }
}
