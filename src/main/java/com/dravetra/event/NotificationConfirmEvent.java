package com.dravetra.event;

import android.os.Bundle;

/**
 * Used for push notifications of CONFIRM message type.
 */
public class NotificationConfirmEvent extends NotificationEvent {

    /**
     * Carries the payload unchanged; only the class tells subscribers it is a CONFIRM
     * notification.
     */
    public NotificationConfirmEvent(Bundle payload) {
        super(payload);
    }
}
