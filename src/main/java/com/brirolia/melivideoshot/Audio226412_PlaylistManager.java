/*
 * Background IntentService that loads, expands and saves a playlist, one queued intent at a time.
 * It keeps the result in a static field that other components read through getLoadedPlaylist. Each
 * step writes a PlaylistStatus to private SharedPreferences, so readStatus and the isLoading,
 * isExpanding and isSaving helpers can query progress from outside. Outcomes are reported as local
 * broadcasts. EXPAND and SAVE both work on the static playlist, so LOAD or setLoadedPlaylist must
 * supply one first. A CANCEL intent is caught in onStartCommand, where it marks the current
 * storage and expander as cancelled and stops the service.
 */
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

public class Audio226412_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and reachable from other code. It holds the playlist last loaded or
     * expanded and is the input to both EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent in onStartCommand and read on the worker thread in
     * onHandleIntent, so volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the latest status, read by broadcastError and the LOAD branch when they
     * fill the STATUS extra; setStatus also persists it.
     */
    private volatile PlaylistStatus status;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel an expansion running on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Held in a field so onStartCommand and onDestroy can mark a read or write cancelled while it
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;

    /**
     * The name passed to super names the IntentService worker thread, and the status starts as
     * UNKNOWN until the first intent is handled.
     */
    public Audio226412_PlaylistManager() {
        super("Audio226412_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
     * stored playlist of any age loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.LOAD", null, context, Audio226412_PlaylistManager.class);
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist or null. Sets STALE, NOT_FOUND, ERROR_LOADING or FRESH; a
     * cancelled storage returns null without changing status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // A new storage object for each load, stored in the field so a CANCEL or onDestroy can
        // cancel it mid-read.
        this.playlistStorage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (this.playlistStorage != null) {
            PlaylistStatus failedStatus;
            try {
                // The clock is read before the header, so the age is measured from when loading
                // began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStorage.readHeader(this, fileName);
                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.isFailed()) {
                    // Example: a header stamped 90,000 ms before now with maxAgeMillis 60,000
                    // gives age 90,000, which is past the limit, so the result is STALE and the
                    // body is never read. A timestamp in the future gives a negative age and is
                    // also STALE.
                    final long age = currentTimeMillis - this.playlistStorage.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist body is read only after the header has passed the age check.
                    playlist = this.playlistStorage.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                // Reaching here means the header read was cancelled or failed. Only a failure
                // changes the status; a cancelled read keeps the LOADING status that
                // onHandleIntent set.
                if (this.playlistStorage.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                // This catch comes before the IOException catch because FileNotFoundException is
                // its subclass. That order makes a missing file report NOT_FOUND instead of
                // ERROR_LOADING.
                failedStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failedStatus);
        }
        return playlist;
    }

    /**
     * Works from any context and returns the status last persisted by setStatus, or UNKNOWN if
     * none was stored. Enum valueOf throws IllegalArgumentException if the stored string matches
     * no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brirolia.melivideoshot.Audio226412.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix of the action and broadcast names. The extra keys use a different prefix that lacks
     * the Audio226412 part.
     */
    public static String getActionPrefix() {
        return "com.brirolia.melivideoshot.Audio226412.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents will use.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio226412_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * On success the status moves SAVING then SAVED and PLAYLIST_SAVED is broadcast with the
     * filename. A null playlist, a null or empty filename, or an IOException from the write falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            try {
                this.playlistStorage.writePlaylist(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both by invalid input and by a write that threw.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so a
     * readStatus call made right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.brirolia.melivideoshot.Audio226412.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return Audio226412_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING both count as saving.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate because the service's context is not attached until then; each
        // broadcast path needs it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is marked cancelled when the service is destroyed,
        // unless the status is SAVING, so a save under way is not interrupted here.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isReading() || this.playlistStorage.isWriting())) {
            this.playlistStorage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        // An expander that is still running or pending is cancelled as well.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on LOAD,
     * EXPAND or SAVE. A CANCEL that reaches the queue does nothing here because onStartCommand has
     * already handled it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                // An absent max-age extra defaults to one day; createLoadIntent always passes 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation through the flag, the storage or the expander takes precedence
                    // over any result. In that case the playlist is dropped and CANCELLED_LOADING
                    // is broadcast.
                    if (!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored statically before the broadcast goes out, so a receiver
                                // that calls getLoadedPlaylist gets this playlist.
                                Audio226412_PlaylistManager.loadedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcast.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        // A null result that was not cancelled is sent as PLAYLIST_NOT_LOADED with
                        // the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND starts from the stored playlist. Without one it reports ERROR_EXPANDING
                // with no playlist id.
                final Playlist loadedPlaylist = Audio226412_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    // The id is captured up front so each error broadcast names the playlist being
                    // expanded.
                    final String playlistId = loadedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each extra is the id of a string-array resource, and the four arrays are
                    // passed together to addTracks.
                    final int filesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                    // A save needs the SAVE_AFTER_EXPANDING extra and a filename that is not
                    // empty. A null filename still passes this test, and savePlaylist then reports
                    // it as ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.brirolia.melivideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A CANCEL that was already received stops the work before any expansion
                    // starts.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL or onDestroy can cancel it while
                            // addTracks runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, image URL, author and genre are copied from the
                                // loaded playlist; only the tracks come from the resource arrays.
                                this.playlistExpander.description = loadedPlaylist.description;
                                this.playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                this.playlistExpander.author = loadedPlaylist.author;
                                this.playlistExpander.genre = loadedPlaylist.genre;
                                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // This check runs before the result is used, so a cancel during building
                    // reports CANCELLED_EXPANDING even when a playlist was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is set and the static playlist is replaced before any save, so
                        // a following save overwrites EXPANDED with SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio226412_PlaylistManager.loadedPlaylist = playlist;
                            broadcast.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static playlist. savePlaylist sets SAVING again and reports a
                // null playlist or a bad filename as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio226412_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches work already
        // running on the worker thread.
        if (intent != null && "com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The service stops itself, but the intent is still passed to super.onStartCommand
            // afterwards.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
