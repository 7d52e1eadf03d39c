/*
 * Another IntentService with one worker thread. onCreate makes it a foreground service before any
 * work, and onHandleIntent takes the map AudioCacheService has registered under the requested
 * name. The static write then serializes that map with toJson. write and goForeground are shared
 * with AudioCacheUpdater, and the cancelled flag set by onDestroy is checked before writing.
 */
package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files and answers with SAVED, CANCELLED or ERROR, each carrying FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes map as JSON to the private file filename, replacing it.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON text is built before the file is opened, so a failure in toJson leaves the old
        // file as it was.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        // MODE_PRIVATE truncates the file, replacing its previous contents.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * The notification a service started with startForegroundService shows while it works, on the
     * channel AudioCacheService creates.
     */
    static void goForeground(android.app.Service service, int id) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts; the id keeps the saver's and the updater's notifications apart.
        service.startForeground(id, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        goForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a name with no registered map is reported as an error without
        // touching the file.
        String result = "com.brirolia.melivideoshot.AudioCacheSaver.broadcast.ERROR";
        // Checked before writing, so once the service is destroyed the file is left alone.
        if (cancelled) {
            result = "com.brirolia.melivideoshot.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "com.brirolia.melivideoshot.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, unlike the loader, which also echoes MERGE_AND_DELETE.
        broadcast.putExtra("com.brirolia.melivideoshot.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
