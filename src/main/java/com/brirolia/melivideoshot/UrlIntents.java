/*
 * Stateless: each method depends only on its arguments. build wraps a number or passes a link
 * through, and toFallbackUri picks what an intent: link should open instead.
 */
package com.brirolia.melivideoshot;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the Uris that the web page's links hand to other apps. Each build call carries an opaque
 * code from its caller: the code is a plain key and is not interpreted here.
 */
public final class UrlIntents {
    private UrlIntents() {
    }

    /**
     * The tel Uri that dials the number, its characters escaped so that a '#' or ';' stays part of
     * the number.
     */
    public static Uri build(String phoneNumber, int key) {
        // With no fragment given, the number is escaped, so 123#4 becomes tel:123%234 and the # is
        // not read as a fragment.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The link's Uri, handed on as it is. */
    public static Uri build(Uri uri, int key) {
        return uri;
    }

    /**
     * The address to open outside the WebView: an intent: link gives its browser_fallback_url, or
     * else its data; any other link is its own fallback. A malformed intent: link throws.
     */
    public static Uri toFallbackUri(Uri uri) throws URISyntaxException {
        // Only the exact scheme intent is parsed; every other uri comes back unchanged.
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }

        // URI_INTENT_SCHEME parses the intent: form, including the extras it carries after S.
        // prefixes.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
        // Without a browser_fallback_url extra, the result is the intent's data, which is null
        // when the link carried none.
        return fallbackUrl != null ? Uri.parse(fallbackUrl) : intent.getData();
    }
}
