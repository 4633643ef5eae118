/*
 * Covers the PIN lock in its two modes. In the first, a PIN is set from the preferences switch: it
 * is entered twice and stored as a SHA-1 hash in user preferences. In the second, the app locks
 * when it comes back to the foreground. enter presses keypad keys found by their digit tags, and
 * pinHash reads back what the screen saved. setPin writes a hash directly, so the lock test can
 * skip the setting flow. Time-dependent behaviour is driven by advancing the main looper's clock.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.util.StringHelper;
import com.dravetra.util.UserPrefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PinLockActivityTest extends AppTestCase {

    private static void enter(Activity pinLock, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each key is found by a tag equal to its digit, so the PIN string must contain only
            // digits that have a tagged key.
            pinLock.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    private static String pinHash() {
        return UserPrefs.getUserPrefs(RuntimeEnvironment.getApplication()).getPinLockCodeHash();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void setPin(String pin) {
        UserPrefs prefs = UserPrefs.getUserPrefs(RuntimeEnvironment.getApplication());
        // The hash is saved straight away, so activities built afterwards read the new PIN.
        prefs.setPinLockCodeHash(StringHelper.sha1(pin));
        prefs.save();
    }

    @Test
    public void preferencesSwitchSetsAndClearsPin() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        Switch pinSwitch = controller.get().findViewById(R.id.settings_pin_lock_switch);
        // Tapping the switch on leaves it unchecked and starts the PIN screen in set mode instead;
        // the switch only shows on once a PIN has been stored.
        pinSwitch.performClick();
        assertFalse(pinSwitch.isChecked());
        Intent setPin = nextStarted(controller.get());
        assertEquals(PinLockActivity.class.getName(), setPin.getComponent().getClassName());
        assertEquals(PinLockActivity.MODE_SET_PIN, setPin.getStringExtra(PinLockActivity.EXTRA_KEY_MODE));

        ActivityController<PinLockActivity> pinController = Robolectric.buildActivity(PinLockActivity.class, setPin).setup();
        PinLockActivity pinLock = pinController.get();
        TextView instructions = pinLock.findViewById(R.id.pin_lock_instructions_text);
        enter(pinLock, "1234");
        assertEquals(pinLock.getString(R.string.pin_lock_repeat_pin), instructions.getText().toString());
        // A repeat that differs shows the mismatch toast, goes back to the first prompt and stores
        // nothing, which leaves the hash empty.
        enter(pinLock, "5678");
        assertEquals(pinLock.getString(R.string.pin_lock_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals(pinLock.getString(R.string.pin_lock_set_pin), instructions.getText().toString());
        assertEquals("", pinHash());
        // Two matching entries finish the screen and save the hash of the PIN.
        enter(pinLock, "1234");
        enter(pinLock, "1234");
        assertTrue(pinLock.isFinishing());
        assertEquals(StringHelper.sha1("1234"), pinHash());

        // Pausing the PIN screen and resuming preferences stands for returning to it. On resume
        // the switch reflects the saved hash, and no further screen is started.
        pinController.pause();
        controller.pause().resume();
        assertTrue(pinSwitch.isChecked());
        assertNull(nextStarted(controller.get()));

        // Turning the switch off clears the hash at once, without asking for the PIN.
        pinSwitch.performClick();
        assertEquals("", pinHash());
    }

    @Test
    public void returningToTheAppAsksForThePin() {
        signIn(EMAIL, PASSWORD);
        setPin("1234");
        // The app starts locked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's start-up work run before the started intent is read.
        idle();
        Intent lock = nextStarted(main.get());
        assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(PinLockActivity.MODE_LOCK, lock.getStringExtra(PinLockActivity.EXTRA_KEY_MODE));

        PinLockActivity pinLock = Robolectric.buildActivity(PinLockActivity.class, lock).setup().get();
        // In lock mode Back does not finish the screen, so the lock cannot be dismissed that way.
        pinLock.onBackPressed();
        assertFalse(pinLock.isFinishing());
        // A wrong PIN shows the incorrect toast and keeps the screen open.
        enter(pinLock, "4321");
        assertEquals(pinLock.getString(R.string.pin_lock_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(pinLock.isFinishing());
        enter(pinLock, "1234");
        assertTrue(pinLock.isFinishing());
        // Back within the grace period, as when moving between the app's own screens: no lock.
        main.pause();
        // A one-second absence does not lock, while the five-second one below does, so the grace
        // period falls between 1 and 5 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.resume();
        assertNull(nextStarted(main.get()));

        // Left for longer than the grace period, the app locks again on its return.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.restart().resume();
        lock = nextStarted(main.get());
        assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());

        pinLock = Robolectric.buildActivity(PinLockActivity.class, lock).setup().get();
        // Logging out from the lock starts the splash screen with CLEAR_TASK set, which drops the
        // back stack. Now that there is no token, the splash screen routes to login.
        pinLock.findViewById(R.id.logout_button).performClick();
        Intent splash = nextStarted(pinLock);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(splashActivity).getComponent().getClassName());
    }
}
