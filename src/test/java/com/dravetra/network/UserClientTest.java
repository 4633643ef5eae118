/*
 * Tests UserClient against the test server. It covers looking up a user by phone or by id, which
 * also stores the user, group and full name in UserPrefs, and the exact serialised form of an auth
 * request. It also covers token refresh as seen through MessageClient, using Joda's clock offset
 * to pass the token's lifetime, and the clock is restored in finally.
 */
package com.dravetra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravetra.AppTestCase;
import com.dravetra.dto.MessagesResponse;
import com.dravetra.gson.GsonManager;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserClientTest extends AppTestCase {

    /**
     * JUnit builds a new instance for each test method, so each test reads the application current
     * at its start.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void getUserByPhoneOrIdStoresIt() {
        signIn(EMAIL, PASSWORD);
        UserClient client = UserClient.getClient(app);
        UserPrefs prefs = UserPrefs.getUserPrefs(app);
        // a ten-digit phone gets the country code
        assertEquals("1002", client.getUser("5551230002", null).getUser().getId());
        assertEquals("1002", prefs.getUserId());
        assertEquals("501", prefs.getGroupId());
        assertEquals("Ben Ortiz", prefs.getFullName());

        // A lookup by id with a null phone overwrites the stored user, group and name.
        client.getUser(null, "1004");
        assertEquals("1004", prefs.getUserId());
        assertEquals("502", prefs.getGroupId());
        assertEquals("David Kim", prefs.getFullName());
        // A phone that no user has gives an unsuccessful response rather than an exception.
        assertFalse(client.getUser("15559999999", null).isSuccess());
    }

    @Test
    public void authRequestHasFourDigitPinAndHexId() {
        UserClient client = UserClient.getClient(app);
        for (int i = 0; i < 100; i++) {
            // The match checks the whole JSON text: field order, a four-digit pin, and a uuid of
            // 32 lowercase hex chars with no dashes. It does so over 100 separate requests.
            String json = GsonManager.getGson().toJson(client.createAuthRequest());
            assertTrue(json, json.matches("\\{\"pin\":\"\\d{4}\",\"uuid\":\"[0-9a-f]{32}\"\\}"));
        }
    }

    @Test
    public void expiredTokenIsRefreshedOnceItsDurationHasPassed() {
        signIn(EMAIL, PASSWORD);
        MessageClient messages = MessageClient.getClient(app);
        UserPrefsOauth oauth = UserPrefsOauth.getUserPrefs(app);
        server.expireTokens();
        // the app still counts its token as live, so the server refuses it
        assertFalse(messages.getMessages(false, 0).isSuccess());
        // The duration is treated as seconds. With 3600 the offset is 3,601,000 ms, so the app's
        // clock reads one second past expiry and it refreshes before the call. The 1000L keeps the
        // product in long arithmetic.
        DateTimeUtils.setCurrentMillisOffset(oauth.getTokenDuration() * 1000L + 1000);
        try {
            MessagesResponse live = messages.getMessages(false, 0);
            assertTrue(live.isSuccess());
            oauth.setOauthRefreshToken("unknown");
            // The offset is doubled so the token counts as expired again, and since the refresh
            // token is now unknown, the refresh fails and the call reports 401.
            DateTimeUtils.setCurrentMillisOffset(2 * (oauth.getTokenDuration() * 1000L + 1000));
            assertEquals(401, messages.getMessages(false, 0).getResponseCode());
            String id = live.getMessages().get(0).getId();
            // Adding a participant must also fail while the refresh token is unknown.
            assertFalse(messages.addParticipants(new ArrayList<>(Arrays.asList("1002")), id).isSuccess());
        } finally {
            // The system clock is restored even if an assertion fails, so later tests do not see
            // the offset.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
