/*
 * Exercises the preferences screen reached from the main screen's menu: switches saved to shared
 * preferences, links shown in a web-view dialog, the support email intent, the notification-sound
 * chooser and logout. openPreferences builds the preferences activity from the intent the menu
 * item started, so it runs with the same extras as in the app. webPage taps a button, reads the
 * URL the dialog's web view last loaded, then dismisses the dialog and idles, so the next call
 * finds a fresh dialog by its tag.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.cache.CacheManager;
import com.dravetra.fragments.GenericWebViewDialogFragment;
import com.dravetra.util.MessageTextStorage;
import com.dravetra.util.ScheduleListener;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PreferencesActivityTest extends AppTestCase {

    private MainActivity main;

    /** Signs in, starts the main screen and opens Preferences from its menu. */
    private ActivityController<PreferencesActivity> openPreferences() {
        signIn(EMAIL, PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's tabs finish loading here; the logout test relies on their caches being
        // filled by then.
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_preferences);
        return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static String webPage(PreferencesActivity prefs, int button) {
        prefs.findViewById(button).performClick();
        idle();
        GenericWebViewDialogFragment dialog = (GenericWebViewDialogFragment)
                prefs.getSupportFragmentManager().findFragmentByTag(GenericWebViewDialogFragment.TAG);
        assertTrue(dialog.getDialog().isShowing());
        // The dialog's root view is the WebView itself, so its shadow reports the loaded URL.
        String url = shadowOf((WebView) dialog.getView()).getLastLoadedUrl();
        dialog.dismiss();
        idle();
        return url;
    }

    @Test
    public void switchesAreSavedAndLinksOpen() {
        PreferencesActivity prefs = openPreferences().get();
        // Read once before the switches change, so that the later true result follows from the
        // taps.
        ScheduleListener.isScheduleRefreshNeeded();
        prefs.findViewById(R.id.settings_schedule_view_switch).performClick();
        prefs.findViewById(R.id.settings_info_view_switch).performClick();
        // Mode 0 is private mode. The reads default to true, so false can only come from a value
        // the switch taps wrote.
        SharedPreferences saved = prefs.getSharedPreferences(UserPrefs.PREFS_NAME, 0);
        assertFalse(saved.getBoolean("scheduleView", true));
        assertFalse(saved.getBoolean("infoView", true));
        assertTrue(ScheduleListener.isScheduleRefreshNeeded());

        assertEquals(prefs.getString(R.string.tos_url), webPage(prefs, R.id.login_tos));
        assertEquals(prefs.getString(R.string.message_help_url), webPage(prefs, R.id.settings_help));

        prefs.findViewById(R.id.settings_support).performClick();
        Intent email = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The support address is the first entry of the EXTRA_EMAIL array.
        assertEquals("support@helpdesk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void soundRowChoosesSavesAndPlays() {
        ActivityController<PreferencesActivity> prefs = openPreferences();
        TextView sound = (TextView) prefs.get().findViewById(R.id.settings_sound_value);
        // With no sound chosen yet, the row shows the first sound's name.
        assertEquals("Chime", sound.getText().toString());
        prefs.get().findViewById(R.id.settings_sound_container).performClick();
        ActivityController<NotificationChooserActivity> chooser = Robolectric.buildActivity(
                NotificationChooserActivity.class, shadowOf(prefs.get()).getNextStartedActivity()).setup();
        // The chooser plays raw resources through an android.resource URI made of the package name
        // and resource id. Registering 500 ms of media for it lets the shadow player prepare and
        // start.
        DataSource bell = DataSource.toDataSource("android.resource://com.dravetra/" + R.raw.bell);
        ShadowMediaPlayer.addMediaInfo(bell, new ShadowMediaPlayer.MediaInfo(500, 0));
        // Preferences is paused and stopped while the chooser is in front, so the restart below is
        // what refreshes its sound label.
        prefs.pause().stop();

        ListView list = (ListView) chooser.get().findViewById(R.id.notifications_list);
        // 0 is View.VISIBLE and 8 is View.GONE: the check mark moves from row 0 to the tapped row
        // 1.
        assertEquals(0, list.getChildAt(0).findViewById(R.id.notification_row_check).getVisibility());
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(8, list.getChildAt(0).findViewById(R.id.notification_row_check).getVisibility());
        assertEquals(0, list.getChildAt(1).findViewById(R.id.notification_row_check).getVisibility());
        // The saved value is the chosen row's index, 1; the -1 default makes a missing key fail.
        assertEquals(1, chooser.get().getSharedPreferences(UserPrefs.PREFS_NAME, 0).getInt("notificationSound", -1));
        // mediaPlayer is a field of the chooser, reachable from this package; it holds the player
        // that previews the chosen sound.
        ShadowMediaPlayer player = shadowOf(chooser.get().mediaPlayer);
        assertEquals(bell, player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        chooser.pause().stop().destroy();
        // On restart the row reads the saved index and shows that sound's name.
        prefs.restart().resume();
        assertEquals("Bell", sound.getText().toString());
    }

    @Test
    public void logoutClearsEverythingAndReturnsToStart() {
        PreferencesActivity prefs = openPreferences().get();
        // A draft is stored under the key "", so that logout's clearing of drafts can be checked.
        MessageTextStorage.setText("", "a draft");
        // the main screen's tabs cached their loads
        assertTrue(CacheManager.getInstance().getSchedulesCache().getLastResponse() != null);
        assertTrue(CacheManager.getInstance().getMessagesCache().getLastResponse(0, false) != null);

        prefs.findViewById(R.id.settings_logout).performClick();
        // Both tokens are reset to empty strings rather than removed: the refresh token, read with
        // a null default, comes back "".
        assertEquals("", UserPrefsOauth.getUserPrefs(prefs).getOauthToken());
        assertEquals("", prefs.getSharedPreferences(UserPrefsOauth.PREFS_NAME, 0).getString("oauthRefreshToken", null));
        assertNull(CacheManager.getInstance().getSchedulesCache().getLastResponse());
        assertNull(CacheManager.getInstance().getMessagesCache().getLastResponse(0, false));
        assertNull(MessageTextStorage.getText(""));
        assertTrue(prefs.isFinishing());
        Intent start = shadowOf(prefs).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TASK drops the back stack. Without a token, the splash screen then routes to
        // login.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
