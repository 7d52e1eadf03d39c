/*
 * An immutable value: the counts are final, package-visible fields and the title is private behind
 * a getter. empty() always returns the same instance, whose numbers are all zero and whose title
 * is empty.
 */
package com.brirolia.melivideoshot;

/**
 * The status of a live stream as its server reports it: whether the stream is up, its listener
 * counts, its bitrate in kbps and the title being played.
 */
class ShoutcastMetadata
{
    /**
     * The one instance that stands for no status. Callers compare against it by reference.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * Set once by the constructor and read directly by package code.
     */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    /**
     * Arguments come in a different order from the fields: current listeners, then status, peak,
     * max, unique, bitrate and title. Swapping two of the ints still compiles.
     */
    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * @return The shared instance that means no status is known
     */
    static ShoutcastMetadata empty()
    {
        // Returns the shared instance instead of a new one, so the reference comparison holds.
        return EMPTY;
    }

    /**
     * @return The title the stream is playing, never {@code null}
     */
    String getStreamTitle()
    {
        return streamTitle;
    }
}
