/*
 * Lists every notification sound, marks the saved one and, when a row is tapped, stores that sound
 * and plays a preview of it. Row position, list index and the value passed to
 * NotificationSound.fromInt are the same number, which is how a tap is mapped back to a sound.
 * Only one MediaPlayer is held at a time; it is released before each new preview and when the
 * screen pauses.
 */
package com.dravetra.activities;

import android.app.ActionBar;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravetra.R;
import com.dravetra.adapters.NotificationChooserAdapter;
import com.dravetra.util.LogHelper;
import com.dravetra.util.NotificationSound;
import com.dravetra.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class NotificationChooserActivity extends BaseActivity {

	ListView notificationsListView;
	List<NotificationSound> notificationSounds;
	/**
	 * Null when nothing is playing; killPlayback keeps this true after each release.
	 */
	MediaPlayer mediaPlayer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_chooser_layout);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        notificationsListView = (ListView) findViewById(R.id.notifications_list);
        
        // Built once here; onResume wraps the same list in a fresh adapter.
        notificationSounds = getNotificationSounds();
        notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				UserPrefs userPrefs = UserPrefs.getUserPrefs(NotificationChooserActivity.this);
				// The tapped position is turned directly into a sound, which relies on the list
				// order built by getNotificationSounds.
				userPrefs.setNotificationSound(NotificationSound.fromInt(position));
				userPrefs.save();

                NotificationChooserAdapter adapter = ((NotificationChooserAdapter)notificationsListView.getAdapter());
                adapter.setSelectedNotification(position);
                adapter.notifyDataSetChanged();
                try {
                    // Releasing first stops a preview still playing when another row is tapped
                    // quickly.
                    killPlayback();
                    int resId = NotificationSound.fromInt(position).getMp3ResourceId();
                    mediaPlayer = MediaPlayer.create(NotificationChooserActivity.this, resId);
                    mediaPlayer.start();
                }
                catch (Exception e) {
                    // Preview failures are only logged; the choice has already been saved above,
                    // so the selection still takes effect.
                    LogHelper.e(getClass().getSimpleName(), e);
                }
            }
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// A new adapter on each resume makes the check mark follow the stored preference, using
    	// the sound's ordinal as its list position.
    	NotificationChooserAdapter adapter = new NotificationChooserAdapter(this, notificationSounds);
    	UserPrefs userPrefs = UserPrefs.getUserPrefs(this);
    	adapter.setSelectedNotification(userPrefs.getNotificationSound().ordinal());
		notificationsListView.setAdapter(adapter);
    }
    
    @Override
    public void onPause() {
        // Stops any preview so sound does not keep playing after the user leaves the screen.
        killPlayback();
        super.onPause();
    }

    private void killPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    /**
     * Index i holds fromInt(i) for 0 up to getSize() - 1, so list positions line up with the
     * values used when a row is tapped.
     */
    private List<NotificationSound> getNotificationSounds() {
		List<NotificationSound> notificationSounds = new ArrayList<NotificationSound>(NotificationSound.getSize());
		for (int i = 0; i < NotificationSound.getSize(); i++) {
			notificationSounds.add(NotificationSound.fromInt(i));
		}
		return notificationSounds;
	}
}
