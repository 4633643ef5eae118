/*
 * Base screen that other activities extend, giving them shared lifecycle handling, menus, dialogs
 * and background work. Background tasks are started through executeAsyncTask, which keeps at most
 * one tracked task per task class in a map. onPause empties that map by cancelling unfinished
 * tasks, and it also closes any progress dialog. Network status events slide a no-network bar in
 * or out, on screens whose subclass assigns noNetworkBar. Lifecycle calls are passed to
 * PinLockListener and to the analytics tracker, and logout clears the stored credentials and
 * caches before going back to the splash screen.
 */
package com.dravetra.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.dravetra.R;
import com.dravetra.cache.CacheManager;
import com.dravetra.dto.BaseResponse;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageResponse;
import com.dravetra.dto.MessageStatus;
import com.dravetra.event.NetworkStatusEvent;
import com.dravetra.network.MessageClient;
import com.dravetra.network.NetworkHelper;
import com.dravetra.util.MessageListener;
import com.dravetra.util.MessageTextStorage;
import com.dravetra.util.PinLockListener;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseActivity extends FragmentActivity {

	/**
	 * Only one progress dialog is kept; each showProgressDialog call dismisses the previous one
	 * before replacing it.
	 */
	ProgressDialog progressDialog;
	Animation slideDown, slideUp;
	View noNetworkBar;

	/**
	 * Keyed by the task's class name, so a new task of a class replaces the earlier one of that
	 * class.
	 */
	private Map<String, AsyncTask> asyncTasks = new HashMap<String, AsyncTask>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Uses reflection to clear the framework's private sHasPermanentMenuKey flag, so the
			// action bar shows an overflow menu even on devices with a hardware menu key.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ignore) { }
	}

	void consumeNetworkEvent(NetworkStatusEvent event, String tag) {
		// The listener is set again on every event; when the slide-up finishes it hides the bar,
		// because the animation alone does not change its visibility.
		slideUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (noNetworkBar != null)
					noNetworkBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The bar only slides up when it is connected and currently visible, which avoids
		// animating a bar that is already hidden.
		if (event.isConnected() && noNetworkBar != null && noNetworkBar.getVisibility() == View.VISIBLE) {
			if (noNetworkBar != null)
				noNetworkBar.startAnimation(slideUp);
			Log.d(tag, "network connected event received");
		}
		else {
			// The bar is made visible before the slide-down starts, and only when it was GONE, so
			// repeated lost events do not restart the animation.
			if (noNetworkBar != null && View.GONE == noNetworkBar.getVisibility()) {
				noNetworkBar.setVisibility(View.VISIBLE);
				noNetworkBar.startAnimation(slideDown);
			}
			Log.d(tag, "network lost event received");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		slideDown = null;
		slideUp = null;
	}

	@Override
	protected void onResume() {
		// The pin lock is notified before super.onResume, while in onPause it is notified after
		// the dialog and tasks are cleaned up.
		PinLockListener.getInstance().onActivityResumed(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The dialog is dismissed here so that it does not outlive the paused activity's window.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		killCurrentAsyncTasks();
		PinLockListener.getInstance().onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.base, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent preferencesIntent = null;
		switch (item.getItemId()) {
		case R.id.menu_preferences:
			preferencesIntent = new Intent(this, PreferencesActivity.class);
			startActivity(preferencesIntent);
			break;
		case R.id.menu_new_message:
			Intent newMessageIntent = new Intent(this, NewMessageActivity.class);
			startActivity(newMessageIntent);
			break;
		}
		// Returns false even when an item was handled, after the new activity has been started.
		return false;
	}

	/**
	 * Finds all currently running async tasks and stops them. Runs on every onPause
	 */
	protected void killCurrentAsyncTasks() {
		if (asyncTasks.size() > 0) {
			Iterator<Map.Entry<String, AsyncTask>> it = asyncTasks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, AsyncTask> entry = it.next();
				// Each entry is cancelled only if it is not FINISHED, then removed through the
				// iterator, so the map is always empty afterwards.
				AsyncTask asyncTask = asyncTasks.get(entry.getKey());
				if (asyncTask.getStatus() != AsyncTask.Status.FINISHED)
					asyncTask.cancel(true);

				it.remove(); // avoids a ConcurrentModificationException
			}
		}
	}

	/**
	 * Dialog for network errors
	 * 
	 * @param context
	 */
	protected void showNetworkErrorMessage(Context context, BaseResponse response) {
		// With a null response, the default error title and message strings are shown instead of
		// the server's text.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (response != null) {
			builder.setTitle(response.getUserMessageTitle());
			builder.setMessage(response.getUserMessageDescription());
		}
		else {
			builder.setTitle(getString(R.string.error_default_title));
			builder.setMessage(getString(R.string.error_default_message));
		}
		builder.setNeutralButton(R.string.error_default_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// this empty onClick method will dismiss the dialog
			}
		});
		builder.show();
	}

	/**
	 * Shows progress dialog with default title and message
	 * 
	 * @param context
	 */
	protected void showProgressDialog(Context context) {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(getString(R.string.progress_dialog_title));
		progressDialog.setMessage(getString(R.string.progress_dialog_message));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Shows progress dialog with custom title and message
	 * 
	 * @param context
	 * @param titleResId
	 * @param messageResId
	 */
	protected void showProgressDialog(Context context, int titleResId, int messageResId) {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(getString(titleResId));
		progressDialog.setMessage(getString(messageResId));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Resets auth token and redirects to splash screen.
	 */
	public void logout() {
		// Clears both preference stores, every cache and the stored message texts before leaving
		// the screen, so no data from the old session remains.
		UserPrefsOauth.getUserPrefs(this).reset();
		UserPrefs.getUserPrefs(this).resetAuthenticationData();
		CacheManager.getInstance().clearAllCaches();
		MessageTextStorage.clearAll();
		Intent i = new Intent(this, SplashActivity.class);
		// CLEAR_TASK together with NEW_TASK removes the whole back stack, so the user cannot
		// navigate back into the signed-out screens.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
		startActivity(i);
	}

	/**
	 * Returns false and shows a toast when there is no network, without running the task. It
	 * returns true when the network is up, even if asyncTask is null.
	 */
	public <T> boolean executeAsyncTask(AsyncTask asyncTask, T...params) {
		if (NetworkHelper.isNetworkAvailable(this)) {
			if (asyncTask != null) {
				String name = asyncTask.getClass().getName();
				// For example, calling updateMessage twice in a row cancels the first
				// DoUpdateMessage if it is still running, because both share the same class name
				// key.
				if (asyncTasks.containsKey(name)) {
					AsyncTask oldTask = asyncTasks.get(name);
					if (oldTask.getStatus() != AsyncTask.Status.FINISHED)
						oldTask.cancel(true);
				}
				asyncTasks.put(name, asyncTask);
				// A call with no params gives an empty array, so the task runs with a one-element
				// Void array whose only element is null.
				if (params != null && params.length > 0)
					asyncTask.execute(params);
				else
					asyncTask.execute(new Void[1]);
			}
			return true;
		}
		else {
			Toast.makeText(this, "no network connection available", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	protected void updateMessage(Context context, Message message, MessageStatus messageStatus) {
		DoUpdateMessage doUpdateMessage = new DoUpdateMessage(context, message, messageStatus);
		executeAsyncTask(doUpdateMessage);
	}

	/**
	 * Sends a status change for one message to the server in the background, and marks the message
	 * list for refresh when the server's copy differs from the local one.
	 */
	private class DoUpdateMessage extends AsyncTask<Void, Void, MessageResponse> {

		Message message;
		MessageStatus messageStatus;
		Context context;

		public DoUpdateMessage(Context context, Message message, MessageStatus messageStatus) {
			this.message = message;
			this.messageStatus = messageStatus;
			this.context = context;
		}

		@Override
		protected void onPreExecute() { }

		@Override
		protected MessageResponse doInBackground(Void... params) {
			MessageClient client = MessageClient.getClient(context);
			return client.updateMessage(message.getId(), messageStatus);
		}

		@Override
		protected void onPostExecute(MessageResponse messageResponse) {
			// A null response is ignored, so no refresh is flagged and no error is shown.
			if (messageResponse == null)
				return;
			if (messageResponse.isSuccess()) {
				Message returnedMessage = messageResponse.getMessage();
				// Compares the archived, read and active flags; if any one differs, for example
				// when the server reports read=true while the local copy has false, the listener
				// is told to refresh.
				if (returnedMessage.isArchived() != message.isArchived() || returnedMessage.isRead() != message.isRead() || returnedMessage.isActive() != message.isActive())
					// message state differs from the local copy, a refresh is needed
					MessageListener.setMessageRefreshNeeded(true);
			}
		}
	}
}
