/*
 * Tracks whether the device has a usable data connection and posts a NetworkStatusEvent on the
 * event bus when that state flips. The receiver asks the singleton whether the state changed,
 * which also stores the new state. Only then does it post the result of isNetworkAvailable, which
 * writes the stored state again.
 */
package com.dravetra.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dravetra.event.EventBusProvider;
import com.dravetra.event.NetworkStatusEvent;

public class NetworkHelper {

	/**
	 *  Used to listen for general network changes (i.e. connected to a new wifi network)
	 */
	public static class NetworkChangedReceiver extends BroadcastReceiver
	{
		private static final String TAG = NetworkChangedReceiver.class.getSimpleName();

		@Override
	    public void onReceive(Context context, Intent intent){
			if (NetworkHelper.getInstance().shouldUpdateDataNetworkState(context)){
				Log.d(TAG, "updating network state");
				EventBusProvider.getInstance().post(new NetworkStatusEvent(isNetworkAvailable(context)));
			}
	    }
	}

	private static NetworkHelper helper;

	/**
	 * Last known state, starting true, so the first check that finds no network counts as a
	 * change.
	 */
	private  boolean isConnected = true;

	// Simple Singleton implementation to store boolean state
	public static NetworkHelper getInstance(){
		if (helper == null){
			helper = new NetworkHelper();
		}
		return helper;
	}
	private NetworkHelper(){}

	/**
	 * Connected means an active network that is both connected and available; the result also
	 * overwrites the stored state.
	 */
	public static boolean isNetworkAvailable(Context ctx){
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
      boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
      
      NetworkHelper.getInstance().isConnected = isAvailable;

      return isAvailable;

    }

	public boolean shouldUpdateDataNetworkState(Context context)
	{
		boolean shouldUpdate = false;

		boolean isConnectedWifi = false;
		boolean isConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// Only Wi-Fi and mobile count; any other active type leaves both flags false. Wi-Fi
		// accepts a network that is still connecting, while mobile must be fully connected.
		if (activeNetwork != null)
		{
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			{
				isConnectedWifi = activeNetwork.isConnectedOrConnecting() && activeNetwork.isAvailable();
			}
			else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				isConnectedMobile = activeNetwork.isConnected() && activeNetwork.isAvailable();
			}
		}

		boolean hasConnectedWifiOrData = isConnectedWifi || isConnectedMobile;

		// update status if our connected setting is different
		if ( !isConnected == hasConnectedWifiOrData)
		{
			// The test holds exactly when the stored and fresh states differ, e.g. stored true and
			// now false gives !true == false, which is true.
			shouldUpdate = true;
			isConnected = hasConnectedWifiOrData;
		}

		return shouldUpdate;
	}

}
