/*
 * An IntentService that handles one request at a time on its worker thread. read loads the whole
 * file as text in 4096-char chunks and parses it with AudioCacheMap.fromJson; the result is stored
 * in AudioCacheService's table, and a local broadcast reports the outcome. read is static so that
 * AudioCacheUpdater can use it too. The cancelled flag set by onDestroy is checked only after
 * reading.
 */
package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file from the app's private files into an {@link AudioCacheMap}, registers it in
 * AudioCacheService's table under the file's name and answers with LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, each carrying FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Broadcasts stay inside the app's process; this is set in onCreate before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file filename written by AudioCacheSaver.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        // Decodes as UTF-8, matching the bytes AudioCacheSaver.write produces.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return AudioCacheMap.fromJson(new JSONObject(text.toString()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // The file has been read, but a destroyed service drops the map instead of registering
            // it.
            if (cancelled) {
                result = "com.brirolia.melivideoshot.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // Registered before the broadcast, which tells the cache service to pick it up.
                AudioCacheService.putCacheMap(filename, map);
                result = "com.brirolia.melivideoshot.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "com.brirolia.melivideoshot.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            ex.printStackTrace();
            result = "com.brirolia.melivideoshot.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brirolia.melivideoshot.extra.FILENAME", filename);
        // The flag is echoed, false when the request lacked it, so the receiver gets back the
        // choice made in the request.
        broadcast.putExtra("com.brirolia.melivideoshot.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brirolia.melivideoshot.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
