package com.dravetra.util;

import android.content.Context;

import com.dravetra.R;

/**
 * The notification sounds the user picks from; UserPrefs stores the ordinal.
 */
public enum NotificationSound {
    CHIME(R.string.notification_sound_chime, R.raw.chime),
    BELL(R.string.notification_sound_bell, R.raw.bell),
    PULSE(R.string.notification_sound_pulse, R.raw.pulse);

    private final int nameResourceId;
    private final int mp3ResourceId;

    NotificationSound(int nameResourceId, int mp3ResourceId) {
        this.nameResourceId = nameResourceId;
        this.mp3ResourceId = mp3ResourceId;
    }

    /**
     * Returns null for an index out of range, such as the -1 stored for "none chosen".
     */
    public static NotificationSound fromInt(int index) {
        NotificationSound[] sounds = values();
        return (index >= 0 && index < sounds.length) ? sounds[index] : null;
    }

    public static int getSize() {
        return values().length;
    }

    public static int getDefaultInt() {
        return 0;
    }

    public String toString(Context context) {
        return context.getString(nameResourceId);
    }

    public int getMp3ResourceId() {
        return mp3ResourceId;
    }
}
