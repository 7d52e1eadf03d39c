/*
 * Holds the per-track state of the audio cache: the cached file's path, whether it is fully
 * downloaded, one status shared by download and playback, and the playback position. All fields
 * are public and mutable; the copy constructor gives another instance with the same values.
 */
package com.brirolia.melivideoshot;

/**
 * One entry of the audio cache: where the file of a track is kept, whether it is there, what is
 * being done with it and how far it has been played.
 */
public class CacheItem {

    /**
     * The states of a cache entry, for its download and for its playback.
     */
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * The absolute path of the cached file; empty until a download is planned.
     */
    public String filePath = "";
    /**
     * True once the file has been downloaded completely.
     */
    public boolean cached;
    /**
     * Starts as READY for an entry nothing has been done with.
     */
    public CacheStatus state = CacheStatus.READY;
    /**
     * The playback position in milliseconds.
     */
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field, so changing the copy's status or progress leaves the original as it was.
     */
    CacheItem(CacheItem other) {
        filePath = other.filePath;
        cached = other.cached;
        state = other.state;
        progress = other.progress;
    }

    /**
     * An entry for a track the cache knows nothing of.
     */
    public static CacheItem empty() {
        // Gives a new entry each time, with an empty path, not cached, READY and position 0.
        return new CacheItem();
    }
}
