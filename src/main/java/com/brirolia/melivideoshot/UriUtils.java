/*
 * Stateless checks on an android.net.Uri. Each method reads only the scheme or the string form of
 * the uri it is given.
 */
package com.brirolia.melivideoshot;

import android.net.Uri;

/**
 * Reads the links the web page follows: which ones open this app's own screens, which only the
 * WebView can load, and how a link reads in a message.
 */
public final class UriUtils {
    /** Scheme of the links that open this app's own screens, as in andromo://Audio226415. */
    static final String INTERNAL_SCHEME = "andromo";

    private UriUtils() {
    }

    public static boolean isInternal(Uri uri) {
        // The comparison is exact. A uri without a scheme gives false, since equals on the
        // constant accepts null.
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /**
     * The link as a person reads it, its escapes decoded, for the messages that name it.
     */
    public static String getDisplayString(Uri uri) {
        // For example, a%20b becomes a b; the decoded text is for display and may not parse back
        // to the same uri.
        return Uri.decode(uri.toString());
    }

    /**
     * The number a tel link dials, decoded, as in "+1 555 0100" for tel:+1%20555%200100.
     */
    public static String getPhoneNumber(Uri uri) {
        // getSchemeSpecificPart returns the part after tel: with its escapes decoded.
        return uri.getSchemeSpecificPart();
    }

    /**
     * True for the links that only the WebView itself can load (its files, inline data, scripts
     * and blank pages) and that no other app is given.
     */
    public static boolean isUnsupported(Uri uri) {
        String scheme = uri.getScheme();
        // A link with no scheme, such as a relative path, counts as unsupported.
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme) || "blob".equals(scheme);
    }

    /** The text in double quotes. */
    public static String quote(String text) {
        return "\"" + text + "\"";
    }
}
