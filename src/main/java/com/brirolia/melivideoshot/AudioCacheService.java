/*
 * Keeps an in-memory AudioCacheMap for the current cache file and hands the heavy work to other
 * services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio, and AudioCacheUpdater records downloads made for a cache file that is no longer
 * current. Their results come back as local broadcasts to four inner receivers, which are
 * registered in onCreate and unregistered in onDestroy. The receivers update the map, the pending
 * set and the active download counter, then rebroadcast AudioCache events to clients. A static
 * registry keyed by cache filename holds the maps that the current map is saved, loaded or merged
 * through. Status changes stamp lastChangeTime and confirmed saves stamp lastSaveTime; comparing
 * the two decides whether a save is due, and the service stays in the foreground while counted
 * downloads remain.
 */
package com.brirolia.melivideoshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for managing audio file cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The receiver fields are created and registered only when null in onCreate, and are set back
     * to null in onDestroy after unregistering, so each receiver is registered at most once per
     * service life.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the cache file with a load in flight, and the next field the one with a save in
     * flight; an empty string means none. loadCache and startSaving drop a request for the name
     * already held, until the matching receiver clears the field on its result.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * The cache file whose map is in cacheMap. Empty means no file has been chosen yet, which
     * setCurrentFile turns into a request to merge the map built so far into the first file's map.
     */
    private String currentFilename = "";
    /**
     * A load that waits for a save to end. The saver receiver starts it after SAVED, CANCELLED or
     * ERROR, and loadCache clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * URIs handed to FileDownloader or reported as downloading. The set is created lazily by
     * addPending, and every removal path sets it back to null once it drains, so null and empty
     * both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond stamps compared by hasChanged. Example: a change at 1000 and the last save at
     * 900 give true; a save confirmed at 1200 makes it false until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts download calls that reached FileDownloader. The receivers lower it on each pending
     * result and clamp it at zero, which is the point where foreground mode ends.
     */
    private int activeDownloads;
    /**
     * Optional client callback, told of every status change after the STATUS_CHANGE broadcast;
     * null means no callback.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Built once by getNotificationBuilder and reused, so the start notification and each progress
     * update share the same channel, title and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so none of the
     * broadcast methods can run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is passed to each
     * new map's constructor and assigned as deleteListener to each registered map that becomes
     * current.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String filename, String path, boolean success) {
            if(success) {
                AudioCacheService.this.broadcastDeleted(filename, path);
            } else {
                AudioCacheService.this.broadcastFileError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This initializer runs before onCreate and before statusCallback is assigned, since fields
     * initialize in declaration order; onCreate therefore attaches statusCallback to it
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It stays null until the first putCacheMap creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the map under the filename, or removes the entry when the map is null, since a
     * ConcurrentHashMap rejects null values. A null or empty filename is ignored. Example:
     * putCacheMap("a", null) drops "a" from the registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Called from onDestroy and whenever the download counter reaches zero; it saves under
     * currentFilename only when a status change came after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Records a cache file in the private preferences file "AudioCacheService" under "notfound_"
     * plus its name, the key mergeAndDelete reads to skip it. apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename and then starts AudioCacheSaver as a foreground service
     * with that filename. A null or empty name, a null map, or a name already being saved makes it
     * do nothing. savingFilename is set before the start, so a repeat call while the save runs is
     * dropped until the saver receiver clears it.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheMap);
                    intent.putExtra("com.brirolia.melivideoshot.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * With no registered map for the name, a new empty map is created, registered and filled by
     * starting a load; its entries arrive only with LOADED. With a registered map, its listeners
     * are reattached and the previous current map is merged in when asked. In both cases the name
     * becomes current. LOADED later calls this again with merge true; by then the name is
     * registered, so the second branch runs.
     */
    private void switchCurrent(String filename, boolean merge) {
        AudioCacheMap oldMap = getCacheMap(filename);
        if (oldMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            oldMap.deleteListener = cacheMapListener;
            oldMap.statusListener = statusCallback;
            // A merge needs a current map that is a different object, so a map is never merged
            // into itself.
            if (merge && cacheMap != null && oldMap != cacheMap) {
                oldMap.mergeFrom(cacheMap);
            }
            cacheMap = oldMap;
        }
        currentFilename = filename;
    }

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel is created in onCreate on API 26 and later. Callers change only
     * the content text and progress; setOnlyAlertOnce keeps later progress updates from alerting
     * again, and setOngoing keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each status change on the current map stamps lastChangeTime, so the next saveIfChanged sees
     * a change. It then broadcasts STATUS_CHANGE with the enum name and the file, and forwards the
     * call to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brirolia.melivideoshot.extra.STATUS", status.name());
            intent.putExtra("com.brirolia.melivideoshot.extra.FILE", filename);
            localBroadcast.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Saves the current map under the given name, whether or not it matches currentFilename;
     * setCurrentFile relies on this and calls it before cacheMap is switched.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on first use. A set ignores duplicates, so a URI added by download and again
     * by the DOWNLOADING broadcast stays a single entry.
     */
    private void addPending(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used for failed loads and
     * saves, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader as a plain service; results come back to AudioCacheLoaderReceiver. A
     * name already loading is dropped. When the name is the queued one, the queue is cleared so
     * the saver receiver does not load it a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brirolia.melivideoshot.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Like the next two setters, this does nothing when there is no map, as after onDestroy.
     */
    public final void setItemProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    public final void setItemStatus(String from, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    /**
     * Sent by FileDownloaderReceiver for current results and by AudioCacheUpdaterReceiver for
     * results saved into another cache file.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", from);
        intent.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String from, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(from, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or handed to FileDownloader.
     * Returns false for an empty URI, when there is no map, or when CacheConditions forbids downloads.
     * A pending URI returns before the counter is raised, so it is never counted twice.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }
        if (cacheMap != null && from != null && from.length() > 0) {
            // With overwrite false, an entry whose file still exists is marked READY and announced
            // as ALREADY_IN_CACHE, with no download and no change to the counter. If the entry's
            // file is gone, the code falls through to a new download.
            if (!overwrite && cacheMap.hasEntry(from)) {
                String to = cacheMap.getFilePath(from);
                File file = new File(to);
                if (file.exists()) {
                    cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", from);
                    intent.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", to);
                    localBroadcast.sendBroadcast(intent);
                    return true;
                }
            }
            // When downloads are not allowed, false is returned and the map, counter and pending
            // set are left untouched.
            if (CacheConditions.isDownloadAllowed()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every call that hands a URI to FileDownloader raises activeDownloads and goes
                // foreground. The downloader and updater receivers lower the counter, and the
                // notification is removed when it reaches zero.
                ++activeDownloads;
                // Each call reposts under the same notification id, so there is one notification
                // however many downloads are counted.
                startForeground(R.id.audio_download_notification, notification);
                // Setting QUEUED goes through statusCallback, which stamps lastChangeTime and
                // broadcasts STATUS_CHANGE before the download starts.
                cacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory if it is missing; mkdirs returns false when it
                // already exists, and that result is not checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new path is stored in the map first, and TO_PATH is read back from the map,
                // so the map and the request name the same file.
                String to = cacheMap.makeFilePath(from);
                cacheMap.setFilePath(from, to);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", from);
                intent.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", cacheMap.getFilePath(from));
                intent.putExtra("com.brirolia.melivideoshot.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brirolia.melivideoshot.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current now. FileDownloaderReceiver
                // compares this tag with currentFilename to decide whether the result belongs to
                // the current map or goes to AudioCacheUpdater.
                intent.putExtra("com.brirolia.melivideoshot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.brirolia.melivideoshot.extra.TIMESTAMP", timestamp);
                if (autoplayIntent != null) {
                    intent.putExtra("com.brirolia.melivideoshot.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // FileDownloader always receives OVERWRITE false; the overwrite argument only
                // controls the already-in-cache shortcut above.
                intent.putExtra("com.brirolia.melivideoshot.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.brirolia.melivideoshot.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked pending after the start, so a repeat call for the same URI returns true
                // at the top without counting twice.
                addPending(from);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", from);
        intent.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode; the loader receiver then
     * folds the current entries into that file's map, makes the result current, and deletes the
     * other file. A name marked not found, or the current name, starts nothing.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // A name never marked reads as false, so it is loaded.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.brirolia.melivideoshot.extra.FILENAME", filename);
                    intent.putExtra("com.brirolia.melivideoshot.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Error with a message, tagged with the item or file it concerns; cacheMapListener and
     * removeCached use it when a file cannot be deleted.
     */
    final void broadcastFileError(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.brirolia.melivideoshot.extra.FILE", from);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The same name returns at once. Otherwise the current map is first registered and saved under
     * the old name so its state is kept, then the switch happens. The merge flag is true only when
     * no file was current. Example: with currentFilename "" and a map holding X,
     * setCurrentFile("a") with "a" registered merges X into a's map. With no map, the save step is
     * skipped but the switch still runs.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            switchCurrent(filename, currentFilename == null || currentFilename.length() == 0);
        }
    }

    /**
     * Null-safe: a null set or null URI gives false.
     */
    final boolean isPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Download with no overwrite and no autoplay, returning the same result as download.
     */
    public final boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Sends a CANCEL to FileDownloader only for a QUEUED or DOWNLOADING item. The counter and
     * pending set are not touched here; the CANCELLED broadcast that follows lowers them.
     */
    public final void cancelDownload(String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(from);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.brirolia.melivideoshot.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", from);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.brirolia.melivideoshot.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.brirolia.melivideoshot.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, CacheConditions forbids downloads, or
     * there is no entry. Otherwise it returns true, even when the stored path is empty. An
     * existing file is deleted in the background, and the item is reset only after deletion
     * succeeds. A missing file resets the item at once.
     */
    public final boolean removeCached(final String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0 || !CacheConditions.isDownloadAllowed()) {
            return false;
        }
        if (cacheMap.hasEntry(filename)) {
            final String path = cacheMap.getFilePath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is kept here, since onDestroy or a switch of the current file can
                    // replace the field before the deletion ends.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if(success) {
                                map.setDownloaded(filename, false);
                                map.setStatus(filename, CacheItem.CacheStatus.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    cacheMap.setDownloaded(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These readers return fallbacks when there is no map: CacheItem.empty(), false, false and ""
     * in turn.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Sent when a loaded map becomes current, and after a merge-and-delete, with the loaded file's
     * name.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder built on this service, through which clients reach the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sent by the loader and saver receivers when the load or save in flight is cancelled.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * localBroadcast must be set first, since every receiver below registers through it. The
     * channel must exist before the first startForeground on API 26 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; creating a channel whose id already exists
        // does not create a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the EMPTY sentinel with a real map before statusCallback is
        // attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        // Needed because the field initializer built the map while statusCallback was still null.
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            // Listens for every FileDownloader result type; FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter("com.brirolia.melivideoshot.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brirolia.melivideoshot.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brirolia.melivideoshot.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brirolia.melivideoshot.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirolia.melivideoshot.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirolia.melivideoshot.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Marks no save in flight, so the first startSaving is not dropped.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // Marks no load in flight, so the first loadCache is not dropped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast reaches the map while it is torn
     * down. Between onCreate and this point cacheMap is never set to null, which the receivers
     * rely on when they use it without a check.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared because startSaving needs the map; savingFilename was
        // reset just above, so this save cannot be dropped as a repeat.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here the API methods return their fallbacks and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only brings the service up and SET_ITEM is ignored. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when FILENAME is missing or empty. With ONLY_IF_CHANGED true, a save
     * runs only if hasChanged; example: a change at 500 and a save at 800 skip it.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.brirolia.melivideoshot.AudioCache.action.START")) {
            if (action.equals("com.brirolia.melivideoshot.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                if (!intent.getBooleanExtra("com.brirolia.melivideoshot.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.brirolia.melivideoshot.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadCache(filename);
            } else if (!action.equals("com.brirolia.melivideoshot.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.brirolia.melivideoshot.AudioCache.action.DOWNLOAD")) {
                    // AUTOPLAY_INTENT is read as the PendingIntent that download passes on to
                    // FileDownloader.
                    download(intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI"),
                            intent.getBooleanExtra("com.brirolia.melivideoshot.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.brirolia.melivideoshot.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.brirolia.melivideoshot.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.brirolia.melivideoshot.AudioCache.action.DELETE")) {
                    removeCached(intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles results from AudioCacheUpdater for downloads saved into a cache file that was not
     * current. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED
     * and ERROR each clear a pending key, lower the counter and end foreground mode at zero. Keys
     * not pending leave the counter alone, so a result that arrives twice is counted once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brirolia.melivideoshot.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brirolia.melivideoshot.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brirolia.melivideoshot.extra.AUTOPLAY", false);
                    // The autoplay intent is sent before the broadcasts; a CanceledException means
                    // its target is gone and is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brirolia.melivideoshot.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Set back to null once empty, which keeps null meaning nothing is
                            // pending.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamped to zero, so extra results cannot push the counter negative. At
                        // zero the changed map is saved and foreground mode ends; true also
                        // removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else {
                if ("com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.brirolia.melivideoshot.extra.KEY");
                    if (key != null && key.length() > 0) {
                        boolean wasPending = isPending(key);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.brirolia.melivideoshot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.brirolia.melivideoshot.extra.KEY");
                        if (key != null && key.length() > 0) {
                            boolean wasPending = isPending(key);
                            if (wasPending) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request: plain loads from loadCache and
     * merge loads from mergeAndDelete, told apart by the MERGE_AND_DELETE extra. A plain result
     * counts only when it matches the current name or the load in flight. A merge result counts
     * only for a name other than the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                if(filename == null || filename.length() <= 0) {
                    return;
                }
                boolean merge = intent.getBooleanExtra("com.brirolia.melivideoshot.extra.MERGE_AND_DELETE", false);
                // The map registered under the other name gets the current entries merged in,
                // becomes current, and is registered under currentFilename. The other file in the
                // app's private files directory is deleted, marked not found and dropped from the
                // registry. Example: current "a" holds X and "b" holds Y; afterwards the current
                // map holds Y and X under "a", and "b" is gone. When "b" has no registered map,
                // nothing happens.
                if(merge) {
                    if(filename != null && filename.length() > 0) {
                        if( !filename.equals(currentFilename) ) {
                            AudioCacheMap oldMap = getCacheMap(filename);
                            if(oldMap != null) {
                                if(oldMap != null) {
                                    oldMap.deleteListener = cacheMapListener;
                                    oldMap.statusListener = statusCallback;
                                    if (oldMap != cacheMap && cacheMap != null) {
                                        oldMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = oldMap;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marked whether or not a file existed, so a later mergeAndDelete
                                // for this name starts no load.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                } else {
                    // A load for a name that is no longer current is ignored. For the current
                    // name, switchCurrent finds the registered map and adopts it.
                    if(filename.equals(currentFilename)) {
                        switchCurrent(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The loaded map counts as changed, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clears the in-flight name so the same file can be loaded again later.
                        loadingFilename = "";
                    }
                }
            } else if ("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                // Only the load in flight is acknowledged; a cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else {
                if ("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                    boolean merge = intent.getBooleanExtra("com.brirolia.melivideoshot.extra.MERGE_AND_DELETE", false);
                    // In merge mode a missing file is only marked, so mergeAndDelete will not ask
                    // for it again; a plain load of the in-flight name gets a generic error
                    // instead.
                    if(merge) {
                        markNotFound(AudioCacheService.this, filename);
                    } else {
                        if(filename != null && filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                } else {
                    if ("com.brirolia.melivideoshot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                        boolean merge = intent.getBooleanExtra("com.brirolia.melivideoshot.extra.MERGE_AND_DELETE", false);
                        // Errors from merge loads are dropped; only the plain load in flight gets
                        // a generic error.
                        if (!merge) {
                            if (filename != null && filename.equals(loadingFilename)) {
                                broadcastError();
                                loadingFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for the save in flight; results for other names are ignored. SAVED
     * stamps lastSaveTime, so hasChanged stays false until the next status change, and
     * rebroadcasts SAVED to clients. Each of the three outcomes clears savingFilename and then
     * starts any queued load, so a queued load never runs while the save is in flight. Example: a
     * change at 1000 and a save confirmed at 1500 give no change; a status change at 1600 gives
     * one again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirolia.melivideoshot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brirolia.melivideoshot.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcast);
                    savingFilename = "";
                    // loadCache already clears queuedFilename when it starts that name; the reset
                    // after it covers a queued name that loadCache dropped as already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else {
                if ("com.brirolia.melivideoshot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                } else {
                    if("com.brirolia.melivideoshot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.brirolia.melivideoshot.extra.FILENAME");
                        if (filename != null && filename.equals(savingFilename)) {
                            broadcastError();
                            savingFilename = "";
                            if (queuedFilename != null && queuedFilename.length() > 0) {
                                loadCache(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the request was tagged with the cache file that is current now.
     * Results for other files still update the current map when it already caches the URI.
     * cacheMap is used without a null check, since it is not null while this receiver is
     * registered. DOWNLOADED, CANCELLED and ERROR each lower the counter once for a pending or
     * current result and end foreground mode at zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.brirolia.melivideoshot.extra.AUDIO_CACHE_FILENAME");
            isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.brirolia.melivideoshot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.isCached(from))) {
                    String to = intent.getStringExtra("com.brirolia.melivideoshot.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    // A URI can become pending here as well as in download; because it is a set,
                    // one that download already added stays a single entry.
                    addPending(from);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", from);
                    broadcast.putExtra("com.brirolia.melivideoshot.extra.TO_PATH", to);
                    localBroadcast.sendBroadcast(broadcast);
                }
            }
            if ("com.brirolia.melivideoshot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean wasPending = false;
                String from = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.isCached(from)) {
                        String to = intent.getStringExtra("com.brirolia.melivideoshot.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.brirolia.melivideoshot.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brirolia.melivideoshot.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // ignore
                                }
                            }
                        }
                        // A result for the current file counts as pending even when its URI is no
                        // longer in the set. Example: a request tagged "a" that finishes while "a"
                        // is current lowers the counter even if its pending entry is gone.
                        wasPending = isCurrent || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast after the map is updated, so clients that read the item see it
                        // downloaded.
                        broadcastDownloaded(from, to);
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged for another cache file is passed to AudioCacheUpdater with
                    // all original extras plus KEY and PATH, as a foreground service. Its outcome
                    // comes back to AudioCacheUpdaterReceiver. When the URI is also cached in the
                    // current map, both the branch above and this one run.
                    if (!isCurrent) {
                        String to = intent.getStringExtra("com.brirolia.melivideoshot.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updaterIntent = new Intent("com.brirolia.melivideoshot.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brirolia.melivideoshot.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.brirolia.melivideoshot.extra.KEY", from);
                            updaterIntent.putExtra("com.brirolia.melivideoshot.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if ("com.brirolia.melivideoshot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String from = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
                    if (from != null && from.length() > 0) {
                        if (isCurrent || cacheMap.isCached(from)) {
                            long progress = intent.getLongExtra("com.brirolia.melivideoshot.extra.PROGRESS_BYTES", 0);
                            long total = intent.getLongExtra("com.brirolia.melivideoshot.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra("com.brirolia.melivideoshot.extra.TO_PATH");
                            // Shows only the last path part in the notification. Example:
                            // "/data/cache/song.mp3" gives "song.mp3"; a path with no separator is
                            // shown whole; a null path gives "".
                            String filename = "";
                            if (path != null) {
                                int idx = path.lastIndexOf('/');
                                if (idx < 0) {
                                    idx = path.lastIndexOf('\\');
                                }
                                if (idx >= 0) {
                                    filename = path.substring(idx + 1);
                                } else {
                                    filename = path;
                                }
                            }
                            // The byte counts are cast to int for the progress bar, and counts
                            // above Integer.MAX_VALUE do not keep their value through the cast.
                            // Example: total 4,000,000 and progress 1,000,000 fill a quarter of
                            // the bar.
                            Notification notification = AudioCacheService.this.getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                            // Uses the same id as startForeground, so the foreground notification
                            // is updated in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    // Marks the item CANCELLED and adjusts the counter as for DOWNLOADED; no
                    // AudioCache broadcast is sent here, but the status change still goes out as
                    // STATUS_CHANGE.
                    if ("com.brirolia.melivideoshot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        boolean wasPending = false;
                        String from = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
                        if (from != null && from.length() > 0) {
                            if (isCurrent || cacheMap.isCached(from)) {
                                cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                                wasPending = isCurrent || isPending(from);
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(from);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                if (wasPending) {
                                    --activeDownloads;
                                    if (activeDownloads <= 0) {
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        if("com.brirolia.melivideoshot.FileDownloader.broadcast.ERROR".equals(action)) {
                            boolean wasPending = false;
                            String from = intent.getStringExtra("com.brirolia.melivideoshot.extra.FROM_URI");
                            if (from != null && from.length() > 0) {
                                if (isCurrent || cacheMap.isCached(from)) {
                                    cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);
                                    String message = intent.getStringExtra("com.brirolia.melivideoshot.extra.ERROR_MESSAGE");
                                    // A message from FileDownloader goes out with the URI as FILE;
                                    // without one the generic error is sent, with an empty FILE.
                                    if(message != null && message.length() > 0) {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.brirolia.melivideoshot.AudioCache.broadcast.ERROR");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra("com.brirolia.melivideoshot.extra.ERROR_MESSAGE", message);
                                        broadcast.putExtra("com.brirolia.melivideoshot.extra.FILE", from);
                                        localBroadcast.sendBroadcast(broadcast);
                                    } else {
                                        broadcastError();
                                    }
                                    wasPending = isCurrent || isPending(from);
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(from);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    if (wasPending) {
                                        --activeDownloads;
                                        if (activeDownloads <= 0) {
                                            activeDownloads = 0;
                                            saveIfChanged();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
