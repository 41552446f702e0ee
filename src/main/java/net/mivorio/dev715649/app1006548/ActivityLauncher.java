package net.mivorio.dev715649.app1006548;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity of this app by its class name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }
}
