package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio226415_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives any one service instance and the static accessors can read
     * it. It is written from the worker thread and from setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile fields are shared between the worker thread running onHandleIntent and the main
     * thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once ACTION_CANCEL arrives, every later request to this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // "actions" -- work that this service is capable of performing
    public static final String ACTION_LOAD = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.CANCEL";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.ERROR";

    // extras common to all actions
    public static final String EXTRA_FILENAME = "com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.brirolia.melivideoshot.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID";

    // extras for ACTION_LOAD
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an int before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // nominally, one day

    // extras for ACTION_EXPAND
    public static final String EXTRA_FILES_RES_ID = "com.brirolia.melivideoshot.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirolia.melivideoshot.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirolia.melivideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirolia.melivideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirolia.melivideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PREFIX = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.";
    private static final String PREFS_NAME = "com.brirolia.melivideoshot.Audio226415.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Creates an {@link Intent} that will load a {@link Playlist}.
     *
     * @param context the context in which to load the playlist
     * @param filename the name of the file (relative to the app's file filesDir)
     *        where the playlist should be loaded from
     *
     * @return the {@link Intent} that will do the loading when this service is started with it
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio226415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. The one-day default applies only
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name of the file (relative to the app's file filesDir) where the playlist should be loaded from
     * @param maxAgeMillis the maximum age of the playlist to load, in milliseconds
     *
     * @return the playlist loaded from the file
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so that ACTION_CANCEL and onDestroy can mark it cancelled while the read
        // is running.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before the header is read, so the time spent reading does not count
                // towards the age.
                long now = System.currentTimeMillis();

                storage.readHeader(this, filename);

                // Stop here if reading was cancelled or failed
                if (! storage.isCancelled() && ! storage.isFailed()) {
                    long age = now - storage.timestamp;

                    // With a limit set, a timestamp in the future (negative age) counts as stale.
                    // Example: limit 86,400,000 and a file saved 90,000,000 ms ago gives STALE and
                    // a null playlist.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the file is stale, missing, unreadable, cancelled or failed. Callers tell
        // these apart by the stored status.
        return playlist;
    }

    /**
     * Gets the last status of the playlist manager, as stored in its shared preferences.
     *
     * @param context a {@link ContextWrapper} that can be used to access this class's properties
     *
     * @return the current status of the playlist manager
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // The value persists across processes, so this can report the last status of an earlier
        // run. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_PLAYLIST_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the prefix for actions for this class.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a specified file
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the file (relative to the app's file filesDir) where the playlist should be saved
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        // A null or empty filename, or no playlist, ends in ERROR_SAVING and an error broadcast
        // that may carry no filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.storage = new Playlist.PlaylistStorage(playlist);
            if (this.storage != null) {
                try {
                    this.storage.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set a preference to indicate the status of the playlist manager.
     *
     * @param status the status to be set
     */
    private  void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reports this.status. commit writes
        // synchronously, so getStatus sees the new value once this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent containing details about a playlist manager error.
     *
     * @param filename the name of the file containing the playlist (maybe null or empty)
     * @param playlistId the ID of the playlist (maybe null or empty)
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this so that the broadcast carries the matching
        // status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Accessor for the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Accessor method for the playlist manager's "expanding" status.
     *
     * @param context a {@link ContextWrapper} that can be used to access this class's properties
     *
     * @return true if this is building a playlist currently; false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it works without a running service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Accessor method for the playlist manager's "loading" status.
     *
     * @param context a {@link ContextWrapper} that can be used to access this class's properties
     *
     * @return true if this is loading a playlist currently; false otherwise
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Accessor method for the playlist manager's "saving" status.
     *
     * @param context a {@link ContextWrapper} that can be used to access this class's properties
     *
     * @return true if this is saving a playlist currently; false otherwise
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any broadcast. Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished storage work (unless a save is in progress) and any running expansion.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only reads and writes in other states are
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.storage != null && (this.storage.isReading() || this.storage.isWriting())) {
                this.storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    public Audio226415_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio226415_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result. A cancelled load leaves currentPlaylist
                    // unchanged even if a playlist was read.
                    if (this.cancelled
                            || (this.storage != null && this.storage.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set, and AudioService told, before the broadcast so that receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcast.putExtra(Audio226415_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio226415_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                        // nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio226415_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(Audio226415_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                Playlist currentPlaylist = this.currentPlaylist;
                String candidatePlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
                if (currentPlaylist != null) {
                    // Each resource id extra must be supplied. A missing one becomes 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that ACTION_CANCEL and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the snapshot's metadata and gains the
                                // tracks from the four arrays.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion never replaces
                    // currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, candidatePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigns the static field through the instance.
                            this.currentPlaylist = playlist;
                            broadcast.putExtra(Audio226415_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast. The status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, candidatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Handled here because onStartCommand runs on the main thread right away.
            // onHandleIntent would queue the request behind the work it should stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.storage != null)
                    this.storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();

                // Stopping leads to onDestroy, which cancels the storage and expander again by
                // their state.
                this.stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
