/*
 * Keeps, in memory, the notification id for each pair of message id and notification type, and
 * stores each pair under one string key built from both parts.
 */
package com.dravetra.cache;

import com.dravetra.event.NotificationEvent;

import java.util.HashMap;

public class NotificationMap {

    HashMap<String, Integer> theMap;

    public NotificationMap() {
        theMap = new HashMap<String, Integer>();
    }

    Integer getNotificationId(String messageId, NotificationEvent.NotificationType type) {
        String key = generateKey(messageId, type);
        return theMap.get(key);
    }

    void putNotification(String messageId, Integer notificationId, NotificationEvent.NotificationType type) {
        theMap.put(generateKey(messageId, type), notificationId);
    }

    void removeNotification(String messageId, NotificationEvent.NotificationType type) {
        String key = generateKey(messageId, type);
        // Removing a key that is absent does nothing.
        if (theMap.containsKey(key)) {
            theMap.remove(key);
        }
    }

    private String generateKey(String messageId, NotificationEvent.NotificationType type) {
        // The key joins the id and the enum constant's name with a hyphen, so id "42" gives "42-"
        // followed by the type's name. A null type throws NullPointerException here.
        return messageId + "-" + type.name();
    }
}
