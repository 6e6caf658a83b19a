package P4;

import android.app.Activity;

/**
 * Stand-in for the Flutter plug-in API's activity binding: g() is the activity the plug-in is
 * attached to.
 */
public class c_2 {
    private final Activity activity;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    public Activity g() {
        return activity;
    }
}
