/*
 * Settings screen that writes each switch straight to UserPrefs and opens the sound chooser, web
 * dialogs, a support email and logout. onResume reloads every displayed value from prefs, so
 * changes made on other screens, such as a new notification sound or a PIN set in PinLockActivity,
 * appear when the user returns. The PIN switch never saves a PIN itself: turning it on starts
 * PinLockActivity in set-PIN mode, and its checked state then follows whether a hash is stored.
 */
package com.dravetra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.fragments.GenericWebViewDialogFragment;
import com.dravetra.util.ScheduleListener;
import com.dravetra.util.UserPrefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.apache.commons.lang3.StringUtils;

public class PreferencesActivity extends BaseActivity {

	Switch scheduleViewSwitch;
	Switch infoViewSwitch;
	Switch pinLockSwitch;
	TextView soundTextView;
	TextView versionTextView;
	RelativeLayout soundContainer;
	TextView termsOfService;

    /**
     * Set just before a switch change made in code so the listener skips it instead of treating it
     * as a user action.
     */
    boolean ignorePinLockSwitchChanged = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        soundTextView = (TextView)findViewById(R.id.settings_sound_value);
        versionTextView = (TextView)findViewById(R.id.settings_version);
        scheduleViewSwitch = (Switch)findViewById(R.id.settings_schedule_view_switch);
        infoViewSwitch = (Switch)findViewById(R.id.settings_info_view_switch);
        pinLockSwitch = (Switch)findViewById(R.id.settings_pin_lock_switch);
        soundContainer = (RelativeLayout)findViewById(R.id.settings_sound_container);
        
        scheduleViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			UserPrefs userPrefs = UserPrefs.getUserPrefs(PreferencesActivity.this);
    	        userPrefs.setScheduleView(isChecked);
    	        userPrefs.save();
                // The schedule screen is flagged for a rebuild so it picks up the new view
                // setting.
                ScheduleListener.setScheduleRefreshNeeded(true);
    		}
    	});
        
        infoViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			UserPrefs userPrefs = UserPrefs.getUserPrefs(PreferencesActivity.this);
    	        userPrefs.setInfoView(isChecked);
    	        userPrefs.save();
    		}
    	});

        pinLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The listener clears the flag itself, so only the single change that follows a
				// code-driven setChecked is skipped.
				if (ignorePinLockSwitchChanged) {
					// the change was made from code, not by the user
					ignorePinLockSwitchChanged = false;
				}
				else {
					UserPrefs userPrefs = UserPrefs.getUserPrefs(PreferencesActivity.this);
					if (isChecked) {
						// need to create a pin, disable the switch
						ignorePinLockSwitchChanged = true;
						pinLockSwitch.setChecked(false);
						Intent intent = new Intent(PreferencesActivity.this, PinLockActivity.class);
						intent.putExtra(PinLockActivity.EXTRA_KEY_MODE, PinLockActivity.MODE_SET_PIN);
						PreferencesActivity.this.startActivity(intent);
					}
					else {
						// An empty hash is what onResume reads as PIN lock off.
						userPrefs.setPinLockCodeHash("");
						userPrefs.save();
					}
				}
            }
        });
        
        soundContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PreferencesActivity.this, NotificationChooserActivity.class);
				startActivity(intent);
			}
		});
        
        termsOfService = (TextView)findViewById(R.id.login_tos);
        termsOfService.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
		    	GenericWebViewDialogFragment webDialog = GenericWebViewDialogFragment.newInstance(getResources().getString(R.string.tos_url), true);
		    	webDialog.show(fm, GenericWebViewDialogFragment.TAG);
				
			}
		});

		Button helpButton = (Button)findViewById(R.id.settings_help);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				GenericWebViewDialogFragment webDialog = GenericWebViewDialogFragment.newInstance(getResources().getString(R.string.message_help_url), true);
				webDialog.show(fm, GenericWebViewDialogFragment.TAG);

			}
		});

		Button supportButton = (Button)findViewById(R.id.settings_support);
		supportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* Create the Intent */
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				/* Fill it with Data */
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android App Support Request");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "App Version : 1.2.6");

				startActivity(emailIntent);

			}
		});

		Button logoutButton = (Button)findViewById(R.id.settings_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logout();
            }
        });

    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	UserPrefs userPrefs = UserPrefs.getUserPrefs(this);
        soundTextView.setText(userPrefs.getNotificationSound().toString(this));
        scheduleViewSwitch.setChecked(userPrefs.isScheduleView());
        infoViewSwitch.setChecked(userPrefs.isInfoView());
        // setChecked fires the listener only when the state actually changes, so the flag is also
        // cleared on the next line for the case where it doesn't.
        ignorePinLockSwitchChanged = true;
        pinLockSwitch.setChecked(!StringUtils.isEmpty(userPrefs.getPinLockCodeHash()));
        ignorePinLockSwitchChanged = false;
    	versionTextView.setText("1.2.6");
    	// analytics
		Tracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set("&cd", "Settings");
        easyTracker.send(MapBuilder.createAppView().build());
    }
}
