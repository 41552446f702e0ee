package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network allows caching and downloading of tracks.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True on Wi-Fi, where tracks may be kept in the cache.
     */
    public static boolean isCachingAllowed() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when online, so that queued downloads may start.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }

    /**
     * True when any network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
