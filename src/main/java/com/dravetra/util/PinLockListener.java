package com.dravetra.util;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.dravetra.activities.PinLockActivity;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the PIN lock screen while a PIN is set and the app is locked. The app starts locked and
 * locks again when none of its screens is resumed within LOCK_DELAY_MILLIS of a pause, so moving
 * between its own screens never locks it. unlock() ends the lock.
 */
public class PinLockListener {

	private static final long LOCK_DELAY_MILLIS = 2000;
	private static final long NOT_PAUSED = -1;

	private static PinLockListener pinLockListener;

	private Set<Class<?>> ignoredActivityClasses = new HashSet<Class<?>>();
	private boolean locked = true;
	private long pausedAt = NOT_PAUSED;

	public static synchronized PinLockListener getInstance() {
		if (pinLockListener == null)
			pinLockListener = new PinLockListener();
		return pinLockListener;
	}

	public void addIgnoredActivityClass(Class<?> activityClass) {
		ignoredActivityClasses.add(activityClass);
	}

	public void onActivityResumed(Activity activity) {
		// The app was left if no screen of its own came up within the delay after the last pause.
		if (pausedAt != NOT_PAUSED && SystemClock.elapsedRealtime() - pausedAt > LOCK_DELAY_MILLIS)
			locked = true;
		pausedAt = NOT_PAUSED;

		if (locked && !ignoredActivityClasses.contains(activity.getClass())
				&& StringUtils.isNotEmpty(UserPrefs.getUserPrefs(activity).getPinLockCodeHash())) {
			Intent intent = new Intent(activity, PinLockActivity.class);
			intent.putExtra(PinLockActivity.EXTRA_KEY_MODE, PinLockActivity.MODE_LOCK);
			activity.startActivity(intent);
		}
	}

	public void onActivityPaused(Activity activity) {
		pausedAt = SystemClock.elapsedRealtime();
	}

	public void unlock() {
		locked = false;
	}
}
