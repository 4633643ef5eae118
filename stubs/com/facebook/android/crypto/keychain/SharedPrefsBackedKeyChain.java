// Stand-in for Facebook Conceal's com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain:
// keeps a random AES key, made on first use, Base64-encoded in the app's SharedPreferences.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

public class SharedPrefsBackedKeyChain {

    private static final String PREFS_NAME = "crypto";
    private static final String CIPHER_KEY = "cipher_key";
    private static final int KEY_LENGTH = 32;

    private final SharedPreferences prefs;
    private byte[] cipherKey;

    public SharedPrefsBackedKeyChain(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized byte[] getCipherKey() {
        if (cipherKey == null) {
            String stored = prefs.getString(CIPHER_KEY, null);
            if (stored != null) {
                cipherKey = Base64.getDecoder().decode(stored);
            } else {
                cipherKey = new byte[KEY_LENGTH];
                new SecureRandom().nextBytes(cipherKey);
                prefs.edit().putString(CIPHER_KEY, Base64.getEncoder().encodeToString(cipherKey)).commit();
            }
        }
        return cipherKey;
    }
}
