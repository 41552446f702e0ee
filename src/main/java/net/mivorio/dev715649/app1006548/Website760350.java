/*
 * Shows a website or bundled asset page in a WebView, with cookies, DOM storage, download handoff,
 * optional geolocation and a refresh action in the toolbar menu. onCreate configures the WebView
 * and picks the first page: an asset path from the launching intent, then saved state, then a URL
 * string resource. WebClient records the page being loaded in currentUrl and the last handled link
 * in lastUrl. Its page callbacks toggle the loading flag that the refresh item shows as a progress
 * view, and handleUrl sends non-web schemes to other apps. ChromeClient answers geolocation
 * prompts, parking the callback and origin in fields until onRequestPermissionsResult delivers the
 * answer under request code 1.
 */
package net.mivorio.dev715649.app1006548;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website760350 extends MivorioActivity {
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static MivorioActivity.ReachabilityChecker reachabilityHelper = new MivorioActivity.ReachabilityChecker();
    /**
     * -1 marks the value as unset until onCreate fills it from AppInfo.getNameId.
     */
    int defaultTitleRes = -1;
    /**
     * Set in onCreate and nulled by WebClient.onRenderProcessGone after destroy, which is why
     * later users check it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; showLoading and onPageFinished skip it while it is
     * null.
     */
    MenuItem refreshItem;
    private int lastCode = -1;
    /**
     * The last non-blank URL whose load started; refresh reloads it, and showErrorDialog reports
     * only failures of this URL.
     */
    private String currentUrl;
    /**
     * When true, handleUrl sends any absolute link without a special scheme out of the WebView,
     * and SMS links drop into that same path; it starts false.
     */
    private boolean externalHandling = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu built in the middle of a load can
     * still show the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView setting in onCreate and ChromeClient's prompt handling; while false,
     * every origin is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;

    /**
     * Together with geoOrigin, this holds a geolocation prompt while the system permission dialog
     * or the rationale dialog is open; onRequestPermissionsResult answers it and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True between onResume and onPause; showErrorDialog builds its dialog only while this is
     * true.
     */
    private boolean resumed;

    @Override
    protected boolean isParentReachable() {
    	return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website760350_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (defaultTitleRes == -1)
            defaultTitleRes = AppInfo.getNameId(this);

        setToolbarTitle(R.string.Website760350_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example "/data/data/" + package +
        // "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        // The mixed content mode lets HTTPS pages load some HTTP resources; both calls exist only
        // from Lollipop, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            //noinspection ConstantConditions
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps the on-screen
        // zoom buttons hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the URL with its MIME type; if none exists,
        // UrlIntents.openUrl is the fallback.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                    UrlIntents.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String navPage = "";
        Intent intent = getIntent();

        // getStringExtra can return null when the extra is absent, which the check below allows
        // for.
        if (intent != null) {
            navPage = intent.getStringExtra(UrlIntents.EXTRA_NAVIGATION_PAGE);
        }

        String loadUrl = "";

        if (navPage != null && !navPage.equals(""))
            loadUrl = "file:///android_asset/Website760350".concat(navPage);

        // The intent page wins over saved state, so recreating the activity with the same intent
        // loads that page again instead of restoring history.
        if (!TextUtils.isEmpty(loadUrl))
            webView.loadUrl(loadUrl);
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Website760350_webview_content));

        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After the render process is lost, webView is null and no state is saved; onCreate then
        // falls back to the intent page or the resource URL.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        // Request code 1 matches both requestPermissions calls in ChromeClient, and the stored
        // callback must still be pending.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = true;
            // Every result must be granted: {GRANTED, DENIED} gives false. An empty array, as from
            // an interrupted request, also counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            } else {
                allow = false;
            }

            // Passing retain as false means the WebView asks again on the next prompt from this
            // origin.
            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;

        } else {
            // Results for other request codes go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void showLoading() {
        // Swaps the refresh icon for a progress layout; onPageFinished restores the icon by
        // clearing the action view.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back steps through the WebView history first, and only when it has no history left does
        // the superclass get the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack(); 
            return true;  
        }
     
        return super.onKeyDown(keyCode, event); 
    } 

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be built after onPageStarted has fired, so the spinner is shown here for a
        // load already under way.
        if (loading)
            showLoading();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl rather than calling reload matters after an error: the
                    // WebView then shows about:blank, which reload would simply load again.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reflection turns the call into a silent no-op if the method is absent; onResume makes
        // the matching call.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();

        // Clearing the flag keeps error dialogs from appearing while the activity is in the
        // background.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String name) {
        // Skipped once the render process was lost and webView was nulled.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate each time it is exceeded; an estimate of 5 MB gives a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        //geolocation support
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled) {
                // Both fine and coarse location must be granted; coarse is checked only if fine
                // already is.
                boolean hasPermission = ContextCompat.checkSelfPermission(Website760350.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (hasPermission)
                    hasPermission = ContextCompat.checkSelfPermission(Website760350.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED;

                if (hasPermission)
                    callback.invoke(origin, true, false);
                else {
                    // The prompt is parked until the permission request or the dialog gives an
                    // answer.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the system asks for a rationale for either permission, the explaining
                    // dialog comes before the request.
                    boolean showReason = ActivityCompat.shouldShowRequestPermissionRationale(Website760350.this, Manifest.permission.ACCESS_FINE_LOCATION);

                    if (!showReason)
                        showReason = ActivityCompat.shouldShowRequestPermissionRationale(Website760350.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!showReason) {
                        // Request code 1 routes the result to onRequestPermissionsResult, which
                        // answers geoCallback.
                        ActivityCompat.requestPermissions(Website760350.this, locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK goes on to the system request, while Cancel refuses the
                                // origin at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website760350.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or by touching outside it counts as a
                        // refusal.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website760350.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else
                callback.invoke(origin, false, false);
        }
    }

    /**
     * Both permissions are requested together, and onRequestPermissionsResult needs every one of
     * them granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    final class WebClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView cannot be reused once its renderer is gone, so it is destroyed and
            // dropped; returning true tells the system the app has handled the loss and should not
            // crash.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }
        
        private void showErrorDialog(final WebView view, String url) {
            // Only failures of the current page are reported.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Replacing the error page with about:blank leaves currentUrl untouched, since
                // onPageStarted ignores blank pages, so Retry still knows the failed URL;
                // onPageFinished then clears the history.
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website760350.this);
                    
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry loads the failed page again; Cancel only closes the dialog.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads funnel into showErrorDialog, and this request-based
            // one reads the URL from the request.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            // Returning the default response lets the WebView fetch every resource itself.
            return (super.shouldInterceptRequest(view, url));      
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that the blank page shown after an error does not
            // overwrite the failed URL.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            // Passing a null view puts the plain refresh icon back in place of the progress
            // layout.
            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

            // Cookies are written to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing the history on the blank page drops the entries behind it, so Back then
            // goes to the superclass instead of back into the failed page.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing; lastUrl records it as
            // given.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes its Uri straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("UnusedReturnValue")
        private boolean launchIntent(String action, Uri data, int errorMessage) {
            lastUrl = data.toString();

            try {
                startActivity(new Intent(action, data));
                return true;
            } catch (Exception e) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

                return false;
            }
        }
        
        /**
         * Like launchIntent, but the intent comes from UrlIntents.createIntent with the scheme,
         * and the failure toast is fixed.
         */
        private boolean launchUriIntent(Uri data, String scheme) {
            lastUrl = data.toString();

            try {
                startActivity(UrlIntents.createIntent(data, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Returns true when the link is consumed and the WebView must not load it, and false to
         * let the WebView load it. The branches are tried in order: app URIs, then the special
         * schemes, then the externalHandling catch-all, then the asset and blank pages, then
         * normal loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();

            String url = uri.toString();

            // App URIs are always consumed; if opening fails, a toast describes the URI.
            if (UriChecks.isAppUri(uri)) {
                if (!UrlIntents.openUri(Website760350.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the cleaned number without placing the call.
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriChecks.cleanUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;  
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {              
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {              
                Uri remapped = null;
                String remappedUrl = null;
    
                try {
                    // If isRelative or remap throws, remapped stays null and the reporting step
                    // below shows the failure.
                    if (UriChecks.isRelative(uri)) {
                        // Relative links are loaded by the WebView.
                        lastUrl = url;
    
                        return false;
                    }
                    
                    remapped = IntentBuilder.remap(uri);
                    remappedUrl = remapped.toString();
                } catch (Exception e) {
                    // Invalid URI: reported below.
                }
    
                if (remapped != null) {
                    try {
                        try {
                            // A missing app shows a toast but still counts as handled; any other
                            // exception falls through to the reporting step.
                            UrlIntents.openUrl(view.getContext(), remappedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
    
                        lastUrl = remappedUrl;
                        return true;
                    } catch (Exception e) {
                        // Opening failed: reported below.
                    }
                }

                // The failure toast describes the truncated relative URI, the remapped URI, or the
                // original, in that order of preference; every case consumes the link.
                if (UriChecks.isRelative(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.truncate(UriChecks.describe(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (remapped != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(remapped)), Toast.LENGTH_SHORT).show();
                    lastUrl = remappedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.describe(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page replays the last URL, handing app schemes back to handleUrl.
                uri = Uri.parse(lastUrl);
    
                if (uri != null) {              
                    String lastUrlScheme = uri.getScheme();
    
                    // Example: if lastUrl was "tel:123", the blank page leads back into the tel
                    // branch and opens the dialer again, rather than loading the link into the
                    // WebView.
                    boolean supported =
                            ("mivorio".equals(lastUrlScheme) ||
                                    "tel".equals(lastUrlScheme) ||
                                    "mailto".equals(lastUrlScheme) ||
                                    "geo".equals(lastUrlScheme) ||
                                    "market".equals(lastUrlScheme) ||
                                    "vnd.youtube".equals(lastUrlScheme) ||
                                    "sms".equals(lastUrlScheme) ||
                                    "smsto".equals(lastUrlScheme));
    
                    if (supported)
                        handleUrl(view, uri);
                    else
                        view.loadUrl(lastUrl);
                } else
                    view.loadUrl(lastUrl);
    
                return true;
            } else {
                // Every other link loads in the WebView and becomes lastUrl, which the about:blank
                // branch can replay later.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }


}
