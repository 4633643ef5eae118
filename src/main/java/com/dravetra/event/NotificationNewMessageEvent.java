package com.dravetra.event;

import android.os.Bundle;

/**
 * Used for push notifications of NEW message type.
 */
public class NotificationNewMessageEvent extends NotificationEvent {

    public NotificationNewMessageEvent(Bundle payload) {
        super(payload);
    }
}
