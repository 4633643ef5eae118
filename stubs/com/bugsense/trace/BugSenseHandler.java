// Stand-in for BugSense's com.bugsense.trace.BugSenseHandler (crash reporting): starts no session
// and reports nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void addCrashExtraData(String key, String value) {
    }

    public static void setUserIdentifier(String userIdentifier) {
    }
}
