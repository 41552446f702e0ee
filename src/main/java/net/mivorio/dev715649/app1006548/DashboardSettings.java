package net.mivorio.dev715649.app1006548;

import android.view.View;

/**
 * Settings shared by every dashboard: whether tapping a tile animates on API 21 and later, and
 * the visibility of the tile titles.
 */
public class DashboardSettings {

    public static boolean useAnimation = true;

    public static int titleVisibility = View.VISIBLE;
}
