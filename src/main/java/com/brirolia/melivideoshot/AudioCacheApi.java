package com.brirolia.melivideoshot;

/**
 * The face of the audio cache that screens hold on to.
 */
public interface AudioCacheApi {

    /**
     * Told whenever a cache entry changes.
     */
    interface StatusListener {
        /**
         * @param filename the key (source URI) of the entry that changed
         * @param status   the entry's status after the change
         */
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
