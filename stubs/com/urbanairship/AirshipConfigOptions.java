// Stand-in for Urban Airship's com.urbanairship.AirshipConfigOptions (push SDK): only the members
// the app calls. There is no config file to load; it just carries the production flag.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public boolean inProduction;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
