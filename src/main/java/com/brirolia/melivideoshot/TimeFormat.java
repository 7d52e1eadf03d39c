/*
 * Pure integer formatting with no state.
 */
package com.brirolia.melivideoshot;

import java.util.Locale;

/**
 * Formats track times for display.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Formats a time as "m:ss", or "h:mm:ss" when it reaches an hour.
     *
     * @param ms The time in milliseconds
     * @return The formatted time
     */
    public static String format(int ms)
    {
        // Integer division truncates, so 59999 ms gives 0:59 and 3725000 ms gives 1:02:05.
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
