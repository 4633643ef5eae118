package com.dravetra.event;

import android.os.Bundle;

/**
 * Used for push notifications of CLOSE message type.
 */
public class NotificationChatClosedEvent extends NotificationEvent {

    /**
     * Carries the payload unchanged; only the class tells subscribers it is a CLOSE notification.
     */
    public NotificationChatClosedEvent(Bundle payload) {
        super(payload);
    }
}
