/*
 * One HashMap from key to CacheItem holds the state, and every read and change takes the map's own
 * lock. The setters for status, download flag and progress call statusListener after leaving the
 * lock, and only when the value really changed. mergeFrom copies another map's entries in, then
 * deletes cache files that lost out and reports each to deleteListener. toJson and fromJson give
 * the cache-file form used by AudioCacheSaver and AudioCacheLoader, while makeFilePath and
 * getDirectory place downloads on external storage.
 */
package com.brirolia.melivideoshot;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the source URI of each track. Read and written from the
 * main thread and from the loader, saver and updater threads, hence synchronized. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting a file the map dropped.
     */
    public interface DeleteListener {
        void onDelete(String filename, String path, boolean success);
    }

    /**
     * A map standing for "no map"; AudioCacheService replaces it with a fresh one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Downloaded files go to the app's directory on external storage.
     */
    private static final String DIRECTORY = "Android/data/com.brirolia.melivideoshot/files/audio_cache";

    /**
     * Volatile so that a listener set on one thread is seen by the others without the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for key, created READY when missing.
     */
    private CacheItem entry(String key) {
        // Callers hold the lock; a missing key gets a fresh entry, so the setters never meet null.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheStatus status) {
        // Read once into a local, so a listener cleared by another thread between the test and the
        // call cannot lead to a call on null.
        AudioCacheApi.StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * @return a copy of the entry for key, or CacheItem.empty() when there is none
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Missing keys are not added here, unlike in the setters.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * @return the stored path of the entry's file, or "" when there is none
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // A key never set reads as READY without creating an entry.
        return item != null ? item.state : CacheItem.CacheStatus.READY;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            // Setting the same status again neither changes anything nor tells the listener.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // Called outside the lock, so a slow listener does not hold up other threads using the
        // map.
        notifyChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.cached == downloaded) {
                return;
            }
            item.cached = downloaded;
            status = item.state;
        }
        // The listener gets the entry's current status, which this call leaves unchanged.
        notifyChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
            status = item.state;
        }
        notifyChanged(key, status);
    }

    public synchronized void setFilePath(String key, String path) {
        // Changes no status, so no listener is told.
        entry(key).filePath = path;
    }

    /**
     * @return the directory downloaded files are put in
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the file of key: the name the URI suggests, prefixed with the
     * URI's hash so that equal names from different places do not meet.
     * Example: "http://host/a/song.mp3" gives ".../audio_cache/1b2c3d4e_song.mp3".
     */
    public String makeFilePath(String key) {
        // guessFileName is given no Content-Disposition or MIME type, so the name comes from the
        // URI alone.
        String name = URLUtil.guessFileName(key, null, null);
        // %08x writes the hash as eight hex digits, a negative hash in its two's-complement form:
        // a hash of -1 gives "ffffffff_" before the name.
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    /**
     * Takes in the entries of other, which is the newer map. On a key both hold, other's entry
     * wins unless only this map's entry is cached. When this map's losing entry is cached at
     * another path than the winner, that file is deleted and deleteListener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copied under other's lock alone, before this map's lock is taken, so the two locks are
        // never held together and two maps merging each other cannot deadlock.
        Map<String, CacheItem> incoming = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                incoming.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        Map<String, String> dropped = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                if (mine == null) {
                    items.put(e.getKey(), theirs);
                } else if (theirs.cached || !mine.cached) {
                    items.put(e.getKey(), theirs);
                    if (mine.cached && !mine.filePath.equals(theirs.filePath)) {
                        dropped.put(e.getKey(), mine.filePath);
                    }
                }
            }
        }
        // Deletions start after the lock is released, and only for paths that still exist, so no
        // callback comes for a file already gone.
        for (final Map.Entry<String, String> e : dropped.entrySet()) {
            final String key = e.getKey();
            final String path = e.getValue();
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // Read when the result arrives, so whichever listener is set at that
                        // moment is told.
                        DeleteListener l = deleteListener;
                        if (l != null) {
                            l.onDelete(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * The JSON form kept in a cache file: one object per key with filePath, cached, state and
     * progress.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("filePath", item.filePath);
            entry.put("cached", item.cached);
            // The enum name is stored so that fromJson can turn it back with valueOf.
            entry.put("state", item.state.name());
            entry.put("progress", item.progress);
            json.put(e.getKey(), entry);
        }
        return json;
    }

    /**
     * Reads the form toJson writes.
     *
     * @throws JSONException when an entry is malformed
     * @throws IllegalArgumentException when an entry names an unknown state
     */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // Built without a delete listener; items is filled directly because the new map is not yet
        // shared.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getJSONObject, getString, getBoolean and getInt throw JSONException for a missing or
            // mistyped field, which ends the whole read.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filePath = entry.getString("filePath");
            item.cached = entry.getBoolean("cached");
            item.state = CacheItem.CacheStatus.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
