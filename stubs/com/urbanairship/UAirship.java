// Stand-in for Urban Airship's com.urbanairship.UAirship (push SDK): takeOff keeps the application
// and options it is given and talks to no server.
package com.urbanairship;

import android.app.Application;

public class UAirship {

    private static Application application;
    private static AirshipConfigOptions options;

    public static void takeOff(Application application, AirshipConfigOptions options) {
        UAirship.application = application;
        UAirship.options = options;
    }
}
