package net.mivorio.dev715649.app1006548;

import android.content.Context;

/**
 * Records whether the app is in the foreground, as reported by MivorioApplication's visibility
 * listener.
 */
public final class AppVisibility {

    /** True from onForeground() until onBackground(). */
    static volatile boolean foreground;

    private AppVisibility() {
    }

    public static void onForeground() {
        foreground = true;
    }

    /**
     * @param context the application context; null when the app has not been created yet.
     */
    public static void onBackground(Context context) {
        foreground = false;
    }
}
