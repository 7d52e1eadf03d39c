package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Async service for loading and saving the application playlist and for
 * expanding a dynamic playlist definition.
 */
public class Audio226411_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and outlives the service while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; nothing in this class clears it, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio226411_PlaylistManager() {
        super("Audio226411_PlaylistManager");
    }

    /**
     * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brirolia.melivideoshot.Audio226411.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Gets the current playlist held by this managed service.
     * @return The last playlist we loaded/expanded etc.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist held by this managed service.
     * @param playlist Returned to future getCurrentPlaylist() calls.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the prefix used in shared pref Audio226411_PlaylistManager storage and broadcast actions.
     * @return The prefix used in shared pref Audio226411_PlaylistManager storage and broadcast actions.
     */
    public static String getPrefix() {
        return "com.brirolia.melivideoshot.Audio226411.PlaylistManager.";
    }

    /**
     * Creates an intent that will cause Audio226411_PlaylistManager to load a playlist file
     * without checking its age.
     * @param context The context of the sending activity.  Also supplies the service class for creating the intent.
     * @param filename The name of the internal storage playlist file to load from (no path).
     * @return A created intent for loading a playlist with the given parameters.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirolia.melivideoshot.Audio226411.PlaylistManager.action.LOAD", null, context, Audio226411_PlaylistManager.class);
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check, unlike a LOAD intent without this extra, which
        // gets one day.
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load a playlist file and optionally check its age.  A file older than the
     * given maximum age is considered stale and is not loaded.
     * @param filename The name of the internal storage playlist file to load from (no path).
     * @param maxAgeMillis How old the file can be before it's considered stale and should not be loaded.  Only
     * checked if non-zero milliseconds.
     * @return The loaded playlist or null if the file did not load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistStorage();
            if (loader != null) {
                // The time is taken before open, so time spent opening does not add to the file's
                // age.
                long utcNowMillis = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // A failed read sets ERROR_LOADING; a cancelled one returns null without
                    // changing status, and the caller reports it.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(playlist);
                }
                if (maxAgeMillis > 0) {
                    long ageMillis = utcNowMillis - loader.timestamp;
                    // A timestamp in the future, giving a negative age, is treated as stale too.
                    // Example: max age 86,400,000 ms with a file written 25 hours ago is stale.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return(playlist);
                    }
                }
                playlist = loader.readPlaylist(this);
                // FRESH is set only after a successful read.
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }

    /**
     * Saves the playlist passed to it to internal storage in given filename.
     * @param playlist The playlist to be saved.
     * @param filename The filename, no path, to save it to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent completeIntent = new Intent();
                completeIntent.setAction("com.brirolia.melivideoshot.Audio226411.PlaylistManager.broadcast.PLAYLIST_SAVED");
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completeIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(completeIntent);
                // The return keeps a successful save from falling through to the error path.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Changes the status saved in the sharedPreferences of the service.
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so readStatus callers see the new status as soon as this
        // returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.brirolia.melivideoshot.Audio226411.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast to interested parties like the activity that requested
     * the service operation that has just failed.  The receiver can extract its last
     * set status from the broadcast to communicate error information to the user.
     *
     * @param filename Filename of operation that failed (null if none).
     * @param id Playlist ID of operation that failed (null if none).
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.brirolia.melivideoshot.Audio226411.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so setStatus must run before this is called.
        errorIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            errorIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns whether the service is expanding a playlist.  Meant to be
     * called by an activity or fragment and not by the service itself so
     * it only retrieves the state from stored shared prefs "memory".
     * @param caller The caller to get storage from (all need to have same ContextWrapper interface).
     * @return true if the service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return(readStatus(caller) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the service is in process of loading or expanding a playlist.
     * Meant to be called by an activity or fragment and not by the service itself
     * so it only retrieves the state from stored shared prefs "memory".
     * @param caller The caller to get storage from (all need to have same ContextWrapper interface).
     * @return true if the service is busy loading or expanding a playlist.
     */
    static boolean isBusyLoading(ContextWrapper caller) {
        PlaylistStatus statusLocal = readStatus(caller);
        return(statusLocal == PlaylistStatus.LOADING || statusLocal == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the service is in process of saving or expanding a playlist.
     * Meant to be called by an activity or fragment and not by the service itself
     * so it only retrieves the state from stored shared prefs "memory".
     * @param caller The caller to get storage from (all need to have same ContextWrapper interface).
     * @return true if the service is busy saving or expanding a playlist.
     */
    static boolean isBusySaving(ContextWrapper caller) {
        PlaylistStatus statusLocal = readStatus(caller);
        return(statusLocal == PlaylistStatus.SAVING || statusLocal == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only reads and writes outside SAVING are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here right away instead of waiting in the intent queue.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brirolia.melivideoshot.Audio226411.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles sent intents in line but they are processed asynchronously thru
     * the service since this is an Intent Service.
     * @param intent An intent sent either from super  onStartCommand or in line by startService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirolia.melivideoshot.Audio226411.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                // default max age if not specified = 1 day in milliseconds if not specified
                final long maxAge = intent.getLongExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel that arrives mid-load reports
                // CANCELLED_LOADING even if a playlist was read. An expander left from an earlier
                // EXPAND on this instance counts as well.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist == null) {
                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.brirolia.melivideoshot.Audio226411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason, for example STALE or NOT_FOUND, or whatever
                    // status was last set.
                    completeIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", status.name());
                    completeIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(completeIntent);
                    return;
                }
                if (playlist != null) {
                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.brirolia.melivideoshot.Audio226411.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced, and AudioService told, only by a load that was
                    // not cancelled.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    completeIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
                    completeIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(completeIntent);
                }
            } else if ("com.brirolia.melivideoshot.Audio226411.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the current shared playlist; the intent supplies only the
                // filename.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.brirolia.melivideoshot.Audio226411.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = (originalPlaylist != null) ? originalPlaylist.id : null;
                // Callers must supply all four array ids. The 0 default is not a valid resource
                // id, and getStringArray would throw for it.
                final int filesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                Playlist expandedPlaylist = null;
                // An empty filename disables the save. A null filename is rejected later by
                // savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.brirolia.melivideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    // Just need this to get the resources.
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel it from
                        // the main thread.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carry the original playlist's attributes over to the expanded one.
                            expander.author = originalPlaylist.author;
                            expander.description = originalPlaylist.description;
                            expander.genre = originalPlaylist.genre;
                            expander.imageUrl = originalPlaylist.imageUrl;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expanding, so a cancel during addTracks discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction("com.brirolia.melivideoshot.Audio226411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        completeIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(completeIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs after PLAYLIST_EXPANDED has been sent, so a failed save adds a
                        // separate error broadcast while currentPlaylist stays expanded.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.brirolia.melivideoshot.Audio226411.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are already handled in onStartCommand.
            }
        }
    }
}
