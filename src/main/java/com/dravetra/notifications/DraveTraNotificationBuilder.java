package com.dravetra.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;

import com.dravetra.R;
import com.dravetra.util.NotificationSound;
import com.dravetra.util.UserPrefs;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Locale;

/**
 * Builds the notification shown for a push: its alert text, the sound the user chose, and a tap
 * that reports the notification opened to NotificationReceiver.
 */
public class DraveTraNotificationBuilder implements PushNotificationBuilder {

    private int lastId = 0;

    @Override
    public Notification buildNotification(Context context, int notificationId, String alert, Bundle extras) {
        NotificationSound notificationSound = UserPrefs.getUserPrefs(context).getNotificationSound();
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/"
                + notificationSound.getMp3ResourceId());

        // A channel's sound can't be changed once it is created, so each sound has its own channel.
        String channelId = "messages_" + notificationSound.name().toLowerCase(Locale.US);
        NotificationChannel channel = new NotificationChannel(channelId,
                notificationSound.toString(context), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(soundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        Intent openedIntent = new Intent(PushManager.ACTION_NOTIFICATION_OPENED);
        openedIntent.setClass(context, NotificationReceiver.class);
        openedIntent.putExtras(extras);
        openedIntent.putExtra(PushManager.EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id is the request code, so each notification keeps its own extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, openedIntent,
                PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_message_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setSound(soundUri)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    @Override
    public int getNextId() {
        return ++lastId;
    }
}
