/*
 * Runs process-wide setup when the application starts. It creates the cache manager, registers the
 * screens the pin lock listener should ignore, then configures push messaging, crash reporting and
 * Sentry error reporting. Each of the three third-party setups sits in its own try block, so a
 * failure in one is logged and the later ones still run.
 */
package com.dravetra.application;

import android.app.Application;
import android.os.Build;

import com.dravetra.activities.LoginActivity;
import com.dravetra.activities.PinLockActivity;
import com.dravetra.activities.SplashActivity;
import com.dravetra.cache.CacheManager;
import com.dravetra.notifications.DraveTraNotificationBuilder;
import com.dravetra.notifications.NotificationReceiver;
import com.dravetra.util.Constants;
import com.dravetra.util.LogHelper;
import com.dravetra.util.PinLockListener;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;
import com.bugsense.trace.BugSenseHandler;
import com.joshdholtz.sentry.Sentry;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class DraveTraApplication extends Application {

    @Override
    public void onCreate() {
        // CacheManager.initialize throws IllegalStateException on a second call, so this must stay
        // its only call in the process, and it runs before anything else here.
        super.onCreate();

        // initialize the CacheManager
        CacheManager.initialize(this);

        // add all activities that need to be ignored by the PinLockListener
        PinLockListener.getInstance().addIgnoredActivityClass(PinLockActivity.class);
        PinLockListener.getInstance().addIgnoredActivityClass(LoginActivity.class);
        PinLockListener.getInstance().addIgnoredActivityClass(SplashActivity.class);

        // setup urbanairship
        try {
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
            options.inProduction = true;    // this is set regardless of debug/prod
            UAirship.takeOff(this, options);

            // These are the tags sent to the push service for this device: a version tag and the
            // OS release are always added, while name and email are added only when the stored
            // values are not blank.
            HashSet<String> tags = new HashSet<String>();
            tags.add("dravetra-verion:1.2.6");
            tags.add("os-version:" + Build.VERSION.RELEASE);

            if (StringUtils.isNotBlank(UserPrefsOauth.getUserPrefs(this).getFirstName())) {
                // Only the first name is checked, so a blank last name still gives a tag that ends
                // in a space.
                tags.add("name:" + UserPrefsOauth.getUserPrefs(this).getFirstName() + " " + UserPrefsOauth.getUserPrefs(this).getLastName());
            }

            if (StringUtils.isNotBlank(UserPrefsOauth.getUserPrefs(this).getEmail())) {
                tags.add("email:" + UserPrefsOauth.getUserPrefs(this).getEmail());
            }

            PushManager.shared().setTags(tags);

            // The builder and receiver are registered before enablePush, so they are already in
            // place once push is switched on.
            PushManager.shared().setNotificationBuilder(new DraveTraNotificationBuilder());
            PushManager.shared().setIntentReceiver(NotificationReceiver.class);

            PushManager.enablePush();
        } catch (Exception e) {
            LogHelper.e(this.getClass().getSimpleName(), e);
        }

        // initialize BugSense
        try {
            // Crash data takes the name and user id from UserPrefs, while the push tags above read
            // UserPrefsOauth. Each value is added only when it is non-empty.
            UserPrefs userPrefs = UserPrefs.getUserPrefs(this);
            BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
            if (StringUtils.isNotEmpty(userPrefs.getFullName())) {
                BugSenseHandler.addCrashExtraData("name", userPrefs.getFullName());
            }
            if (StringUtils.isNotEmpty(userPrefs.getUserId())) {
                BugSenseHandler.setUserIdentifier(userPrefs.getUserId());
            }
        } catch (Exception e) {
            LogHelper.e(this.getClass().getSimpleName(), e);
        }

        // Sentry
        try {
            // The DSN comes from Constants, and a failure here is only logged.
            Sentry.init(this, Constants.getSentryDsn());
        } catch (Exception e) {
            LogHelper.e(this.getClass().getSimpleName(), e);
        }

    }
}
