/*
 * Checks the external storage state to decide whether cached files can be read and whether the
 * cache may be written to.
 */
package com.brirolia.melivideoshot;

import android.os.Environment;

/**
 * Whether the cache's storage can be used: cached files are kept on external storage.
 */
public final class CacheConditions {

    private CacheConditions() {
    }

    /**
     * @return true when cached files can be read
     */
    public static boolean isStorageReady() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still allows reading what is already cached.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return true when files can be downloaded into the cache or deleted from it
     */
    public static boolean isDownloadAllowed() {
        // Downloading and deleting need a writable mount, so a read-only one gives false here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
