/*
 * A single-method callback through which a reader hands back TrackInfo.
 */
package com.brirolia.melivideoshot;

/**
 * Receives a track's info once it has been read; the info may be {@code null}.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
