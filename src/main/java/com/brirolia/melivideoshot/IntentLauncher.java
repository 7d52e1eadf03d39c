/*
 * Turns links into started activities. Plain URLs go to any app that can view them, and sms links
 * get a send intent. Internal links are resolved to one of this app's activity classes, with the
 * link's path passed along as an extra. All methods are static, and the caller supplies the
 * context or activity that starts them.
 */
package com.brirolia.melivideoshot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what the web page's links lead to: web addresses in another app or the browser, and
 * internal links in this app's own screens.
 */
public final class IntentLauncher {
    /** The asset page, under the screen's own asset folder, that Html101822 opens. */
    static final String EXTRA_NAVIGATION_PAGE = "com.brirolia.melivideoshot.NAVIGATION_PAGE";

    private IntentLauncher() {
    }

    /**
     * Views the URL in another app or the browser. Throws ActivityNotFoundException when no app
     * takes it.
     */
    public static void launchUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the screen an internal link names by its class, as in andromo://Audio226415. A path,
     * as in andromo://Html101822/history.html, is the asset page the screen shows. Returns false
     * when no screen of this app has that name.
     */
    public static boolean launchUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }

        // The host is taken as a simple class name directly under the package name, e.g. host
        // Audio226415 names the class Audio226415 in this app's package.
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
        try {
            // Only checks that the manifest declares the activity; an undeclared name throws here,
            // and the link is refused instead of reaching startActivity.
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

        Intent intent = new Intent().setComponent(component);

        String page = uri.getPath();
        if (page != null && !page.equals("")) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }

        activity.startActivity(intent);
        return true;
    }

    /**
     * The intent for a link of the given scheme: sms and smsto links go to a messaging app to
     * write to the number, other links are viewed.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
