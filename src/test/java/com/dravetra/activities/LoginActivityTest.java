/*
 * Drives LoginActivity by filling in the email and password fields and clicking submit. Tests then
 * check which activity would start next, which toast or dialog appeared, and what UserPrefsOauth
 * stored. They cover two known users, a wrong password, empty fields, and a network loss and
 * return signalled by connectivity broadcasts.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.util.UserPrefsOauth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity submit(String email, String password) {
        // Each call builds a new activity, so field errors and dialogs from an earlier submit
        // don't carry over.
        return submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
    }

    /**
     * This overload reuses an existing screen. The offline test needs it so that network state
     * announced by a broadcast still applies at submit time.
     */
    private LoginActivity submit(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit).performClick();
        // idle lets the sign-in request and its callbacks run before callers inspect the result.
        idle();
        return activity;
    }

    @Test
    public void signInStoresTokenAndProfileAndOpensMain() {
        // Each row holds email, password, expected user id and expected first name.
        for (String[] user : new String[][] {{EMAIL, PASSWORD, "1001", "Ann"}, {"ben.ortiz@example.org", "ben-password", "1002", "Ben"}}) {
            LoginActivity activity = submit(user[0], user[1]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            UserPrefsOauth prefs = UserPrefsOauth.getUserPrefs(activity);
            assertTrue(prefs.getOauthToken().length() > 0);
            assertEquals(user[2], prefs.getId());
            assertEquals(user[3], prefs.getFirstName());
            assertEquals(user[0], prefs.getEmail());
            // Both users share group 501. The schedules URL is the server's base URL plus the user
            // id, e.g. "schedules?user=1002" for Ben.
            assertEquals("501", prefs.getGroupId());
            assertEquals(server.getBaseUrl() + "schedules?user=" + user[2], prefs.getSchedulesUrl());
        }
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStays() {
        LoginActivity activity = submit(EMAIL, "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text is the server's own error message for the failed sign-in.
        assertEquals("Invalid email or password.", shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed sign-in leaves the stored token as the empty string.
        assertEquals("", UserPrefsOauth.getUserPrefs(activity).getOauthToken());
    }

    @Test
    public void emptyFieldIsMarkedAndNothingSent() {
        LoginActivity activity = submit("", PASSWORD);
        // Only the empty email is marked; the filled-in password gets no error.
        assertEquals("email address is required", ((EditText) activity.findViewById(R.id.email)).getError());
        assertNull(((EditText) activity.findViewById(R.id.password)).getError());
        activity = submit(EMAIL, "");
        assertEquals("password is required", ((EditText) activity.findViewById(R.id.password)).getError().toString());
        // Neither submit reached the server, so no dialog appeared and nothing was started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineSignInWaitsForTheNetwork() {
        // the connectivity broadcasts reach this screen as network events (no-network bar: none here)
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network alone is not enough: the CONNECTIVITY_ACTION broadcast is
        // how the screen learns of the change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        submit(activity, EMAIL, PASSWORD);
        // A submit while offline only shows a toast and does not navigate.
        assertEquals("no network connection available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The saved NetworkInfo is restored and announced the same way, and the same activity can
        // then sign in.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        submit(activity, EMAIL, PASSWORD);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
