package net.mivorio.dev715649.app1006548;

import android.content.Context;

/**
 * What a dashboard adapter asks of its dashboard: the sections and how to bind a tile.
 */
public interface DashboardCallbacks {
    String[] getClassNamesArray(Context context);

    ItemBindingUtilsBase getItemBindingUtils();
}
