package com.brirolia.melivideoshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";

    private final List<String> answers = new ArrayList<>();
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

    private static WebView webView(Html101822 web)
    {
        return (WebView) web.findViewById(R.id.webView1);
    }

    @Test
    public void shipsThePageItLoads() throws Exception
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();

        String url = shadowOf(webView(web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Html101822/index.html", url);
        String page;
        try (InputStream in = web.getAssets().open(url.substring("file:///android_asset/".length())))
        {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page's internal link names a screen of this app, and its history page is shipped
        assertTrue(page.contains("href=\"andromo://Audio226415\""));
        assertTrue(page.contains("href=\"history.html\""));
        web.getAssets().open("Html101822/history.html").close();
    }

    @Test
    public void linksRouteByScheme()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebView view = webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(web);

        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1555%200100%23"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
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
        Html101822 history = AppStart.open(Html101822.class, internal).get();
        assertEquals("file:///android_asset/Html101822/history.html", shadowOf(webView(history)).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "andromo://Missing"));
        assertEquals(null, shadow.getNextStartedActivity());
        assertEquals("Failed to open andromo://Missing", ShadowToast.getTextOfLatestToast());

        // Web links stay in the WebView; about:blank then loads the last one again
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/a"));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("https://example.com/a", shadowOf(view).getLastLoadedUrl());
        assertEquals(null, shadow.getNextStartedActivity());

        // With no app to answer, each scheme tells so
        shadowOf(web.getApplication()).checkActivities(true);
        String[][] unanswered = {
                {"mailto:hello@example.com", "No email clients are configured"},
                {"market://details?id=x", "No app found to open the market link"},
                {"vnd.youtube:abc", "No app found to open the link"},
                {"tel:123", "No dialer is available"},
        };
        for (String[] link : unanswered)
        {
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void locationGrantedAfterTheRequest()
    {
        Html101822 web = AppStart.open(Html101822.class, null).get();
        WebChromeClient chrome = shadowOf(webView(web)).getWebChromeClient();

        chrome.onGeolocationPermissionsShowPrompt("https://a.example", callback);
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);

        web.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        assertEquals(List.of("https://a.example true false"), answers);
        // The answer is given once
        web.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        assertEquals(1, answers.size());

        // Once both are granted, a page is answered without a request
        shadowOf(web.getApplication()).grantPermissions(FINE, COARSE);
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
        web.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, -1});
        assertEquals(List.of("https://a.example false false"), answers);

        // When a rationale is due, the dialog comes first, and Cancel refuses without a request
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", callback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        assertEquals(List.of("https://a.example false false", "https://b.example false false"), answers);
        assertSame(request, shadowOf(web).getLastRequestedPermission());
    }
}
