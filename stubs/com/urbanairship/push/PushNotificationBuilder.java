// Stand-in for Urban Airship's notification builder type (push SDK), the type that
// PushManager.setNotificationBuilder takes. A push service (a test, here) asks for an id with
// getNextId, builds the notification with that id, posts it under the same id and then broadcasts
// PushManager.ACTION_PUSH_RECEIVED with the payload and the id under EXTRA_NOTIFICATION_ID.
package com.urbanairship.push;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

public interface PushNotificationBuilder {

    /**
     * Builds the notification shown for a push.
     * @param context the application context
     * @param notificationId the id from getNextId that the notification is posted under
     * @param alert the push's alert text
     * @param extras the push's payload
     */
    Notification buildNotification(Context context, int notificationId, String alert, Bundle extras);

    /**
     * Hands out the id for the next notification.
     */
    int getNextId();
}
