/*
 * Deletes the given paths on AsyncTask's background thread and hands one combined result to a
 * callback on the main thread. The result is true only when every delete succeeded.
 */
package com.brirolia.melivideoshot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether every file was deleted.
     */
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failure, so every path is tried; with no paths
            // the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the deletes still happen.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
