/*
 * Tests Website760350, an activity that shows HTML pages bundled in the assets in a WebView. The
 * tests call its WebViewClient directly and then check the intents it starts, its toasts, its
 * dialogs and the URLs the WebView loads. open builds and sets up the activity, drains the looper
 * and caches the WebView shadow and its client, which each test then uses. The cases cover the
 * start page and app links, routing of links by scheme, the refresh spinner, back through history,
 * a lost renderer, and the retry dialog shown after a page error.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Asset base URL that every bundled page is loaded under.
     */
    private static final String SITE = "file:///android_asset/Website760350";

    private Website760350 activity;
    private ShadowWebView browser;
    private WebViewClient client;

    /**
     * Each call replaces activity, browser and client, so after a reopen the asserts apply to the
     * new activity only.
     */
    private void open(Intent intent) {
        ActivityController<Website760350> controller = Robolectric.buildActivity(Website760350.class, intent);
        activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        browser = shadowOf(activity.webView);
        client = browser.getWebViewClient();
    }

    /** What the browser reports while it loads a page itself. */
    private void pageLoaded(String url) {
        // Started comes before finished, in the same order the WebView reports them.
        client.onPageStarted(activity.webView, url, null);
        client.onPageFinished(activity.webView, url);
    }

    /**
     * Removes the intent it returns, so each started intent is seen once, and null comes back once
     * none are left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensStartPageAndNavigationPage() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), Website760350.class));
        // Opened with no extras, the activity loads index.html.
        assertEquals(SITE + "/index.html", browser.getLastLoadedUrl());

        // An app link on the page opens the screen on another bundled page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mivorio://Website760350/about.html"));
        Intent page = nextStarted();
        assertEquals(Website760350.class.getName(), page.getComponent().getClassName());

        open(page);
        assertEquals(SITE + "/about.html", browser.getLastLoadedUrl());
        // Opening the asset throws if about.html is not bundled, which is why the test declares
        // throws Exception.
        activity.getAssets().open("Website760350/about.html").close();
    }

    @Test
    public void routesLinksByScheme() {
        open(new Intent(RuntimeEnvironment.getApplication(), Website760350.class));
        WebView view = activity.webView;

        // The number is passed on without spaces, parentheses or dashes: "+1 (555) 010-0" becomes
        // "+15550100".
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1 (555) 010-0"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // These schemes are passed on unchanged in an ACTION_VIEW intent.
        String[] viewed = {"mailto:info@example.com", "geo:0,0?q=Main+Street", "market://details?id=x"};
        for (String url : viewed) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent i = nextStarted();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }

        // The body query moves into the sms_body extra, and the number is encoded in the data, "+"
        // becoming "%2B".
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:+15550100?body=Hello"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:%2B15550100", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(view, "smsto:+15550100"));
        assertEquals("smsto", nextStarted().getData().getScheme());

        // about:blank replays the last link: an app scheme is handled again, a page is loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("smsto", nextStarted().getData().getScheme());
        // False leaves the web link to the WebView, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertNull(nextStarted());
        // Now the last link is a web page, so about:blank makes the activity load that URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("https://example.com/", browser.getLastLoadedUrl());

        // With no app for a link, its toast shows.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com"));
        assertEquals("No email clients are configured", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:+15550100"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        // A mivorio link naming an unknown screen gives "Failed to open" followed by the link.
        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen"));
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsSpinnerAndBackWalksHistory() {
        open(new Intent(RuntimeEnvironment.getApplication(), Website760350.class));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        // The refresh item's action view acts as the spinner: it is present between page started
        // and page finished, and null afterwards.
        pageLoaded(SITE + "/index.html");
        // Two history entries let back go back exactly once.
        browser.pushEntryToHistory(SITE + "/index.html");
        browser.pushEntryToHistory(SITE + "/about.html");
        client.onPageStarted(activity.webView, SITE + "/about.html", null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(activity.webView, SITE + "/about.html");
        assertNull(refresh.getActionView());

        // Refresh skips about:blank and reloads the last page that finished, about.html.
        activity.webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(SITE + "/about.html", browser.getLastLoadedUrl());

        // The first back press calls goBack; the second does not call it again and finishes the
        // activity instead.
        pressBack();
        assertEquals(1, browser.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, browser.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesOnceTheRendererIsGone() {
        open(new Intent(RuntimeEnvironment.getApplication(), Website760350.class));
        // Once the client reports the renderer gone and handled, back finishes the activity.
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both key down and key up are dispatched, so a full back press reaches the activity, and
        // the looper is then idled.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The four-argument onReceivedError used below is deprecated, hence the suppression.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void pageErrorOffersRetry() {
        open(new Intent(RuntimeEnvironment.getApplication(), Website760350.class));
        String url = "https://example.com/news";
        client.onPageStarted(activity.webView, url, null);
        // A host lookup error swaps the page for about:blank and shows an error dialog.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", browser.getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // AlertDialog puts its title in the appcompat alertTitle view.
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button retries, so the failed URL is loaded again.
        assertEquals(url, browser.getLastLoadedUrl());
    }
}
