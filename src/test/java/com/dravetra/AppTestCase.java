/*
 * Gives subclasses per-test setup and teardown plus three helpers. signIn fetches a token and
 * profile through UserClient, iconIntent captures the activity that a tap on a message icon would
 * start, and idle drains the main looper. JUnit fixes no order among the two @Before or the two
 * @After methods, so none of them may depend on another having run.
 */
package com.dravetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import apistub.ApiServer;

import com.dravetra.cache.CacheManager;
import com.dravetra.event.EventBusProvider;
import com.dravetra.network.CallbackClient;
import com.dravetra.network.GroupClient;
import com.dravetra.network.HttpClient;
import com.dravetra.network.MessageClient;
import com.dravetra.network.NetworkHelper;
import com.dravetra.network.ScheduleClient;
import com.dravetra.network.UserClient;
import com.dravetra.util.Constants;
import com.dravetra.util.MessageDisplayHelper;
import com.dravetra.util.MessageListener;
import com.dravetra.util.MessageTextStorage;
import com.dravetra.util.PinLockListener;
import com.dravetra.util.ScheduleListener;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests: a fresh API stand-in runs in-process on a free port for each test, with
 * the app pointed at it, AsyncTasks run on the calling thread, and the app's static singletons are reset after
 * each test (Robolectric builds a new Application for every test but keeps static fields).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String EMAIL = "ann.lee@example.org";
    public static final String PASSWORD = "ann-password";

    protected static ApiServer server;

    @Before
    public void startServer() {
        // Constants.getBaseUrl reads this system property on every call, so setting it here points
        // the app at this test's server.
        server = ApiServer.start(0);
        System.setProperty("dravetra.baseUrl", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Each test stops its own server and the next test starts a new one, so no server state
        // carries over between tests.
        server.stop();
    }

    @Before
    public void runTasksDirectly() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetSingletons() throws Exception {
        // Both preference classes keep their singleton in a field named userPrefs. Nulling it
        // makes the next getUserPrefs build a new instance against the new Application's
        // preferences.
        for (Class<?> type : new Class<?>[] {UserPrefs.class, UserPrefsOauth.class}) {
            setStatic(type, "userPrefs", null);
        }
        // Each name must match the class's private static field exactly. After a rename,
        // getDeclaredField throws NoSuchFieldException and the teardown fails.
        setStatic(CacheManager.class, "instance", null);
        setStatic(HttpClient.class, "httpClient", null);
        setStatic(UserClient.class, "userClient", null);
        setStatic(MessageClient.class, "messageClient", null);
        setStatic(ScheduleClient.class, "scheduleClient", null);
        setStatic(GroupClient.class, "groupClient", null);
        setStatic(CallbackClient.class, "callbackClient", null);
        setStatic(NetworkHelper.class, "helper", null);
        setStatic(PinLockListener.class, "pinLockListener", null);
        // Also clears the in-memory token time, which would otherwise survive into the next test.
        setStatic(Constants.class, "timeTokenSet", null);
        // These stores expose their own reset methods, so they need no reflection.
        MessageTextStorage.clearAll();
        MessageListener.setMessageRefreshNeeded(false);
        ScheduleListener.setScheduleRefreshNeeded(false);
        // Keeps the bus instance but empties its handler map, so a subscriber registered in one
        // test doesn't receive events posted in the next. This relies on a declared field named
        // handlersByType that holds a Map.
        Field handlers = EventBusProvider.getInstance().getClass().getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(EventBusProvider.getInstance())).clear();
    }

    /**
     * Sets a static field by name regardless of its access modifier; the null target works only
     * because the field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Signs in through the app's own client, as LoginActivity does. */
    protected void signIn(String email, String password) {
        UserClient client = UserClient.getClient(RuntimeEnvironment.getApplication());
        client.getOauthToken(email, password);
        client.getUserInfo();
    }

    /** The intent a tap on the message's icon starts (MessageDisplayHelper), with the stand-in's copy. */
    protected Intent iconIntent(String messageId) {
        // A bare Activity is enough as host because getDetailIcon needs only an Activity to start
        // from and to look up the user id.
        Activity host = Robolectric.setupActivity(Activity.class);
        ImageView icon = new ImageView(host);
        // Fetches the message from the running server, so messageId must exist there. The click
        // listener installed by getDetailIcon is what starts the activity.
        MessageDisplayHelper.getDetailIcon(icon, MessageClient.getClient(host).getMessage(messageId).getMessage(), host);
        icon.performClick();
        // Robolectric returns null here when the tap started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, such as callbacks posted by handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
