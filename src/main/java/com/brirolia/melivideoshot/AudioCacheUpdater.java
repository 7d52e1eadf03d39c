/*
 * Like the other cache services, it handles requests one at a time on its worker thread. It finds
 * the map, changes one entry and rewrites the file through AudioCacheSaver.write, reading the file
 * with AudioCacheLoader.read when no map is registered. onCreate goes foreground through
 * AudioCacheSaver.goForeground with its own notification id. The cancelled flag set by onDestroy
 * is tested after the map is found.
 */
package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME (its map in AudioCacheService's table if
 * registered, else the file) and writes the file. Answers with SAVED, CANCELLED or ERROR, each
 * carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (!"com.brirolia.melivideoshot.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brirolia.melivideoshot.extra.KEY");
        String path = intent.getStringExtra("com.brirolia.melivideoshot.extra.PATH");
        String result;
        try {
            // A registered map is changed in place, so its listeners are told and the map in
            // memory stays in step with the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException ex) {
                    // A missing file starts an empty map, so the download is still recorded and
                    // the file created.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // The path is set first, so a listener told by the next two calls already finds
                // it.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            ex.printStackTrace();
            result = "com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied back, so the receiver can match KEY, PATH and
        // AUDIO_CACHE_FILENAME to its request.
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
