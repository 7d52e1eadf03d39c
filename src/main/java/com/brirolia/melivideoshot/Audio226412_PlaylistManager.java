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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Every
 * status change is committed to shared preferences, so readStatus and the is* checks see it from
 * any context.
 */
public class Audio226412_PlaylistManager extends IntentService
{
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared between the worker thread and the main-thread callbacks onStartCommand and onDestroy;
     * volatile makes each write visible to the other thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStorage playlistStorage;

    public Audio226412_PlaylistManager() {
        super("Audio226412_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so loadPlaylist accepts a saved playlist
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String str) {
        final Intent intent = new Intent("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.LOAD", null, context, Audio226412_PlaylistManager.class);
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist or null. Sets STALE, NOT_FOUND, ERROR_LOADING or FRESH; a
     * cancelled storage returns null without changing status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.playlistStorage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (this.playlistStorage != null) {
            PlaylistStatus failedStatus;
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStorage.readHeader(this, fileName);
                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.isFailed()) {
                    // Example: with a limit of 86400000 ms (24 h), a playlist saved 25 h ago has
                    // age 90000000 and is STALE. A negative age, from a save time ahead of the
                    // clock, is STALE too.
                    final long age = currentTimeMillis - this.playlistStorage.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistStorage.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                if (this.playlistStorage.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                failedStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failedStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever committed. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name; setStatus only stores name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus forName = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brirolia.melivideoshot.Audio226412.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            forName = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return forName;
    }

    public static String getActionPrefix() {
        return "com.brirolia.melivideoshot.Audio226412.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio226412_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING with an error broadcast,
     * the same as an IOException from write.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            try {
                this.playlistStorage.writePlaylist(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                // Sent only after SAVED is committed, so a receiver calling isSaving sees false.
                final Intent intent = new Intent();
                intent.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", s);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }

    /**
     * The field is set before the preferences commit. commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.brirolia.melivideoshot.Audio226412.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must come first. File name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return Audio226412_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here, just as isLoading counts it as loading.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = readStatus(contextWrapper);
        return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A storage read or write is marked cancelled on destroy unless the status is SAVING. A
        // save in progress is not cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isReading() || this.playlistStorage.isWriting())) {
            this.playlistStorage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                // An absent max-age extra defaults to 86400000 ms (24 hours); createLoadIntent
                // always passes 0 instead.
                final long longExtra = intent.getLongExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                    // Any cancellation, by the flag, the storage or the expander, wins over the
                    // load result and reports CANCELLED_LOADING.
                    if (!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (loadPlaylist != null) {
                            if (loadPlaylist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced before broadcasting, so
                                // receivers can read it with getLoadedPlaylist.
                                Audio226412_PlaylistManager.loadedPlaylist = loadPlaylist;
                                AudioService.onPlaylistLoaded(loadPlaylist);
                                intent2.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", stringExtra);
                                intent2.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                                this.broadcastManager.sendBroadcast(intent2);
                            }
                            return;
                        }
                        // A null result that was not cancelled is sent as PLAYLIST_NOT_LOADED with
                        // the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            // Builds an expanded playlist from four string-array resources given by id, using the
            // loaded playlist's id and metadata. With no loaded playlist the result is
            // ERROR_EXPANDING with no id.
            if ("com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio226412_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    final int intExtra = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the flag. A null file name still passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.brirolia.melivideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.genre = loadedPlaylist.genre;
                                playlist = playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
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
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.brirolia.melivideoshot.Audio226412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the static one before
                            // PLAYLIST_EXPANDED is sent, and it is what a following save writes.
                            Audio226412_PlaylistManager.loadedPlaylist = playlist;
                            intent4.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, stringExtra2);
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
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds; a null one ends in ERROR_SAVING.
                this.savePlaylist(Audio226412_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would see it only after
     * the running job. It sets the flags the worker checks and stops the service. super still
     * queues the intent, and onHandleIntent takes no action on it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.brirolia.melivideoshot.Audio226412.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
