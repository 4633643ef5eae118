/*
 * Checks that the message and schedule lists loaded by a signed-in run come back from disk after a
 * restart with no network. It also checks that no plain response JSON is visible in the stored
 * files, and that the stored page number is kept across a restart. The first activity's list
 * counts are the reference. The singletons are then reset and CacheManager is initialised again
 * before the offline activity is built, so that activity can only read what the first run wrote.
 */
package com.dravetra.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.activities.MainActivity;
import com.dravetra.dto.MessagesResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CacheManagerTest extends AppTestCase {

    @Test
    public void offlineStartShowsWhatAnEarlierRunStored() throws Exception {
        signIn(EMAIL, PASSWORD);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // These counts are taken after idle(), so they reflect what was loaded from the network
        // and written to the cache.
        int messages = ((ListView) first.findViewById(R.id.messages_list)).getAdapter().getCount();
        int schedules = ((ListView) first.findViewById(R.id.schedules_list)).getAdapter().getCount();

        // restart without network: a fresh set of caches reads the encrypted files back
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        CacheManager.initialize(app);
        // With a null active network the device reads as offline, so the second activity cannot
        // fetch anything and must fill both lists from the files.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(messages, ((ListView) again.findViewById(R.id.messages_list)).getAdapter().getCount());
        assertEquals(schedules, ((ListView) again.findViewById(R.id.schedules_list)).getAdapter().getCount());
        // Equal counts would also hold if both runs showed nothing, so this requires more than one
        // message and at least one schedule.
        assertTrue(messages > 1 && schedules > 0);
        // The offline start must not have raised any toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        for (String name : new String[] {"messagesResponse.txt", "schedulesResponse.txt"}) {
            // The bytes are read as ISO-8859-1 so that every byte maps to one char. A readable
            // JSON key such as "_embedded" can then only appear if it was written unencoded.
            String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(stored.contains("_embedded"));
        }

        // a later page saved last is not taken for the first page after the next restart
        CacheManager.getInstance().getMessagesCache().setLastResponse(new MessagesResponse(), 2, false, System.currentTimeMillis());
        resetSingletons();
        CacheManager.initialize(app);
        assertNull(CacheManager.getInstance().getMessagesCache().getLastResponse(0, false));
    }
}
