/*
 * A plain mutable holder with three string tags.
 */
package com.brirolia.melivideoshot;

/**
 * The tags of a track shown in the track info dialog.
 */
class TrackInfo
{
    String artist;
    String album;
    String year;
}
