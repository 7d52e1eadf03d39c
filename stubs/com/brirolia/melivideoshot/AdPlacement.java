/*
 * Stand-in for the ad service's placements (see AdManager): only the slot the screens name.
 */
package com.brirolia.melivideoshot;

public final class AdPlacement
{
    private AdPlacement()
    {
    }

    public enum Slot
    {
        CONTENT
    }
}
