/*
 * Robolectric tests of the Html101822 web screen. They cover the asset page it loads, how its
 * WebViewClient routes links by scheme, and geolocation prompts answered through runtime
 * permission requests. They also cover named and saved pages across recreation, refresh progress
 * in the toolbar, back navigation, downloads and the up button. Most tests take the client or
 * listener the screen set on its WebView from the WebView's shadow, call it directly, then read
 * started intents, toasts and the last loaded URL. The answers list records each geolocation
 * callback, so tests can see what was granted, when, and how often.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
    /**
     * Both location permissions are requested together, fine then coarse, as the request
     * assertions expect.
     */
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String INDEX = "file:///android_asset/Html101822/index.html";
    private static final String HISTORY = "file:///android_asset/Html101822/history.html";

    private final List<String> answers = new ArrayList<>();
    /**
     * Records each answer as origin, allow and retain in one string, so an answer never given and
     * one given twice both show in the list.
     */
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

    private static WebView webView(Html101822 web)
    {
        return web.findViewById(R.id.webView1);
    }

    private static MenuItem refreshItem(Html101822 web)
    {
        return ((Toolbar) web.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static void back(Html101822 web)
    {
        // Sends a full press of the back key, down then up, as a device does.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shipsThePageItLoads() throws Exception
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();

        String url = shadowOf(webView(web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Html101822/index.html", url);
        String page;
        // Strips the asset root from the URL to open the same file through AssetManager.
        try (InputStream in = web.getAssets().open(url.substring("file:///android_asset/".length())))
        {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page's internal link names a screen of this app, and its history page is shipped
        assertTrue(page.contains("href=\"andromo://Audio226415\""));
        assertTrue(page.contains("href=\"history.html\""));
        // Opening throws if history.html is not shipped, which fails the test.
        web.getAssets().open("Html101822/history.html").close();
    }

    @Test
    public void linksRouteByScheme()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebView view = webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(web);

        // True means the screen handled the link itself and did not load it in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1555%200100%23"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The percent escapes are decoded in the scheme-specific part: %20 becomes a space and %23
        // becomes #.
        assertEquals("+1555 0100#", dial.getData().getSchemeSpecificPart());
        // about:blank sends the last link again
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals(dial.getData(), shadow.getNextStartedActivity().getData());

        assertTrue(client.shouldOverrideUrlLoading(view, "sms:+15550100"));
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+15550100", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "geo:0,0?q=Main+Street"));
        Intent geo = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:0,0?q=Main+Street", geo.getDataString());

        // An internal link opens this app's screen, with the asset page it names
        assertTrue(client.shouldOverrideUrlLoading(view, "andromo://Html101822/history.html"));
        Intent internal = shadow.getNextStartedActivity();
        assertEquals(Html101822.class.getName(), internal.getComponent().getClassName());
        // Opens the started intent as a new screen to check that the page it names is the one
        // loaded.
        Html101822 history = AppStart.open(Html101822.class, internal).get();
        assertEquals("file:///android_asset/Html101822/history.html", shadowOf(webView(history)).getLastLoadedUrl());
        // A screen name with no matching activity starts nothing and shows a toast instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "andromo://Missing"));
        assertEquals(null, shadow.getNextStartedActivity());
        assertEquals("Failed to open andromo://Missing", ShadowToast.getTextOfLatestToast());

        // Web links stay in the WebView; about:blank then loads the last one again
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/a"));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        // about:blank makes the view load the last web link again and starts no activity.
        assertEquals("https://example.com/a", shadowOf(view).getLastLoadedUrl());
        assertEquals(null, shadow.getNextStartedActivity());

        // With no app to answer, each scheme tells so
        shadowOf(web.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails, so each link
        // below must end in its own toast.
        String[][] unanswered = {
                {"mailto:hello@example.com", "No email clients are configured"},
                {"market://details?id=x", "No app found to open the market link"},
                {"vnd.youtube:abc", "No app found to open the link"},
                {"tel:123", "No dialer is available"},
        };
        for (String[] link : unanswered)
        {
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            // The link is the assertion message, so a failure names the scheme whose toast was
            // wrong.
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void locationGrantedAfterTheRequest()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebChromeClient chrome = shadowOf(webView(web)).getWebChromeClient();

        // Without the permissions the prompt is not answered at once; a request with code 1 is
        // made first.
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", callback);
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);

        // 0 is PERMISSION_GRANTED for both, so the page is allowed, and retain is false.
        web.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        assertEquals(List.of("https://a.example true false"), answers);
        // The answer is given once
        web.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        assertEquals(1, answers.size());

        // Once both are granted, a page is answered without a request
        shadowOf(web.getApplication()).grantPermissions(FINE, COARSE);
        // With both already granted no request is made and the answer comes at once.
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", callback);
        assertEquals(List.of("https://a.example true false", "https://b.example true false"), answers);
    }

    @Test
    public void locationRefused()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebChromeClient chrome = shadowOf(webView(web)).getWebChromeClient();

        // One refused permission refuses the page
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", callback);
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for the coarse permission, enough to refuse the page.
        web.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, -1});
        assertEquals(List.of("https://a.example false false"), answers);

        // When a rationale is due, the dialog comes first, and Cancel refuses without a request
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", callback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicks Cancel; settling runs the click before the answers are checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        assertEquals(List.of("https://a.example false false", "https://b.example false false"), answers);
        // The last request is still the first one, so Cancel made no new request.
        assertSame(request, shadowOf(web).getLastRequestedPermission());
    }

    @Test
    public void restoresStateUnlessAPageIsNamed()
    {
        ActivityController<Html101822> screen = AppStart.open(Html101822.class, null);
        // Two history entries, so after recreation the restored view can go back.
        shadowOf(webView(screen.get())).pushEntryToHistory(INDEX);
        shadowOf(webView(screen.get())).pushEntryToHistory(HISTORY);
        // recreate saves and restores the WebView's state, and the restored last URL is HISTORY.
        WebView view = webView(screen.recreate().get());
        assertEquals(HISTORY, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.canGoBack());

        // The NAVIGATION_PAGE extra's page is loaded, and comes before the saved state
        screen = AppStart.open(Html101822.class, new Intent().putExtra("com.brirolia.melivideoshot.NAVIGATION_PAGE", "/history.html"));
        // Only INDEX is in the saved history, so seeing HISTORY after recreation shows that the
        // extra's page, taken relative to the screen's asset folder, won over the saved state.
        shadowOf(webView(screen.get())).pushEntryToHistory(INDEX);
        assertEquals(HISTORY, shadowOf(webView(screen.recreate().get())).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsProgressUntilThePageFinishes()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebView view = webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        MenuItem refresh = refreshItem(web);
        // Selecting refresh is handled and reloads the view exactly once.
        assertTrue(web.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        client.onPageStarted(view, INDEX, null);
        // While a page loads, the refresh item's action view is an indeterminate ProgressBar;
        // onPageFinished removes it.
        assertTrue(((ProgressBar) MenuItemCompat.getActionView(refresh)).isIndeterminate());
        client.onPageFinished(view, INDEX);
        assertNull(MenuItemCompat.getActionView(refresh));

        // A menu made while a page loads shows the progress at once
        client.onPageStarted(view, INDEX, null);
        // Rebuilding the menu makes a new refresh item, which must pick up the loading state when
        // it is created.
        web.invalidateOptionsMenu();
        AppStart.settle();
        assertNotSame(refresh, refreshItem(web));
        assertTrue(MenuItemCompat.getActionView(refreshItem(web)) instanceof ProgressBar);
    }

    @Test
    public void backStepsThroughHistoryThenLeaves()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebView view = webView(web);
        shadowOf(view).pushEntryToHistory(INDEX);
        shadowOf(view).pushEntryToHistory(HISTORY);

        // The first back steps to INDEX in the history; the second, with no history left, finishes
        // the screen.
        back(web);
        assertEquals(INDEX, view.getOriginalUrl());
        assertFalse(web.isFinishing());
        back(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void downloadGoesToAnotherAppOrTheBrowser()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        DownloadListener downloads = shadowOf(webView(web)).getDownloadListener();
        String url = "https://example.com/a.mp3";

        // With activity checks off, the VIEW intent with the MIME type is started directly.
        downloads.onDownloadStart(url, null, null, "audio/mpeg", 9);
        Intent app = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(url, app.getDataString());
        assertEquals("audio/mpeg", app.getType());

        // When no app takes the type, a browser views the url
        shadowOf(web.getApplication()).checkActivities(true);
        // Registers a browser that views https links with no type, so only an intent without the
        // MIME type resolves.
        ComponentName browser = new ComponentName("b", "b.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed for an implicit intent passed to startActivity to match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(browser, filter);
        downloads.onDownloadStart(url, null, null, "audio/mpeg", 9);
        Intent browse = shadowOf(web).getNextStartedActivity();
        assertEquals(url, browse.getDataString());
        // The fallback drops the type, so the browser's https filter matches.
        assertNull(browse.getType());
    }

    @Test
    public void upGoesToTheAudioScreen()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        // android.R.id.home is the menu item of the toolbar's up button.
        shadowOf(web).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(web).getNextStartedActivity();
        assertEquals(Audio226415.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to an existing Audio226415 and does not stack a new one; the web
        // screen also finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(web.isFinishing());
    }
}
