/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time and reports every change as a
 * local broadcast. Commands arrive as intents in onStartCommand, and bound screens call the public
 * methods to read state, seek or change modes. A PLAY for a playlist the service does not hold
 * records the wanted id and index, fires the caller's PendingIntent to get it loaded, and waits;
 * the static hooks post the loaded list to the main-thread handler, where onPlaylistReady starts
 * the track. playTrack replaces the player and prepares it asynchronously, onPrepared starts it,
 * and onCompletion advances through playlist.moveToNext. Each state is mirrored into
 * playlist.playerState, and callbacks from a player already released are dropped by comparing mp
 * with player.
 */
package com.brirolia.melivideoshot;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The audio player service. The audio screens bind to it to read its state and start it with
 * the play, pause, stop, previous and next actions. It plays the tracks of the playlist it was
 * handed through a MediaPlayer, moves on when a track completes as the playlist's repeat and
 * shuffle modes say, and reports its changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * The states of the player.
     */
    public enum PlaybackState
    {
        /**
         * Preparing lasts from prepareAsync until onPrepared; position, duration and seeking treat
         * the track as not there yet during it.
         */
        Preparing, Playing, Paused, Stopped
    }

    // Actions
    public static final String ACTION_START = "com.brirolia.melivideoshot.audio.action.START";
    /**
     * The same strings are returned by the get*Action methods, so callers can build intents
     * without naming the constants.
     */
    public static final String ACTION_PLAY = "com.brirolia.melivideoshot.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.brirolia.melivideoshot.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.brirolia.melivideoshot.audio.action.STOP";
    public static final String ACTION_PREV = "com.brirolia.melivideoshot.audio.action.PREV";
    public static final String ACTION_NEXT = "com.brirolia.melivideoshot.audio.action.NEXT";

    // Extras of the actions
    public static final String EXTRA_TRACK_INDEX = "com.brirolia.melivideoshot.extra.TRACK_INDEX";
    /**
     * Every state broadcast carries 0 under this key.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.brirolia.melivideoshot.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.brirolia.melivideoshot.extra.PLAYLIST_ID";
    /**
     * The prefix is joined directly to "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR", so
     * it must end with its own separator: a prefix "p." listens for "p.broadcast.ERROR".
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.brirolia.melivideoshot.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.brirolia.melivideoshot.extra.TITLE";
    /**
     * The PendingIntent sent to have the awaited playlist loaded; without it a PLAY for an unheld
     * playlist fails at once.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brirolia.melivideoshot.extra.PLAYLIST_LOAD_INTENT";

    // Broadcasts and their extras
    public static final String BROADCAST_STATE_CHANGED = "com.brirolia.melivideoshot.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brirolia.melivideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.brirolia.melivideoshot.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.brirolia.melivideoshot.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.brirolia.melivideoshot.broadcast.ERROR";
    /**
     * Holds PlaybackState.name(), so a receiver turns it back with PlaybackState.valueOf.
     */
    public static final String EXTRA_STATE = "com.brirolia.melivideoshot.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.brirolia.melivideoshot.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.brirolia.melivideoshot.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.brirolia.melivideoshot.extra.ERROR_MESSAGE";

    /**
     * The running service, reached by the static playlist hooks; null while none runs.
     */
    private static AudioService instance;

    /**
     * Counts how many times a completed track was played again since the list was handed over.
     * Whoever hands the service a list sets it back to 0.
     */
    public int repeatCounter;

    /**
     * Playlist hand-overs arrive on a worker thread and are posted here, so the fields below are
     * only touched on the main thread, where service callbacks also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    /**
     * Null whenever no track is loaded; a new instance is made for every track started.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept so getNowPlayingText can answer bound callers without waiting for a broadcast.
     */
    private String nowPlayingText;
    /**
     * Set when the system took the audio focus for a while and paused playback, so playback
     * resumes once the focus comes back. Cleared whenever the user takes over.
     */
    private boolean resumeFlag;

    /**
     * The id of the playlist a PLAY request waits for, or null; with the index to play from it.
     */
    private String waitingPlaylistId;
    /**
     * -1 while nothing waits.
     */
    private int waitingTrackIndex = -1;
    /**
     * Registered only while a request waits; stopWaiting unregisters it and sets it back to null.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Published here so the static hand-over hooks can reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared only while it still points here, so a reference to a later-created service is
        // kept.
        if (instance == this)
            instance = null;
        // Unregisters the manager receiver, which would otherwise stay registered with the local
        // broadcaster after the service is gone.
        stopWaiting();
        releasePlayer();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is treated as carrying no action.
        String action = intent != null ? intent.getAction() : null;

        // Unknown actions, START among them, fall through and only keep the service started.
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action))
            previous();
        else if (ACTION_NEXT.equals(action))
            next();

        // START only starts the service; the screens bind to it and send the other actions.
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist a playlist manager has just loaded to the service, which plays from it if
     * a PLAY request waits for that playlist. Called on the manager's worker thread.
     *
     * @param playlist The loaded playlist
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Hands a playlist a playlist manager has just expanded to the service, which plays from it
     * if a PLAY request waits for that playlist. Called on the manager's worker thread.
     *
     * @param playlist The expanded playlist
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        // Read once into a local, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service == null || playlist == null)
            return;

        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.onPlaylistReady(playlist);
            }
        });
    }

    /**
     * Plays the waited-for track once its playlist has arrived. A list that does not hold the
     * track leaves the request waiting, for a later load to fulfil.
     */
    private void onPlaylistReady(Playlist list)
    {
        // Nothing happens when no request waits, the ids differ, or the index is out of range:
        // waiting for index 5, a 3-track list is ignored and the request stays open.
        if (waitingPlaylistId == null || !waitingPlaylistId.equals(list.id)
                || !list.isValidIndex(waitingTrackIndex))
            return;

        // Saved before stopWaiting, which resets waitingTrackIndex to -1.
        int index = waitingTrackIndex;
        stopWaiting();
        setPlaylist(list);
        // A newly handed-over list starts its repeat count at 0.
        repeatCounter = 0;
        playTrack(index);
    }

    private void handlePlay(Intent intent)
    {
        // -1 when the intent gives no index; for a held list it is turned into 0 below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);

        // A request for a managed playlist the service does not hold waits for the manager to
        // load it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // Without a way to have the list loaded, the request cannot be met.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null)
            {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }

            // A new request replaces any earlier waiting one, together with its receiver.
            stopWaiting();
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            // The failure receiver is registered before the load is triggered, so a failure
            // reported in answer to this send is heard.
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            // The requested title is shown while the list loads.
            if (title != null)
                setNowPlayingText(title);

            try
            {
                // Throws CanceledException when the PendingIntent has been cancelled; the request
                // is then dropped.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                stopWaiting();
                broadcastError(getString(R.string.error_no_playlist));
            }
            // Whatever is playing goes on until the list arrives.
            return;
        }

        if (playlist == null || playlist.size() == 0)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // Without a current track, play starts from the first one.
        if (!playlist.isValidIndex(index))
            index = 0;

        // An explicit play cancels any pending resume after a focus loss, so a later focus gain
        // does not start playback a second time.
        resumeFlag = false;

        // Play on a paused track continues it where it stopped.
        if (state == PlaybackState.Paused && player != null
                && AudioItem.areSameTrack(playlist.getItem(index), currentItem))
        {
            // The paused track continues from its position instead of being prepared again.
            playlist.setCurrentIndex(index);
            resume();
            return;
        }

        playTrack(index);
    }

    /**
     * Listens to the playlist manager's failure broadcasts while a playlist is awaited, so the
     * request is dropped when the load fails.
     *
     * @param prefix The action prefix of the manager, or null
     */
    private void listenToManager(String prefix)
    {
        if (prefix == null)
            return;

        // With prefix "p.", this matches "p.broadcast.PLAYLIST_NOT_LOADED" and
        // "p.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        // An intent only matches when the filter lists all of its categories, so manager
        // broadcasts carrying the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A failure arriving after the request was met or replaced is ignored.
                if (waitingPlaylistId == null)
                    return;
                stopWaiting();
                broadcastError(getString(R.string.error_could_not_get_selected_item));
            }
        };
        broadcaster.registerReceiver(managerReceiver, filter);
    }

    /**
     * Can be called when nothing waits; it then only resets the two fields.
     */
    private void stopWaiting()
    {
        waitingPlaylistId = null;
        waitingTrackIndex = -1;
        if (managerReceiver != null)
        {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Starts the track at the specified index of the playlist from its beginning.
     */
    private void playTrack(int index)
    {
        // The index is recorded even when the item turns out to be missing.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // The old player is released first, so at most one exists and its late callbacks fail the
        // mp != player checks.
        releasePlayer();
        // Set even when null, which makes hasCurrentTrack false.
        currentItem = item;
        if (item == null)
        {
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        player = new MediaPlayer();
        // The music stream matches the stream the audio focus is requested for.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if (item.isAsset())
            {
                // Assets live in the playlist's folder, as the screens open them.
                String filename = item.uri;
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a null or
                // empty folder uses the uri as it is.
                if (playlist.folder != null && !"".equals(playlist.folder))
                    filename = playlist.folder + "/" + filename;

                // openFd throws an IOException for an asset that cannot be opened as a descriptor,
                // which ends up in the catch below.
                AssetFileDescriptor afd = getAssets().openFd(filename);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                // Any other item is given to the player by its uri string, which covers files and
                // network addresses.
                player.setDataSource(item.uri);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure while setting the source leaves no player, a Stopped state and an error
            // broadcast.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play_track));
            return;
        }

        // Listeners get the new text, then Preparing, then the track change, before preparation
        // starts.
        setNowPlayingText(describe(item));
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // Prepares without blocking the main thread; onPrepared starts playback once the player is
        // ready.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A callback from a player already replaced or released is ignored.
        if (mp != player)
            return;
        resume();
    }

    private void resume()
    {
        // Focus is requested each time playback starts or resumes, with this service as listener,
        // so later focus changes reach onAudioFocusChange.
        if (audioManager != null)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Requires a prepared or paused player; both callers check or guarantee this.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        // Only a playing track can be paused; during Preparing the call does nothing.
        if (state != PlaybackState.Playing || player == null)
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop()
    {
        // An explicit stop also forgets a pending resume after a focus loss.
        resumeFlag = false;
        releasePlayer();
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
    }

    private void previous()
    {
        if (playlist == null)
            return;
        // moveToPrevious returning false leaves the current track playing.
        if (playlist.moveToPrevious())
            playTrack(playlist.getCurrentIndex());
    }

    private void next()
    {
        if (playlist == null)
            return;
        // Past the end of a list that does not repeat, the track playing goes on.
        if (playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
            playTrack(playlist.getCurrentIndex());
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;

        // With no list to advance in, playback simply ends.
        if (playlist == null)
        {
            stop();
            return;
        }

        // Saved to tell a replay from a move: when index 2 is still 2 after moveToNext, the
        // counter goes up by one.
        int previousIndex = playlist.getCurrentIndex();
        if (!playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED))
        {
            // The list ended and does not repeat.
            stop();
            return;
        }

        int index = playlist.getCurrentIndex();
        if (index == previousIndex)
            repeatCounter++;
        // A replay goes through playTrack too, so the same track gets a new player and restarts
        // from its beginning.
        playTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, which keeps MediaPlayer from calling
        // onCompletion for it.
        if (mp != player)
            return true;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track));
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            // A short loss pauses only a playing track and marks it for resume, so a track the
            // user paused is not started again.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == PlaybackState.Playing)
                {
                    pause();
                    resumeFlag = true;
                }
                break;
            // A lasting loss pauses without marking, so only the user starts playback again.
            case AudioManager.AUDIOFOCUS_LOSS:
                resumeFlag = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only when the pause came from a short focus loss and the player still
                // holds that track.
                if (resumeFlag && state == PlaybackState.Paused && player != null)
                {
                    resumeFlag = false;
                    resume();
                }
                break;
            default:
                break;
        }
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // Mirrored into the playlist so whoever holds the list sees the player's state.
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The now-playing text of an item: its title, with the artist when known, else its uri.
     */
    private static String describe(AudioItem item)
    {
        // Title "" with uri "u" and artist "A" gives "A - u"; with no artist it gives "u".
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        if (item.artist != null && item.artist.length() > 0)
            return item.artist + " - " + title;
        return title;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service the list it plays from. The track playing, if any, goes on.
     *
     * @param playlist The playlist, or null
     */
    public void setPlaylist(Playlist playlist)
    {
        // The player and current item stay as they are; only later track changes use the new list.
        this.playlist = playlist;
    }

    public void setResumeFlag(boolean resume)
    {
        resumeFlag = resume;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    /**
     * Checks whether the track playing comes from the network rather than from the app or a file.
     */
    public boolean isStreaming()
    {
        // True only while a player holds an item whose type is a live stream or which is a web
        // link.
        return hasCurrentTrack() && (currentItem.type.isLiveStream() || currentItem.isWebLink());
    }

    /**
     * Gets the position in the current track.
     *
     * @return The position in milliseconds, or -1 without a track
     */
    public int getCurrentPosition()
    {
        // Also -1 while the track is being prepared, since the player has no position to give yet.
        if (!hasCurrentTrack() || state == PlaybackState.Preparing)
            return -1;
        return player.getCurrentPosition();
    }

    /**
     * Gets the length of the current track.
     *
     * @return The length in milliseconds, or -1 without a track or while it is prepared
     */
    public int getDuration()
    {
        if (!hasCurrentTrack() || state == PlaybackState.Preparing)
            return -1;
        return player.getDuration();
    }

    /**
     * Checks whether a track is loaded in the player, playing, paused or being prepared.
     */
    public boolean hasCurrentTrack()
    {
        return player != null && currentItem != null;
    }

    /**
     * Gets the text describing the track playing, or the no-track text without one.
     */
    public String getNowPlayingText()
    {
        // Falls back to the no-track text once the player is released, even if old text is still
        // stored.
        if (!hasCurrentTrack() || nowPlayingText == null)
            return getString(R.string.no_track);
        return nowPlayingText;
    }

    /**
     * Gets the item of the track playing, paused or last played, or null.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Moves the current track to the specified position and tells the screens.
     *
     * @param ms The position in milliseconds
     */
    public void seekTo(int ms)
    {
        if (!hasCurrentTrack() || state == PlaybackState.Preparing)
            return;
        // MediaPlayer seeks asynchronously, so the broadcast reports the requested position, not
        // one already reached.
        player.seekTo(ms);

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a list the defaults are no repeat and sequential order.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a list the mode is dropped.
        if (playlist != null)
            playlist.repeatMode = mode;
    }
}
