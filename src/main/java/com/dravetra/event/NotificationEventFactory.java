/*
 * Turns a push notification's extras bundle into the matching NotificationEvent subclass. The
 * "type" string is resolved through NotificationType.getType and switched on, and each branch logs
 * the choice and wraps the same bundle unchanged.
 */
package com.dravetra.event;

import android.os.Bundle;
import android.util.Log;

/**
 * Factory to create the right subclass of NotificationEvent
 */
public class NotificationEventFactory {

    private static final String TAG = NotificationEventFactory.class.getSimpleName();

    public static NotificationEvent createEvent(Bundle extras) {
        NotificationEvent event = null;
        // A missing, blank or unrecognised type resolves to NEW. For example, "chat" yields a
        // NotificationChatEvent, while "promo" or null yields a NotificationNewMessageEvent. The
        // extras bundle itself must be non-null.
        NotificationEvent.NotificationType type = NotificationEvent.NotificationType.getType(extras.getString("type"));
        switch (type) {
            case CHAT:
                Log.d(TAG,"***NOTIFICATION - CHAT");
                event = new NotificationChatEvent(extras);
                break;
            case CLOSE:
                Log.d(TAG,"***NOTIFICATION - CLOSE");
                event = new NotificationChatClosedEvent(extras);
                break;
            case CONFIRM:
                Log.d(TAG,"***NOTIFICATION - CONFIRM");
                event = new NotificationConfirmEvent(extras);
                break;
            case NEW:
                Log.d(TAG,"***NOTIFICATION - NEW");
                event = new NotificationNewMessageEvent(extras);
                break;
           default:
               Log.d(TAG,"***NOTIFICATION - UNKNOWN = " + extras.getString("type"));
                event = new NotificationNewMessageEvent(extras);
        }
        return event;
    }
}
