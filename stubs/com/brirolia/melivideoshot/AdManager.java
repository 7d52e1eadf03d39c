/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and shows nothing in the
 * ad layouts the screens hand it.
 */
package com.brirolia.melivideoshot;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would load an ad of the given slot into the layout; the stand-in leaves the layout empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdPlacement.Slot slot)
    {
    }

    /**
     * Would refresh the ads shown; the stand-in shows none.
     */
    public static void refresh()
    {
    }
}
