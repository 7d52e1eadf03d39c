/*
 * Shows an HTML page in a WebView inside a toolbar activity with a content ad slot, loading a
 * bundled asset page named by the launching intent, the saved WebView state, or a default URL
 * string resource. A WebViewClient routes each navigation: tel, mailto, geo, market, vnd.youtube
 * and message links are handed to other apps by intent, while ordinary pages stay in the WebView.
 * A WebChromeClient grows storage quotas and brokers geolocation prompts, leaving a callback and
 * origin pending until the dialog answer or permission result arrives. The two clients share the
 * activity's pageLoading flag and refresh menu item to swap a progress view in and out, and
 * lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.brirolia.melivideoshot;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html101822 extends AndromoActivity {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen under the key
     * "material" can be reached.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * -1 marks the colour as not yet looked up, so onCreate fetches it only while it still holds
     * that value.
     */
    int accentColor = -1;
    private int pendingIndex = -1;
    private boolean externalUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * progress view when the menu is built after a load has already begun.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Hold the WebView's geolocation answer between the prompt and the user's decision;
     * onRequestPermissionsResult answers through them and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(method);
                webViewMethod.invoke(this.webView);
            } catch (NoSuchMethodException ex) {
                ;
            } catch (IllegalAccessException ex) {
                ;
            } catch (InvocationTargetException ex) {
                ;
            }

        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward history so onCreate can restore it, but only when no
        // navigation page is passed in the intent.
        this.webView.saveState(outState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (accentColor == -1) {
            accentColor = AccentColors.getAccentColor(this);
        }

        this.setToolbarTitle(R.string.Html101822_activity_title);

        // The sync manager must be created here, before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html101822.HtmlChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Html101822.HtmlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility and third-party cookies are only set from Lollipop (API 21)
        // on; older devices skip both.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this.webView,true);
        }
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives built-in zoom, zoom support, overview mode and wide viewport together,
        // while the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW of the URL with its MIME type; if no
        // activity accepts that, IntentLauncher.launchUrl is given the bare URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            Intent download = new Intent(Intent.ACTION_VIEW);

            download.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html101822.this.startActivity(download);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.launchUrl(Html101822.this.webView.getContext(), url);
                } // eo try-catch
            } // eo on onDownloadStart
        });
        String navigationPage = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            // getStringExtra gives null when the extra is absent, which is why the test below
            // checks for null before comparing.
            navigationPage = intent.getStringExtra("com.brirolia.melivideoshot.NAVIGATION_PAGE");
        }

        if(navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Html101822" + navigationPage;
            this.webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            String url = this.getString(R.string.Html101822_webview_content);
            this.webView.loadUrl(url);
        }

        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    public void onStart() {
        super.onStart();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, showRefreshProgress had no item to
        // change then, so the progress view is applied now.
        if (this.pageLoading) {
            this.showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html101822_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returns true even when there is no WebView, so the refresh item is always consumed
            // here.
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the refresh item's icon with the progress layout; onPageFinished clears the action
     * view again. Does nothing before the menu has been created.
     */
    protected final void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the WebView's history first; only when there is none
        // left does the activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onPause() {
        super.onPause();
        // The WebView and cookie syncing are paused while the activity is in the background;
        // onResume restarts both in the same order.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 belongs to the geolocation prompt, and only applies while a callback is
        // pending. Access is granted only if there is at least one result and every result is
        // PERMISSION_GRANTED.
        // An empty array, as from an interrupted request, counts as denied.
        if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            if(grantResults.length > 0) {
                int index = 0;

                // Trace: results [GRANTED, DENIED] break at index 1 and leave granted false;
                // [GRANTED, GRANTED] run index up to 2, which reaches the length and sets granted
                // true.
                while(true) {
                    if(index >= grantResults.length) {
                        granted = true;
                        break;
                    }

                    if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }

                    ++index;
                }
            }

            // The last argument false asks the WebView not to retain the decision. Clearing the
            // fields afterwards means a later code-1 result with nothing pending goes to the
            // superclass.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Decides, for each navigation, whether the WebView loads it or another app takes it. lastUrl
     * remembers the last URL handled or let through, and is replayed when a page turns to
     * about:blank.
     */
    private final class HtmlWebViewClient extends WebViewClient {
        String lastUrl = "";


        /**
         * Starts an intent for the action and URI and reports whether it launched; any exception
         * shows the given toast unless toastTextId is 0. lastUrl is updated before trying, so a
         * failed launch still changes it.
         */
        private boolean startIntentSafely(String action, Uri uri, int toastTextId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html101822.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (toastTextId != 0) {
                    Toast.makeText(Html101822.this.getApplicationContext(), toastTextId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like startIntentSafely, but the intent comes from IntentLauncher.buildIntent with the
         * scheme as its text, and a failure always shows the no-app toast.
         */
        private boolean openIntentUri(Uri uri, String toastText) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.buildIntent(uri, toastText);
                Html101822.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(Html101822.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself because it was handed off or
         * handled here, false to let the WebView load it. Branch order matters: internal URIs are
         * tested before any scheme, and the sms test depends on externalUrlHandling, so with it
         * on, sms links fall into the external branch instead.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isInternal(uri)) {
                if (!IntentLauncher.launchUri(Html101822.this, uri)) {
                    Toast.makeText(Html101822.this.getApplicationContext(), Html101822.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with ACTION_DIAL on the extracted number rather than
                // placing a call; true is returned whether or not an app accepted the intent.
                this.startIntentSafely(Intent.ACTION_DIAL, UrlIntents.build(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html101822.this.externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openIntentUri(UrlIntents.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.startIntentSafely(Intent.ACTION_VIEW, UrlIntents.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.startIntentSafely(Intent.ACTION_VIEW, UrlIntents.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.startIntentSafely(Intent.ACTION_VIEW, UrlIntents.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.startIntentSafely(Intent.ACTION_VIEW, UrlIntents.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html101822.this.externalUrlHandling) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.isUnsupported(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    fallbackUri = UrlIntents.toFallbackUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    try {
                        IntentLauncher.launchUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Html101822.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = fallbackUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isUnsupported(uri)) {
                        Toast.makeText(Html101822.this.getApplicationContext(), Html101822.this.getString(R.string.failed_to_open_url, UriUtils.quote(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }

                    if (fallbackUri != null) {
                        Toast.makeText(Html101822.this.getApplicationContext(), Html101822.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fallbackUrl;
                        return true;
                    }

                    Toast.makeText(Html101822.this.getApplicationContext(), Html101822.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean isUrlOverridden = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    isUrlOverridden = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }

                if (isUrlOverridden) {
                    this.handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            } else {
                // Ordinary pages load in the WebView and become the URL replayed after
                // about:blank.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Form used from API 24; both overloads route through handleUrl so old and new devices
         * follow the same rules.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the load so a menu created later still shows progress, then swaps the refresh
            // icon for the progress view.
            Html101822.this.pageLoading = true;
            Html101822.this.showRefreshProgress();
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            Html101822.this.pageLoading = false;
            if (Html101822.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html101822.this.refreshMenuItem, null);
            }

            // Pushes cookies to storage after every finished page, alongside the sync started in
            // onResume.
            CookieSyncManager.getInstance().sync();
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {
        private HtmlChromeClient() {
        }

        /**
         * Each overrun grants twice the estimated size, so an estimate of 3 MB yields a 6 MB
         * quota; the current and total quotas are not consulted.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * Grants at once when geolocation is enabled and both location permissions are already
         * held, and denies at once when geolocation is disabled. Otherwise the callback and origin
         * are parked and the user is asked, with the answer coming from the dialog listeners or
         * from onRequestPermissionsResult under request code 1.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html101822.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html101822.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html101822.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    Html101822.this.pendingGeoCallback = callback;
                    Html101822.this.pendingGeoOrigin = origin;
                    // The rationale dialog appears if either permission calls for one. The
                    // positive button requests the permissions, while the negative button or
                    // cancel denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html101822.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html101822.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Html101822.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html101822.this.pendingGeoCallback.invoke(Html101822.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer arrives later in onRequestPermissionsResult,
                                        // which invokes the parked callback and clears it.
                                        ActivityCompat.requestPermissions(Html101822.this, Html101822.locationPermissions, 1);
                                }

                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Html101822.this.pendingGeoCallback.invoke(Html101822.this.pendingGeoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Html101822.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale is needed, so the system prompt is shown directly; its
                        // result reaches onRequestPermissionsResult under code 1.
                        ActivityCompat.requestPermissions(Html101822.this, Html101822.locationPermissions, 1);
                    }

                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
