package com.dravetra.activities;

import android.content.Intent;
import android.os.Bundle;

import com.dravetra.util.UserPrefsOauth;

import org.apache.commons.lang3.StringUtils;

/**
 * Launcher screen with no layout of its own: a signed-in user (one with a stored OAuth token) goes
 * on to MainActivity, anyone else to LoginActivity. It is exempt from the PIN lock.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		if (StringUtils.isNotEmpty(UserPrefsOauth.getUserPrefs(this).getOauthToken()))
			intent = new Intent(this, MainActivity.class);
		else
			intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
