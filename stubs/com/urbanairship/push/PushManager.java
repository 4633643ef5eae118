// Stand-in for Urban Airship's com.urbanairship.push.PushManager (push SDK): keeps what it is given
// (tags, alias, notification builder, intent receiver, push enabled) and talks to no server; a test
// plays the push service's part. The constants are the intent actions and extras of the push
// service's broadcasts to the intent receiver.
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import java.util.Set;

public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final PushManager instance = new PushManager();

    private Set<String> tags;
    private String alias;
    private PushNotificationBuilder notificationBuilder;
    private Class<? extends BroadcastReceiver> intentReceiver;
    private boolean pushEnabled;

    public static PushManager shared() {
        return instance;
    }

    public static void enablePush() {
        instance.pushEnabled = true;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public PushNotificationBuilder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(PushNotificationBuilder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    public Class<? extends BroadcastReceiver> getIntentReceiver() {
        return intentReceiver;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }
}
