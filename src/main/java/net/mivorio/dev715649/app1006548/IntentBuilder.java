package net.mivorio.dev715649.app1006548;

import android.net.Uri;

/**
 * Prepares the URIs of links that leave the web view.
 */
public class IntentBuilder {
    /**
     * Hands the URI back unchanged; the code names the kind of link and has no effect on it.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /**
     * Maps a link for opening in another app: the scheme is lower-cased, as apps match schemes
     * case-sensitively.
     */
    public static Uri remap(Uri uri) {
        return uri.normalizeScheme();
    }
}
