// Stand-in for Sentry for Android's com.joshdholtz.sentry.Sentry (crash reporting): init does
// nothing and nothing is reported.
package com.joshdholtz.sentry;

import android.content.Context;

public class Sentry {

    public static void init(Context context, String dsn) {
    }
}
