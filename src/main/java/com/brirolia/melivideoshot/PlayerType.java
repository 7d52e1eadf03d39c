package com.brirolia.melivideoshot;

/**
 * The way the audio player plays its tracks.
 */
public enum PlayerType
{
    /**
     * Tracks are played from their source as they arrive.
     */
    STREAM
}
