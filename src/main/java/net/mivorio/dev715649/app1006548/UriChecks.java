package net.mivorio.dev715649.app1006548;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and tidies the URIs the web view hands over before they are opened.
 */
public class UriChecks {
    /** The scheme of links into this app. */
    static final String APP_SCHEME = "mivorio";
    /** The pages bundled with the app, which stay in the web view. */
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final int MAX_LENGTH = 40;

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * A link with no scheme, or one into the app's bundled pages, is relative to the site shown.
     */
    public static boolean isRelative(Uri uri) {
        return uri.getScheme() == null || uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * Strips the visual separators (spaces, dashes, dots, brackets) from a phone number, so that
     * tel:+1 (555) 123-4567 dials tel:+15551234567. A '#' read as a fragment, as in tel:*123#,
     * belongs to the number and is kept in it.
     */
    public static Uri cleanUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (uri.getFragment() != null)
            number += "#" + uri.getFragment();
        return Uri.fromParts(uri.getScheme(), PhoneNumberUtils.stripSeparators(number), null);
    }

    /**
     * The URI as a user reads it, with its escapes decoded.
     */
    public static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens text for a toast, marking the cut with an ellipsis.
     */
    public static String truncate(String text) {
        if (text == null || text.length() <= MAX_LENGTH)
            return text;
        return text.substring(0, MAX_LENGTH - 1) + "\u2026";
    }
}
