/*
 * After signing in, reads the group link that sign-in stored under "groupUrl" in the OAuth
 * preferences. It fetches that link with GroupClient and expects the group "Cardiology" with users
 * 1001, 1002 and 1003.
 */
package com.dravetra.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dravetra.AppTestCase;
import com.dravetra.dto.GroupResponse;
import com.dravetra.dto.User;
import com.dravetra.util.UserPrefsOauth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GroupClientTest extends AppTestCase {

    @Test
    public void storedGroupLinkGivesGroupWithUsers() {
        signIn(EMAIL, PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        // The default is null, so if sign-in did not store a link, getGroup receives null.
        String link = app.getSharedPreferences(UserPrefsOauth.PREFS_NAME, 0).getString("groupUrl", null);
        GroupResponse group = GroupClient.getClient(app).getGroup(link);
        assertEquals("Cardiology", group.getName());
        List<String> ids = new ArrayList<>();
        for (User user : group.getUsers()) {
            ids.add(user.getId());
        }
        // A list comparison checks the order of the users as well as which users are present.
        assertEquals(Arrays.asList("1001", "1002", "1003"), ids);
    }
}
