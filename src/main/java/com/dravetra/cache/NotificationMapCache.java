package com.dravetra.cache;

import com.dravetra.event.NotificationEvent;

import java.lang.ref.SoftReference;

/**
 * Holds the notification map in a soft reference backed by an encrypted file, so a collected
 * in-memory copy is reloaded from disk on next read.
 */
public class NotificationMapCache {

    private static final String NOTIFICATION_FILE_NAME = "notificationMap.txt";
    private CacheManager.EncryptionUtil encryptionUtil;
    private SoftReference<NotificationMap> notificationResponse;

    NotificationMapCache(CacheManager.EncryptionUtil encryptionUtil) {
        this.encryptionUtil = encryptionUtil;
        NotificationMap fileCacheResponse = getFileCacheResponse();
        if (fileCacheResponse != null) {
            notificationResponse = new SoftReference<>(fileCacheResponse);
        }
    }

    private NotificationMap getFileCacheResponse() {
        return encryptionUtil.readEncryptedResults(NotificationMap.class, NOTIFICATION_FILE_NAME);
    }

    public NotificationMap getLastResponse() {
        // The referent is read once, since the garbage collector can clear it at any time; a null
        // here falls through to the file copy.
        NotificationMap notificationCacheResponse = notificationResponse != null ? notificationResponse.get() : null;
        if (notificationCacheResponse == null) {
            notificationCacheResponse = getFileCacheResponse();
            if (notificationCacheResponse != null) {
                notificationResponse = new SoftReference<>(notificationCacheResponse);
            } else {
                // An empty map is returned but not cached or written; it only reaches disk if a
                // put or remove follows.
                notificationCacheResponse = new NotificationMap();
            }
        }
        return notificationCacheResponse;
    }

    public Integer getNotificationId(String messageId, NotificationEvent.NotificationType type) {
        return getLastResponse().getNotificationId(messageId, type);
    }

    public void putNotification(String messageId, Integer notificationId, NotificationEvent.NotificationType type) {
        NotificationMap map = getLastResponse();
        map.putNotification(messageId, notificationId, type);
        // Mutations write through to the file so a later reload after collection still sees them.
        setLastResponse(map);
    }

    public void removeNotification(String messageId, NotificationEvent.NotificationType type) {
        NotificationMap map = getLastResponse();
        map.removeNotification(messageId, type);
        setLastResponse(map);
    }

    private void setLastResponse(NotificationMap notificationMap) {
        notificationResponse = new SoftReference<>(notificationMap);
        encryptionUtil.writeEncryptedResults(NotificationMap.class, notificationMap, NOTIFICATION_FILE_NAME);
    }

    public void clearCache() {
        encryptionUtil.initEncryptedResults(NotificationMap.class, NOTIFICATION_FILE_NAME);
        // Dropping the reference forces the next read to go to the freshly reset file.
        notificationResponse = null;
    }
}
