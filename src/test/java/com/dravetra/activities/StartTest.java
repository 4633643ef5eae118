/*
 * Checks the splash screen's routing: with no stored token it starts login, and after signIn it
 * starts the main screen and finishes itself.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravetra.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void withoutTokenSplashOpensLogin() {
        // setupActivity runs create, start and resume, so any routing done in those steps has
        // happened before the started intent is read.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withTokenSplashOpensMain() {
        signIn(EMAIL, PASSWORD);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
