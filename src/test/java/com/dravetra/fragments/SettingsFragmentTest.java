/*
 * Hosts SettingsFragment in a plain FragmentActivity after storing the settings through UserPrefs.
 * It checks that the switches and the sound label show those stored values. It also checks that
 * the support row starts an activity whose carried intent is a "mailto:" email, and that the
 * settings views are shown again after another fragment replaces them and is popped off the back
 * stack.
 */
package com.dravetra.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Switch;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.util.NotificationSound;
import com.dravetra.util.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsFragmentTest extends AppTestCase {

    @Test
    public void hostedShowsStoredSettings() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserPrefs prefs = UserPrefs.getUserPrefs(host);
        prefs.setScheduleView(false);
        prefs.setNotificationSound(NotificationSound.PULSE);
        // The values are saved before the fragment is added, so its views are filled from stored
        // settings.
        prefs.save();

        SettingsFragment fragment = new SettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertFalse(((Switch) host.findViewById(R.id.settings_schedule_view_switch)).isChecked());
        // The info-view switch was not changed by this test and must show as checked.
        assertTrue(((Switch) host.findViewById(R.id.settings_info_view_switch)).isChecked());
        assertEquals(host.getString(R.string.notification_sound_pulse),
                ((TextView) host.findViewById(R.id.settings_sound_value)).getText().toString());

        host.findViewById(R.id.settings_support).performClick();
        // The started intent carries the email intent in its EXTRA_INTENT extra, so that inner
        // intent is the one checked.
        Intent email = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());

        // back to the settings from a page that replaced them
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Popping the back stack undoes the replace, and the settings fragment's views must be
        // shown again.
        host.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(host.findViewById(R.id.settings_support).isShown());
    }
}
