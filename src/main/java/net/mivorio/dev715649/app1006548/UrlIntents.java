package net.mivorio.dev715649.app1006548;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Builds and starts the intents that open links outside the web view.
 */
public class UrlIntents {
    static final String EXTRA_NAVIGATION_PAGE = "net.mivorio.dev715649.app1006548.NAVIGATION_PAGE";

    /**
     * Opens the URL in whatever app views it. Throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app URI, mivorio://Activity[/page], in this app: the host names one of its
     * activities and the path, if any, is handed on as the page to show. Returns false when the
     * URI names no activity of this app.
     */
    public static boolean openUri(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (!TextUtils.isEmpty(page) && !"/".equals(page))
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the messaging intent for an sms: or smsto: URI, such as sms:+15551234?body=Hello.
     * The recipients go into the intent's data under the given scheme and the body, if any,
     * into the sms_body extra.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // sms: URIs are opaque, so the query is split off the scheme-specific part by hand.
        String part = uri.getSchemeSpecificPart();
        String recipients = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            recipients = part.substring(0, query);
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body="))
                    body = param.substring(5);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipients, null));
        if (body != null)
            intent.putExtra("sms_body", body);
        return intent;
    }
}
