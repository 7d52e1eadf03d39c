/*
 * Downloads files in a background worker, taking the source URI, target path, accept header,
 * rejected MIME types and overwrite flag from intent extras, and reports each stage as a local
 * broadcast that carries the request's extras. onStartCommand runs on the main thread and handles
 * cancel requests at once by setting the shared volatile flags on the service and on the current
 * ProgressListener, while onHandleIntent runs queued requests one at a time. downloadFile resolves
 * the target file, holds a Wi-Fi lock for the transfer and hands the work to DownloadHelper.
 * currentUri and timestamp identify the running request so a cancel can be matched against it.
 */
package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/** A worker class that simply downloads a specified file from a URI.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    /**
     * Timestamp of the running request, or 0 if it sent none; a cancel carrying an older timestamp
     * is ignored.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download, so cancellation only reaches the listener of the current
     * transfer.
     */
    ProgressListener progressListener;

    /** {@link DownloadHelper.ProgressCallback} that is used by the {@link FileDownloader}.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set from the main thread while the download loop reads it in onProgress.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: 100 MB total gives 5 MB, since 5% beats 2 MB; 10 MB total gives 0.5 MB, so 2 MB
         * wins; an unknown total of 0 also gives 2 MB.
         */
        @Override
        public final int getUpdateThreshold() {
            // Report progress every 5% or 2MB, whichever is larger
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, progress broadcasts stop, but the flag is still returned to the
            // caller.
            if (!cancelled) {
                broadcastDownloadProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set cancellation flag so that any work in progress is notified that
        // it should be aborted
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    // Download file, if it doesn't exist yet, or overwrite is true.
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Check parameters (and resulting file)
        if ((fromUri == null) || (toPath == null)) return null;
        // A path naming a directory gets a file name guessed from the URI; other paths are used as
        // the file itself.
        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri,null,null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned without any start broadcast, and the caller then reports it
        // as finished.
        if (!overwrite && file.exists()) return file;

        // Acquire Wi-Fi lock
        WifiManager wifiManager = (WifiManager)getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
                wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Buildkit-FileDownloader");
        try {
            // Reference-counting is disabled for our Wi-Fi lock.
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block undoes any
                // number of acquires.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failing acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            // Download file
            String absPath = file.getAbsolutePath();
            broadcastDownloadStart(fromUri, absPath, originalIntent);
            // The listener gets its own copy of the request intent to read extras from in progress
            // broadcasts.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException ex) {
            // Only IOException becomes an ERROR broadcast; the IllegalArgumentException thrown
            // above for an unguessable name reaches onHandleIntent uncaught.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            // Release Wi-Fi lock
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }

        // If we got this far, we were not able to download the file
        return null;
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and blocks until the download ends.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.brirolia.melivideoshot.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Read parameters
        currentUri = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
        // 0 means no timestamp, which makes any cancel for this URI match.
        timestamp = intent.getLongExtra("com.brirolia.melivideoshot.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.brirolia.melivideoshot.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.brirolia.melivideoshot.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.brirolia.melivideoshot.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.brirolia.melivideoshot.extra.OVERWRITE", true);
        if ((currentUri != null) && (toPath != null)) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag wins over a returned file, so a download that ended after a cancel
            // is reported as cancelled.
            if (cancelled) {
                // Broadcast cancelled status
                broadcastCancelled(currentUri, intent);
                return;
            }
            // A null file here means the error was already broadcast inside downloadFile.
            if (downloadedFile != null) {
                // Broadcast result
                broadcastDownloadFinished(currentUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * download is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Check for cancellation request
            String action = intent.getAction();
            if ((action != null) && (action.equals("com.brirolia.melivideoshot.FileDownloader.action.CANCEL"))) {
                String uri = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
                long ts = intent.getLongExtra("com.brirolia.melivideoshot.extra.TIMESTAMP", 0);
                // Example: with a running request stamped 1000, a cancel stamped 900 is ignored,
                // while 1000, 1200 or 0 is accepted.
                boolean timestampOk = (ts == 0) || (timestamp == 0) || (ts >= timestamp);
                // A cancel without a URI stops whatever is running; one with a URI must match the
                // current download exactly.
                if ((uri == null) || ((uri.length() > 0) && (uri.equals(currentUri)) && timestampOk)) {
                    // Set cancellation flag so that any work in progress is notified that
                    // it should be aborted
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Notify cancellation
                    broadcastCancelled(currentUri, intent);
                    // Stop task
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued, which is why onHandleIntent returns early on this
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    // Helper functions to broadcast messages
    private void broadcastDownloadStart(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from original intent
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from original intent
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirolia.melivideoshot.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.brirolia.melivideoshot.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadFinished(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from original intent
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from original intent; a request without extras has none to copy
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copy extras from original intent; a request without extras has none to copy
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", fromUri);
        intent.putExtra("com.brirolia.melivideoshot.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
}
