/*
 * Static helpers: the default colour is the theme's colorPrimary read through ThemeAttrs, and the
 * name is the application label the package manager loads.
 */
package com.brirolia.melivideoshot;

import android.content.Context;

/**
 * Facts about the app: its name and its default colour.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * Gets the app's default colour, the theme's primary colour.
     */
    static int getDefaultColor(Context context)
    {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    /**
     * Gets the app's name as the launcher shows it.
     *
     * @param context      The context
     * @param defaultColor The caller's default colour; the name does not depend on it
     */
    static String getAppName(Context context, int defaultColor)
    {
        // loadLabel yields a CharSequence, turned into a String here.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
