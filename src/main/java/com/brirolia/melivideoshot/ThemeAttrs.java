/*
 * Static helpers that turn theme attributes into resource ids and ARGB ints. getStyle turns a
 * style resource into a standalone Theme, and getPrimaryColor and getSecondaryColor read text
 * colours from it. All colour reads go through resolveColor, which accepts an inline colour or a
 * reference to a colour resource and otherwise returns the caller's default.
 */
package com.brirolia.melivideoshot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme, such as the style named by R.attr.toolbar_theme.
 */
final class ThemeAttrs
{
    private ThemeAttrs()
    {
    }

    /**
     * Gets the resource id that a theme attribute points to.
     *
     * @return The resource id, or 0 when the attribute is not set
     */
    static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so the id belongs to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * Gets a style as a theme, so that its attributes can be read.
     */
    static Resources.Theme getStyle(Context context, int styleResId)
    {
        // newTheme starts empty, so only the style's attributes and those it inherits are set. The
        // context's own theme is left unchanged.
        Resources.Theme style = context.getResources().newTheme();
        style.applyStyle(styleResId, true);
        return style;
    }

    /**
     * Gets the primary text colour of a style, or white when it has none.
     */
    static int getPrimaryColor(Resources.Theme style)
    {
        return resolveColor(style, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * Gets the secondary text colour of a style, or the primary colour at half strength when it
     * has none.
     */
    static int getSecondaryColor(Resources.Theme style, int primaryColor)
    {
        return resolveColor(style, android.R.attr.textColorSecondary,
                (primaryColor & 0x00FFFFFF) | 0x80000000);
    }

    /**
     * Gets the colour a theme attribute of the context names, or 0 when it is not set.
     */
    static int getColor(Context context, int attr)
    {
        return resolveColor(context.getTheme(), attr, 0);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int defaultColor)
    {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true))
            return defaultColor;
        // An inline colour: data already holds the ARGB value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // A reference to a colour or selector resource yields that list's default colour, read
        // against the same theme.
        if (value.resourceId != 0)
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        return defaultColor;
    }
}
