package net.mivorio.dev715649.app1006548;

/**
 * Joins the application's parts at start: visibility changes go to AppVisibility.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init() {
        MivorioApplication.visibilityListener = new MivorioApplication.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                MivorioApplication.dispatchVisibility(visible);
            }
        };
    }
}
