/*
 * Every value is a fixed constant. The managers store a constant's name, so renaming a constant
 * changes the text they store and broadcast.
 */
package com.brirolia.melivideoshot;

/**
 * The states a playlist manager passes through while it loads, expands and saves a playlist. The
 * managers store the name of the last one in their preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
