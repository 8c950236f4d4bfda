// Stand-in for the maker's navigation library: records which activity started the next one and
// logs when a finishing activity leaves the app's task empty.
package com.vidan.android.navtomain;

import android.app.Activity;
import android.util.Log;

public class ActivityStore {

    private static String lastStarter;

    public static void recordStartNext(Activity activity) {
        lastStarter = activity.getClass().getName();
    }

    public static void detectAppTask(Activity activity) {
        if (activity.isTaskRoot()) {
            Log.i("ActivityStore", "app task ends with " + activity.getClass().getName()
                    + ", last starter " + lastStarter);
        }
    }
}
