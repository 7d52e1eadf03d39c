/*
 * Looks up colorAccent in the context's theme through a one-entry TypedArray and returns it as an
 * int colour.
 */
package com.brirolia.melivideoshot;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the accent colour of a screen's theme.
 */
public final class AccentColors {
    private AccentColors() {
    }

    /** The theme's colorAccent, or 0 when the theme sets none. */
    public static int getAccentColor(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return attrs.getColor(0, 0);
        } finally {
            // Recycled in finally, so the array is given back even when getColor throws.
            attrs.recycle();
        }
    }
}
