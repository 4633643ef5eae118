/*
 * Drives the app's connectivity handling by setting the active network on the ConnectivityManager
 * shadow and sending CONNECTIVITY_ACTION. The connectivity helper does both and then advances the
 * main looper. One test checks that MainActivity's toast and no-network bar follow the network
 * state. The other subscribes to the Otto bus and records which connectivity changes post a
 * NetworkStatusEvent.
 */
package com.dravetra.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.activities.MainActivity;
import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NetworkHelperTest extends AppTestCase {

    /** Sets the active network and sends the connectivity broadcast, as the system does. */
    private static void connectivity(int type, NetworkInfo.State state) {
        Context app = RuntimeEnvironment.getApplication();
        // The DetailedState is looked up by the State's name. valueOf throws
        // IllegalArgumentException for any State that has no DetailedState of the same name.
        NetworkInfo.DetailedState detailed = NetworkInfo.DetailedState.valueOf(state.name());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detailed, type, 0, state != NetworkInfo.State.DISCONNECTED, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets the bar's slide finish
    }

    @Test
    public void noNetworkBarFollowsConnectivity() {
        signIn(EMAIL, PASSWORD);
        // The network is made disconnected before the activity is built, so the activity starts
        // offline.
        connectivity(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("no network connection available", ShadowToast.getTextOfLatestToast());
        View bar = activity.findViewById(R.id.no_network);
        assertEquals(View.VISIBLE, bar.getVisibility());

        connectivity(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(View.GONE, bar.getVisibility());
        // The bar follows whichever network is active, so a mobile disconnect after a wifi connect
        // shows it again.
        connectivity(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void onlyAChangeOfWifiOrMobilePostsAnEvent() {
        final List<Boolean> posted = new ArrayList<>();
        // Otto finds the @Subscribe method by reflection on the registered object, so an anonymous
        // subscriber works as long as the method is public.
        EventBusProvider.getInstance().register(new Object() {
            @Subscribe
            public void onNetwork(NetworkStatusEvent event) {
                posted.add(event.isConnected());
            }
        });
        connectivity(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        connectivity(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
        connectivity(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
        connectivity(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        connectivity(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Of the five broadcasts only two post, a false and then a true. The ethernet broadcast
        // and the repeated wifi one post nothing, which leaves mobile CONNECTING as the source of
        // the false and the first wifi CONNECTED as the source of the true.
        assertEquals(Arrays.asList(false, true), posted);
    }
}
