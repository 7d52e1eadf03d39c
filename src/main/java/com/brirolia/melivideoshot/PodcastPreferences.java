/*
 * A stateless preference lookup. The returned player type never depends on the context or on any
 * stored setting.
 */
package com.brirolia.melivideoshot;

import android.content.Context;

/**
 * The player preferences of the audio screens.
 */
public final class PodcastPreferences
{
    /**
     * The constructor is private, so the class is only a holder for its static method.
     */
    private PodcastPreferences()
    {
    }

    /**
     * Gets the player type the audio screens use.
     *
     * @param context The context of the caller
     * @return The player type; this app always streams its tracks
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
