// Stand-in for the script host's main class (the host program is not available here). The host
// gives it the application context; this module reads it back.
package com.konylabs.android;

import android.content.Context;

public class KonyMain {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
