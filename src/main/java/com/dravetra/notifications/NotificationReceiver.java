package com.dravetra.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravetra.activities.ChatActivity;
import com.dravetra.activities.MessageDetailActivity;
import com.dravetra.cache.CacheManager;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NotificationEvent;
import com.dravetra.event.NotificationEventFactory;
import com.urbanairship.push.PushManager;

/**
 * Receives the push service's broadcasts. The extras are the push's payload: "id" (the message
 * id), "type", the alert text and the notification id.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            NotificationEvent event = NotificationEventFactory.createEvent(extras);
            // Kept so ChatActivity and MessageDetailActivity can cancel the notification when they
            // open the message.
            CacheManager.getInstance().getNotificationCache().putNotification(event.getMessageId(),
                    extras.getInt(PushManager.EXTRA_NOTIFICATION_ID), event.getNotificationType());
            EventBusProvider.getInstance().post(event);

        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            NotificationEvent.NotificationType type = NotificationEvent.NotificationType.getType(extras.getString("type"));
            Class<?> activityClass = (type == NotificationEvent.NotificationType.CHAT)
                    ? ChatActivity.class : MessageDetailActivity.class;
            Intent activityIntent = new Intent(context, activityClass);
            activityIntent.putExtra("message_id", extras.getString("id"));
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }
    }
}
