package net.mivorio.dev715649.app1006548;

import android.content.Context;

/**
 * The app's name, as shown in its label and share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Gets the string id of the app's name: the manifest label, else app_name.
     */
    public static int getNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * Gets the app's name from the id that {@link #getNameId(Context)} gave.
     */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
