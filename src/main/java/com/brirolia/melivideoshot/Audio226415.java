/*
 * Shows one audio playlist in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times and title), and drives playback by binding to AudioService and
 * sending it action intents. The playlist is built from resource arrays, or, when those arrays
 * make it expandable, it is requested from the Audio226415_PlaylistManager service. The manager's
 * answers arrive as local broadcasts to PlaylistManagerReceiver, which installs the list, hands it
 * to the player service and rebuilds the adapter. onStart binds the player and cache services and
 * registers the receivers, and onStop undoes all of it, so service and broadcast state is live
 * only between those calls. Per-track context menus lead to track-info dialogs filled by
 * background metadata tasks, ringtone-style sound setting behind permission checks, sharing, and
 * cache actions, while CacheSyncTask reconciles the cache rows in the background.
 */
package com.brirolia.melivideoshot;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This class implements the activity for the audio player.
 */
public class Audio226415 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    /**
     * -1 means not fetched yet; onCreate fills it from AppInfo.getDefaultColor, and the share
     * paths pass it to AppInfo.getAppName when building fallback share text.
     */
    int defaultColor = -1;
    /**
     * Written only by onToolbarSwatchReady when the swatch colour is not -1, and then painted as
     * the background of the music control layout.
     */
    private int toolbarColor;
    /**
     * Colour for play, pause, previous and next icons, the title and time texts, and for whichever
     * shuffle or repeat indicator is active; applyToolbarColors recomputes it from the theme or
     * from a swatch.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    /**
     * Colour for inactive shuffle and repeat indicators; applyToolbarColors starts it equal to
     * primaryIconColor and then asks the toolbar theme for a secondary colour.
     */
    private int secondaryIconColor = 0xDFFFFFFF;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheNotifier;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found, so
     * onSaveInstanceState can store it under "StatusText" and onCreate can put it back; several
     * paths compare it with the no_track string to decide whether the title still needs a real
     * value.
     */
    private String statusText;
    /**
     * Null until playerConnection connects, and cleared only in onDestroy, so after onStop it can
     * still hold the previous instance until the next connection replaces it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack uses it to
     * choose between binding and a plain control refresh.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart never issues a second
     * bind while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Guards the cache bind in onStart and the unbind in onStop; set in onServiceConnected and
     * cleared on disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick, starting from
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and prepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up again by updatePlayerControls and nulled in onStop, which is what ends the
     * progressUpdater chain once the activity is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Rotation of the default display captured in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Service connection object for playlist or status changes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the player service is bound: controls are refreshed first, blinking starts for
        // a paused service on this playlist, the activity and service playlists are reconciled,
        // and only then is a pending auto-play honoured, so the requested track is played from the
        // reconciled list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef read; if that yields null,
            // every block below that needs the service is skipped by its null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so isPlayingThisPlaylist here compares
            // against whatever list the service already held.
            updatePlayerControls();

            // Update the status
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Initialize the player
            if (playlist != null && audioService != null)
            {
                // A null or empty service playlist is treated the same way, by handing the service
                // this activity's list in the else branch.
                Playlist tmpList = audioService.getPlaylist();

                if (tmpList != null && tmpList.size() != 0)
                {
                    // isSameAs decides equality of content, not identity; adopting the service's
                    // object means both sides share one list, so index moves made by the service
                    // show up in this activity's adapter.
                    if (playlist.isSameAs(tmpList))
                    {
                        // The service is playing the same playlist, but
                        // they might be different lists in memory, so update the service
                        // and the adapter
                        playlist = tmpList;
                        // Zeroing the counter and clearing the resume flag matches what playTrack
                        // does whenever it hands the service a playlist.
                        audioService.repeatCounter = 0;
                        audioService.setResumeFlag(false);

                        // The adapter may still be null if the list arrived before
                        // setupRecyclerAdapter ran; then only the field is replaced.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(tmpList);
                    }
                }
                else
                {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // Same reset as in the branch above, applied after the service takes over this
                    // activity's list.
                    audioService.repeatCounter = 0;
                    audioService.setResumeFlag(false);
                }

                // An explicit AutoPlayTrack extra wins over startPlaybackPending; for example an
                // intent with AutoPlayTrack 3 plays index 3, then both markers are reset so a
                // later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    // Start playing
                    playTrack(autoPlayTrack);
                    // Reset
                    autoPlayTrack = -1;
                    // Cleared here as well so the else-if branch cannot fire on a later
                    // connection.
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    // Start playing
                    playTrack(0);
                    // Reset
                    startPlaybackPending = false;
                }
            }

            // Done last because getShuffleMode and getRepeatMode can fall back to the service's
            // modes when preferences are unavailable.
            updateModeIcons();
        }

        // Only the bound flag changes; audioService keeps its old reference and serviceBinding
        // stays set, so onStart will not rebind until onStop has cleared it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // onStop still unbinds in this state because serviceBinding remains true.
            serviceBound = false;
        }
    };

    /**
     * Service connection object for cache service events.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Sets the cache file name, merges the per-activity cache file into it, and then starts
        // CacheSyncTask; merging first means the sync sees the merged entries.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Cast the same way as the player binder; unlike the player callback, the next call
            // assumes a non-null service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Lets onStop know an unbind is owed.
            cacheBound = true;

            // Set the current cache file
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge any cache data
            String oldFile = "Audio226415_cache.dat";
            // Folds entries from the activity-specific cache file into the current file.
            cacheService.mergeAndDelete(oldFile);

            // Bring the rows' cache states in line with the files
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist and service fields through this reference on its worker
            // thread, so it must be set before execute.
            cacheSyncTask.activity = Audio226415.this;
            // Kept in cacheSyncTask so onStop can cancel it.
            cacheSyncTask.execute();
        }

        // Called when the cache service drops unexpectedly, not on an ordinary unbind.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag stops onStop from unbinding a connection that is already gone.
            cacheBound = false;
            // The notifier belongs to the lost connection.
            cacheNotifier = null;
        }
    };

    /**
     * A BlinkTimer instance for the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Tick body run by BlinkTimer at its own interval; it does nothing until currentTimeView
        // has been looked up.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Starting from blinkVisible false, the first tick hides the time and the second
                // shows it, giving the paused-state blink.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after every tick so visibility alternates.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A Runnable implementation used for updating the position of the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once and reschedules itself one second later only while the service
        // reports playing, so pausing or stopping ends the chain.
        @Override
        public final void run()
        {
            // Without a service there is nothing to read and the chain ends.
            if (audioService != null)
            {
                int pos;

                // seekBar is nulled in onStop, so returning here also stops rescheduling after the
                // activity is stopped.
                if (seekBar == null)
                    return;

                pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the text then falls back to 0:00.
                if (pos != -1)
                {
                    // Position and seek bar share one unit, because updatePlayerControls sets the
                    // bar's maximum from getDuration.
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    // A progress bar clamps a negative value to its minimum, so the bar shows the
                    // start.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Playback state is checked after the update, so the final position before a pause
                // is still shown.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the onTrackClick callback from the adapter.
     *
     * @param position The index of the clicked track
     */
    @Override
    public final void onTrackClick(int position)
    {
        // The adapter can report a negative index, for example RecyclerView.NO_POSITION, which
        // must not reach playTrack.
        if (position < 0)
            return;
        // Sets the playlist's current index and starts the service on it.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the onCreateTrackMenu callback from the adapter.
     *
     * @param menu The context menu being built
     * @param i    The index of the track
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int i)
    {
        // Each menu entry uses the track index as its item ID and the action as its group ID,
        // which is how onContextItemSelected recovers both.
        AudioItem item = null;

        // An invalid index leaves the menu empty, so no action can be chosen for it.
        if (playlist == null || !playlist.isValidIndex(i))
            return;

        // Get the track name to be used for the menu title
        item = playlist.getItem(i);
        // A null item gets the placeholder header and no info entry, though the sound and share
        // entries are still added.
        if (item != null)
        {
            // Header is the track title taken from the playlist item.
            menu.setHeaderTitle(item.title);

            // Add the "get info" item
            menu.add(CTX_MENU_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Use a placeholder title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add a "set as ringtone" item if supported by the device
        if (showRingtoneAction && hasPhoneService())
            menu.add(CTX_MENU_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);

        // Add a "set as notification sound" item
        if (showNotificationAction)
            menu.add(CTX_MENU_GROUP_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);

        // Add a "set as alarm sound" item
        if (showAlarmAction)
            menu.add(CTX_MENU_GROUP_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);

        // Every added entry repeats the index i as its item ID, so all actions target the
        // long-pressed row.
        if (showShareAction)
            menu.add(CTX_MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
    }

    // Constants for the context menu groups and elements
    private static final int CTX_MENU_GROUP_RINGTONE        = 1;
    /**
     * Group IDs only need to be distinct; onContextItemSelected switches on them, and
     * onCreateTrackMenu adds only the ringtone, notification, alarm, share and track-info groups.
     */
    private static final int CTX_MENU_GROUP_NOTIFICATION    = 2;
    private static final int CTX_MENU_GROUP_ALARM           = 3;
    private static final int CTX_MENU_GROUP_SHARE           = 4;
    /**
     * Chosen in onContextItemSelected to start the getting-info progress dialog for a track.
     */
    private static final int CTX_MENU_GROUP_TRACK_INFO      = 6;
    private static final int CTX_MENU_GROUP_PLAY_NEXT       = 11;
    private static final int CTX_MENU_GROUP_PLAY_LATER      = 12;
    /**
     * Downloads without auto-play and only while the cache service is bound.
     */
    private static final int CTX_MENU_GROUP_CACHE_NOW       = 13;
    private static final int CTX_MENU_GROUP_PLAY_TRACK_NOW  = 14;
    /**
     * Shares one case with CTX_MENU_GROUP_PLAY_TRACK_NOW in onContextItemSelected.
     */
    private static final int CTX_MENU_GROUP_PLAY_TRACK_NOW2 = 15;
    private static final int CTX_MENU_GROUP_PAUSE           = 16;
    private static final int CTX_MENU_GROUP_STOP            = 17;
    /**
     * Rewinds the current track and zeroes its stored cache progress.
     */
    private static final int CTX_MENU_GROUP_RESET           = 18;
    /**
     * Deletes a track's cached copy directly or through a DELETE intent.
     */
    private static final int CTX_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    // Dialog IDs
    static final int DIALOG_SHOW_TRACK_INFO    = 2;
    /**
     * IDs for showDialog and removeDialog; the getting-info dialog starts the metadata fetch from
     * onPrepareDialog, and the fetch result then brings up the show-info dialog.
     */
    static final int DIALOG_TRACK_GETTING_INFO = 3;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE           = 1;
    /**
     * Codes 1 to 3 are passed to requestPermissions and come back in onRequestPermissionsResult;
     * they share numbers with menu groups but live in a different namespace.
     */
    private static final int REQUEST_SET_NOTIFICATION       = 2;
    private static final int REQUEST_SET_ALARM              = 3;
    /**
     * Used only with startActivityForResult for the write-settings screen, and matched in
     * onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS  = 50;

    // Action flags
    private boolean showRingtoneAction = true;
    /**
     * Each flag gates both adding a menu entry and handling it, so turning one off removes the
     * action in both places.
     */
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    /**
     * Decides whether the toolbar share item is pinned as an action or removed.
     */
    private boolean showShareMenu = true;

    // Private members
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and cleared after use in onServiceConnected and setupRecyclerAdapter.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshAction defers through showProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that must be shown once the menu exists; saved and restored across
     * instances.
     */
    private boolean showProgressWhenReady;
    /**
     * Keeps the refresh menu item; true when the playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * The list the adapter shows; replaced wholesale on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and
     * may become the same object as the service's list.
     */
    private Playlist playlist;
    /**
     * Holds the pending sound action across the permission dialog or settings screen; -1 means
     * none.
     */
    private int permissionRequestCode = -1;
    /**
     * Track paired with permissionRequestCode; both are reset together whenever the action
     * finishes or is abandoned.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio226415.CacheSyncTask cacheSyncTask;
    /**
     * One toast is reused, so rapid mode toggles replace the visible text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    // Track info
    private View trackInfoView;
    /**
     * True while the info dialog is open; saved so a recreated activity knows to refill it.
     */
    boolean showingTrackInfo;
    /**
     * Saved scroll offset of the info dialog, restored by posting scrollTo after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Text for each dialog section; an empty or null value hides that section in prepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; while non-null, preparing the getting-info dialog starts
     * a fetch, and it is parcelled across recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    MetadataTask probeTask;
    /**
     * URI of the last live stream whose metadata came back empty; prepareDialog skips fetching
     * that URI again, and volatile makes writes from posted runnables visible to other threads.
     */
    volatile String lastBadHtml;

    // Track to play automatically once the service is connected
    private int autoPlayTrack = -1;

    /**
     * Sets up views and controls, restores saved state, decides how the playlist is obtained, then
     * applies colours; binding to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first and presumably calls setContentView(), which must happen
        // before any findViewById below.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Fixed title from resources; getActivityTitleForAnalytics returns the same string.
        setToolbarTitle(R.string.Audio226415_activity_title);

        // Inflate the music controls
        final ViewStub stub = findViewById(R.id.music_controls);
        // Inflates the control bar into the stub; NO_ID as inflated ID keeps the root's own ID, so
        // later lookups of R.id.music_controls find the inflated layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hides the stub if nothing was inflated.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set the button listeners
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // repeatedly.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are looked up once, since only their click listeners
        // are needed.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear manager; saveListPosition and setupRecyclerAdapter use it to store and
        // restore the first visible row.
        recyclerView.setLayoutManager(layoutManager);

        // Get the background color
        if (defaultColor == -1)
            defaultColor = AppInfo.getDefaultColor(this);

        // Restore any information that was saved
        boolean showPlaylist = false;
        // showPlaylist becomes true if the info dialog was open or a fetch was pending; it later
        // selects a max age of 0 instead of one day for loadPlaylist.
        if (savedInstanceState != null)
        {
            // This flag and pendingItem feed showPlaylist; the same keys are written in
            // onSaveInstanceState.
            showPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showPlaylist;
            // The key string must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was in progress; when the restored dialog is prepared
            // again, the fetch restarts.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showPlaylist = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 puts the restored dialog at the top if nothing was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back without waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so onCreateOptionsMenu can show the spinner again for a refresh still in
            // progress.
            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here because the loading branch below recomputes it only when there is no
            // saved state.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the extras
        final Intent intent = getIntent();
        // AutoPlayTrack -1 means no automatic start; any value of 0 or more is played once the
        // service connects.
        if (intent != null)
        {
            // Consumed in onServiceConnected or setupRecyclerAdapter, whichever finds both the
            // playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate asks for start-of-list playback.
        startPlaybackPending = false;

        // Check for a manager
        if (!Audio226415_PlaylistManager.isLoading(this))
        {
            // Create the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226415_track_types, R.array.Audio226415_track_files);

            // Reached only when the manager is not already loading. An expandable list is loaded
            // through the manager and arrives later in PlaylistManagerReceiver; otherwise a static
            // list is built here and attached to the adapter at once.
            if (playlistExpandable)
            {
                // Mark the activity as needing a refresh
                refreshActionNeeded = true;

                // Start the PlaylistManager to load our playlist
                loadPlaylist(!showingTrackInfo && !showPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Create the playlist from static data
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                // Path for the built list; expandPlaylist sets the same value, so both ways of
                // obtaining the list describe the same source.
                exp.path = "Audio226415/playlist_706633_591227_226415";
                // Builds from four parallel resource arrays of files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander configured = exp.fromResources(this, R.array.Audio226415_track_files,
                        R.array.Audio226415_track_titles,
                        R.array.Audio226415_track_descriptions,
                        R.array.Audio226415_track_types);
                // Modes come from the player preferences, so shuffle and repeat survive restarts.
                configured.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                // Records which activity class owns the list.
                configured.ownerClassName = getClass().getName();
                // With a static list, the adapter gets it right away.
                playlist = configured.build();

                // Connect the list to the adapter
                setupRecyclerAdapter();
            }
        }
        else
        {
            // With the manager already loading, as after a rotation, no new request is sent; the
            // result comes through the receiver registered in onStart.
            if (savedInstanceState == null)
            {
                // Mark the activity as needing a refresh
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio226415_track_types, R.array.Audio226415_track_files);
                // Only without saved state; with saved state the flags restored above are kept.
                refreshActionNeeded = playlistExpandable;
            }

            // Show the refresh progress while the manager is busy
            if (Audio226415_PlaylistManager.isExpanding(this))
                startRefreshAction();
        }

        // Make sure the volume control affects the app's music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the content ad layout
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);

        // Rotation is captured once at creation.
        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // -1 is kept when no default display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means take icon colours from the toolbar theme; onToolbarSwatchReady may apply a
        // swatch colour later.
        applyToolbarColors(-1);
    }

    /**
     * Initiate the playlist load operation.
     *
     * @param maxAgeMillisecs The maximum age in milliseconds of the list that should be loaded
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Load the list
        Intent loadIntent = new Intent("com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.LOAD",
                null,
                this,
                Audio226415_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver fall back to expandPlaylist.
        loadIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", "Audio226415_playlist.json");
        // onCreate passes one day normally and 0 when restoring an open info dialog; onRestart
        // passes one day.
        loadIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // Started, not bound, so the request runs whether or not the activity is still visible.
        startService(loadIntent);
    }

    /**
     * Initiate the playlist expand operation.
     */
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the list from the resource arrays and save it;
        // PLAYLIST_EXPANDED then installs it, and ERROR_EXPANDING stops the spinner.
        Intent expandIntent = new Intent("com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio226415_PlaylistManager.class);

        // Carries the path and modes also used by the static build in onCreate.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = "Audio226415/playlist_706633_591227_226415";
        exp.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();

        // The list settings travel through the manager class's static current playlist, not the
        // intent; the receivers read the result back with getCurrentPlaylist.
        Audio226415_PlaylistManager.setCurrentPlaylist(exp.build());

        // Resource IDs of the same four parallel arrays onCreate uses.
        expandIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226415_track_files);
        expandIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226415_track_titles);
        expandIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226415_track_descriptions);
        expandIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226415_track_types);

        expandIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", "Audio226415_playlist.json");
        // Saving right after expansion is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        expandIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Uses the application context in the intent, but this activity starts the service.
        startService(expandIntent);

        // Wait for the list to be expanded
        startRefreshAction();
    }

    /**
     * Initiate the playlist save operation.
     */
    private void savePlaylist()
    {
        // The list to save is placed on the manager class before the service starts, so it is
        // already set when the SAVE request runs.
        Intent saveIntent = new Intent("com.brirolia.melivideoshot.Audio226415.PlaylistManager.action.SAVE",
                null,
                this,
                Audio226415_PlaylistManager.class);
        saveIntent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", "Audio226415_playlist.json");
        // Whatever playlist currently holds is saved, even null.
        Audio226415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter once and only swaps its playlist afterwards; it also restores the scroll
     * position and starts any playback that was requested before the list was ready.
     */
    private void setupRecyclerAdapter()
    {
        AudioListAdapter adapter;

        // If the list view isn't ready, leave here
        if (recyclerView == null)
            return;

        // First call creates the adapter with this activity as click and menu listener; later
        // calls keep the adapter and its row layout.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this,
                    /* AudioListAdapter.OnTrackClickListener */ Audio226415.this,
                    /* AudioListAdapter.OnTrackMenuListener */ Audio226415.this,
                    playlist,
                    R.layout.audio_list_row_audio226415));
        else
        {
            // The cast assumes only AudioListAdapter is ever set on this list.
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the scroll position
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Default 0 is the top; saveListPosition writes this key to the same activity-private
            // preferences.
            int listIndex = settings.getInt("listIndex", 0);

            // Position the list
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Needs both the list and the service; when the service connects later, onServiceConnected
        // runs the same auto-play logic.
        if (playlist != null && audioService != null)
        {
            boolean samePlaylist;

            // If a track was requested before the adapter was ready, start it playing
            if (autoPlayTrack >= 0)
            {
                // A track starts when the service is stopped, or paused on another list; a service
                // paused on this list keeps its own track.
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The track starts if the service is stopped, or if it is paused on a different
                // playlist; a service paused on this playlist keeps its paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                // Cleared whether or not the track started, so the request is used at most once.
                autoPlayTrack = -1;
            }
            // If playback is pending, start the first track
            else
            {
                // Returns before the final reset, which is harmless since the flag is already
                // false.
                if (!startPlaybackPending)
                    return;

                // Same start rule as for auto-play, but always from index 0.
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Reached after either branch, so the pending start is consumed even when the service
            // kept playing something else.
            startPlaybackPending = false;
        }
    }

    /**
     * Starts playback of the specified zero-based track index.
     *
     * @param trackIndex The index of the track to play
     */
    private void playTrack(final int trackIndex)
    {
        // Choose the track
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, so a track can start only after setupRecyclerAdapter
        // has attached a list; the current index above is still moved without a service.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        // Without a bound service or item nothing is sent.
        if (item != null && audioService != null)
        {
            // The service always gets this activity's list before the play intent, so TRACK_INDEX
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.repeatCounter = 0;
            audioService.setResumeFlag(false);

            // Create the intent used to start playing
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The service's own play action is used, and the index identifies the track in the
            // list just handed over.
            playIntent.putExtra("com.brirolia.melivideoshot.extra.TRACK_INDEX", trackIndex);

            // Start the service and bind to it
            startService(playIntent);
            // Nulling the cached title view makes updatePlayerControls reload the title from the
            // service.
            trackTitleView = null;
            // The first play both starts and binds; the connection callback then refreshes the
            // controls.
            if (!serviceBound)
            {
                // Marks the pending bind so onStart will not bind again and onStop still unbinds.
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerControls();
        }
    }

    /**
     * Gets the event name used in analytics.
     *
     * @return The string used as the event name for analytics.
     */
    private static String getEventName()
    {
        // Lower-cases "Audio" and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys written here must match those read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is pending; onCreate reads null otherwise.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // Lets a recreated activity keep skipping streams whose metadata came back empty.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                // Refreshes the field too, so a later save repeats this offset.
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All six info texts are saved even when the dialog is closed, so reopening after
        // recreation shows the same content.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a pending refresh spinner across recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Paired with the restore in onCreate that sets the title before the service connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets the color of any controls on the toolbar.
     *
     * @param newColor The icon color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(final int newColor)
    {
        // -1 selects the toolbar theme's primary colour; with no toolbar theme attribute the
        // previous primary colour stays.
        if (newColor == -1)
        {
            // Theme resource ID; 0 means the attribute is not set.
            int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryIconColor = ThemeAttrs.getPrimaryColor(
                        ThemeAttrs.getStyle(this, toolbarThemeResId));
            }
        }
        else
        {
            // A swatch colour from onToolbarSwatchReady overrides the theme.
            primaryIconColor = newColor;
        }

        // Secondary defaults to primary; the theme lookup gets primary as its fallback colour.
        secondaryIconColor = primaryIconColor;
        int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            // Called for both the -1 and swatch cases, so a theme secondary colour can still
            // differ from the swatch.
            secondaryIconColor = ThemeAttrs.getSecondaryColor(
                    ThemeAttrs.getStyle(this, toolbarThemeResId), primaryIconColor);
        }

        // Icons and texts take the primary colour, and shuffle and repeat the secondary;
        // updateShuffleIcon and updateRepeatIcon later switch the active indicator to primary.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            // Set the color of the play icon
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            // Set the color of the pause icon
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryIconColor);

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryIconColor);

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        // Shuffle starts in the inactive colour until updateShuffleIcon runs.
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        TextView durationView = findViewById(R.id.time_total);
        if (durationView != null)
            durationView.setTextColor(primaryIconColor);
    }

    /**
     * A valid swatch colour paints the control bar background, and the divider colour becomes the
     * icon colour; a divider colour of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int newColor, final int dividerColor)
    {
        if (newColor != -1)
        {
            toolbarColor = newColor;
            // Found by ID because onCreate kept the inflated root's own ID.
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        // Always called, so the icon colours are recomputed even when no background colour
        // arrived.
        applyToolbarColors(dividerColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Same string as the toolbar title.
        return getString(R.string.Audio226415_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed activity type label.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Tells the base class this activity does not handle a custom window colour.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads into the same content slot as onCreate.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.Slot.CONTENT);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed unchanged to the shared navigation helper.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Asks the base class for a toolbar.
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Marks this as a list screen rather than a detail screen.
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For an expandable list, after a restart the manager's status decides the next step: EXPANDED
     * re-expands, SAVED reloads with one-day freshness, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh the list if necessary
        if (playlistExpandable)
        {
            // Runs only for expandable lists.
            AdManager.refresh();
            // The status comes from the manager class, not from fields of this activity.
            PlaylistStatus status = Audio226415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expands again and shows the refresh spinner.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // The same age that onCreate passes.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Handles the onClick callback for the views in this activity.
     *
     * @param v The clicked view
     */
    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null)
            return;

        int id = v.getId();
        // Play sends the service its play action for the list's current index; with no playlist it
        // asks for index 0.
        if (id == R.id.play)
        {
            // Before the service connects, the play button does nothing.
            if (audioService != null)
            {
                // The service is re-given this list first, so the index refers to it.
                audioService.setPlaylist(playlist);
                audioService.repeatCounter = 0;

                // Send the play intent to the player service
                Intent plIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // For example, a current index of 4 sends TRACK_INDEX 4; a missing playlist sends
                // 0.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                plIntent.putExtra("com.brirolia.melivideoshot.extra.TRACK_INDEX", position);
                // The player type is always 0 here, unlike the stored streamType.
                plIntent.putExtra("com.brirolia.melivideoshot.extra.PLAYER_TYPE", 0);
                startService(plIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Send a pause intent to the player service
            if (audioService != null)
            {
                // Pause goes to the service as an intent, whichever list it is playing.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            // Send the stop intent to the player service
            if (audioService != null)
            {
                // Stop is sent the same way as pause.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this list, previous is the service's action; otherwise only
            // the local index moves and rows redraw, without playback.
            if (isPlayingThisPlaylist())
            {
                // Send the rev intent to the player service
                Intent revIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                // The service changes tracks and reports back through TRACK_CHANGED and
                // STATE_CHANGED broadcasts.
                startService(revIntent);
            }
            else
            {
                // Move the playlist back
                if (playlist != null)
                {
                    // Only the local index moves; the adapter redraw shows the new current row.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // Shown when there is no list to step through.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Mirrors the previous-button logic with the next action.
            if (isPlayingThisPlaylist())
            {
                // Send the fwd intent to the player service
                Intent fwdIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(fwdIntent);
            }
            else
            {
                // Move the playlist ahead
                if (playlist != null)
                {
                    // MANUAL marks this as a user step rather than the end of a track.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Two-state toggle; any mode other than SEQUENTIAL switches to SEQUENTIAL.
            Playlist.PlaylistOrder mode = getShuffleMode();
            // Toast texts come from resources and are shown through the shared toast.
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps from
            // OFF reach ALL_TRACKS.
            Playlist.RepeatMode mode = getRepeatMode();
            // Unknown modes fall through to default and change nothing.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during configuration-change retention; onPause clears it again.
        retainingInstance = true;
        // No custom object is added; the base class result is returned.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        // The base class runs first.
        super.onStart();

        // Re-read at every start so a preference changed elsewhere takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService so a second onStart cannot bind twice while this
            // connection is still pending.
            serviceBinding = true;
            // Uses the START action with player type 0; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent bindIntent = new Intent("com.brirolia.melivideoshot.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.brirolia.melivideoshot.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up the audio receiver if desired
        if (audioReceiver == null)
        {
            // Local broadcasts, so only senders in this process reach these receivers; the five
            // player actions are filtered, and the receiver ignores them unless the service holds
            // this playlist.
            IntentFilter filter = new IntentFilter("com.brirolia.melivideoshot.broadcast.STATE_CHANGED");
            filter.addAction("com.brirolia.melivideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirolia.melivideoshot.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirolia.melivideoshot.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirolia.melivideoshot.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Created and registered only when no receiver is held, so repeated onStart calls
            // without onStop do not register twice.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Set up the ringtone set receiver if needed
        if (ringtoneReceiver == null)
        {
            // Answers from SetRingtoneService arrive here.
            IntentFilter filter = new IntentFilter("com.brirolia.melivideoshot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirolia.melivideoshot.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Set up the playlist saved receiver if needed
        if (playlistReceiver == null)
        {
            // Covers every manager reply, including SAVED, which the receiver accepts without
            // acting on it.
            IntentFilter filter = new IntentFilter("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the connection callback arrives, audioService may still hold the previous
        // instance, since only onDestroy clears it.
        updatePlayerControls();
    }

    @Override
    protected void onPause()
    {
        // The base class runs first.
        super.onPause();

        // Saved on every pause so returning to the list restores the same row.
        saveListPosition();

        // Retention ends once the activity has paused.
        retainingInstance = false;
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Undoes onStart in the same groups: save the list, cancel sync, unbind both services,
     * unregister the three receivers, then drop views and the spinner.
     */
    @Override
    protected void onStop()
    {
        // The base class runs first.
        super.onStop();

        // Save the playlist if appropriate
        if (playlistExpandable && !Audio226415_PlaylistManager.isSaving(this))
            savePlaylist();

        // End any cache sync tasks
        if (cacheSyncTask != null)
        {
            // Passing true allows the worker thread to be interrupted; the task's loop also checks
            // isCancelled.
            cacheSyncTask.cancel(true);
            // A new task is created on the next cache connection.
            cacheSyncTask = null;
        }

        // Unbind from the player service, also while its connection is pending or lost
        if (serviceBound || serviceBinding)
        {
            // A pending bind must be unbound too, otherwise the connection outlives the activity's
            // started state.
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags reset so onStart binds afresh.
            serviceBinding = false;
        }

        // Unbind from the cache service
        if (cacheBound)
        {
            // Unbinding here does not call onServiceDisconnected, so the flag is cleared by hand.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio receiver
        if (audioReceiver != null)
        {
            // The receiver is dropped after unregistering so onStart creates and registers a new
            // one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Null out the other references used by the handlers
        trackTitleView = null;
        // A null seekBar ends the progressUpdater chain at its next run.
        seekBar = null;

        // Removes the spinner and clears the pending flag.
        stopRefreshAction();
    }

    /**
     * Cancels any metadata fetch and stops blinking before the base class tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (probeTask != null)
        {
            // The task is interrupted, and with pendingItem cleared no later fetch restarts.
            probeTask.cancel(true);
            probeTask = null;
        }
        pendingItem = null;
        // The only place the service reference is cleared.
        audioService = null;
        // Stops only if the time view was looked up; it is then left visible.
        stopBlinking();
        // Called last, after this class's own teardown.
        super.onDestroy();
    }

    /**
     * Handles action bar menu creation.
     *
     * @param menu The options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the list menu, then shows or removes share and refresh according to the flags.
        MenuInflater inflater = getMenuInflater();

        // The shuffle and repeat submenus come from this resource and are checked in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the state for the share menu item
        if (showShareMenu)
        {
            // Pinned to the toolbar with a share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Always shown as a toolbar action.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Sets the action mode again and the icon.
                if (shareItem != null)
                {
                    // Same pin setting as above.
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set the icon for the share menu item
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        // Set the state for the refresh menu item as appropriate
        if (refreshActionNeeded)
        {
            // showProgressWhenReady is the request left by startRefreshAction before the menu
            // existed.
            boolean isRefreshing = showProgressWhenReady;

            // Kept so startRefreshAction and stopRefreshAction can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Restarting replaces the item's view with the progress layout and clears the pending
            // flag.
            if (isRefreshing)
                startRefreshAction();
        }
        else
        {
            // Cleared so refresh calls only set the pending flag.
            refreshMenuItem = null;
            // Static lists have no refresh item.
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and a false argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles action bar item clicks.
     *
     * @param menuItem The selected item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Cases that set handled return true at once; any other case falls through to the base
        // class.
        boolean handled = false;

        // Switches on the clicked item's resource ID.
        switch (menuItem.getItemId())
        {
            // Only shows a toast; there is no scrolling to a row.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Passing null as toast text sets the mode silently; handled stays false, so the base
            // class also receives this item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // Repeat items act only when a list exists; without one, the base class handles them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the position first so the expanded list reopens at the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Text sources are tried in order: the service's now-playing text and web link,
                // then the current playlist item, then the app name.
                String shareText = "";

                // Uses the service whenever it has a current track, even if that track belongs to
                // another playlist.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    // Use the description of the track being played
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    // A web link is appended after a space; for example now-playing "Song A" gives
                    // the listening_to text for "Song A", then a space, then the item's uri.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebLink())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Use the description of the current track
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                // buildTrackDescription always returns the listening_to form, so this fallback
                // covers only the other cases: no current track anywhere, or a service track with
                // an empty title that is not a web link.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                // Plain-text ACTION_SEND; startActivity lets the user choose the receiving app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            // Toolbar stop sends the service its stop action.
            case R.id.stop:
                // Send the stop intent to the player service
                if (audioService != null)
                {
                    // Without a service the item is still reported as handled.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, whose answer decides the return value.
        if (!handled)
        {
            // Pass the event to the parent
            if (super.onOptionsItemSelected(menuItem))
                return true;
        }
        else
            return true;

        // Reached only when the base class did not handle the item.
        return false;
    }

    /**
     * Handles action bar menu preparation.
     *
     * @param menu The options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle and repeat modes as appropriate
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item that matches the current shuffle mode each time the menu opens.
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        // Repeat follows the same pattern.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Default is the off item; ALL_TRACKS and ONE_TRACK override it.
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                // A missing item leaves the menu unchanged.
                MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        // The base class returns the final result.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Gets the repeat mode used by this activity.
     *
     * @return The repeat mode saved in preferences, the current repeat mode used by the playlist,
     *         or the default mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences win; the playlist and service are consulted only if getSharedPreferences
        // returns null.
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            // Missing key falls back to the OFF name, so with preferences present the result is
            // never null.
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf needs the stored name of a RepeatMode constant, and throws
            // IllegalArgumentException for an unknown name.
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // Order of fallbacks: the local playlist, then the service, then OFF.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Gets the playlist order used by this activity.
     *
     * @return The playlist mode saved in preferences, the current order used by the playlist,
     *         or the default mode.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        // Same lookup as getRepeatMode, using the PLAYLIST_MODE key.
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.PlaylistOrder mode = null;

        if (prefs != null)
        {
            // Missing key means SEQUENTIAL.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            // An unknown stored name throws IllegalArgumentException from valueOf.
            mode = Playlist.PlaylistOrder.valueOf(shuffleModeName);
        }

        // Only when preferences are missing: the list's order, the service's order, or SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the song list position and other information.
     */
    private void saveListPosition()
    {
        // Without a layout manager nothing is stored.
        if (layoutManager != null)
        {
            // The first fully visible row; NO_POSITION, for example with an empty list, is stored
            // as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Activity-private preferences, the same file setupRecyclerAdapter reads listIndex
            // from.
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    // playerState and currentTrack are stored only when a playlist exists.
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state enum is stored by its name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns once the values are stored, before
                    // the pause continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets a reference to the player SharedPreferences instance.
     *
     * @return The instance returned by getSharedPreferences.
     */
    private SharedPreferences getPlayerPreferences()
    {
        // This file holds REPEAT_MODE and PLAYLIST_MODE, separate from the getPreferences file that
        // holds the list position.
        return getSharedPreferences("com.brirolia.melivideoshot.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode for the active and displayed playlists to the specified value.
     *
     * @param shuffleMode The shuffle mode for the playlist
     * @param toastText   The text to display as a toast, or {@code null} to not display a toast
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastText)
    {
        // Set the local playlist shuffle setting
        if (playlist != null)
        {
            // SHUFFLE reorders the local list at once; SEQUENTIAL only sets the field and reorders
            // nothing here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        // If the service has a playlist, set the shuffle mode for it
        Playlist svcList = null;
        // The service list gets the same mode, so next and previous in the service follow it.
        if (audioService != null)
            svcList = audioService.getPlaylist();
        if (svcList != null)
        {
            // The service list can be the same object as the local list after onServiceConnected.
            svcList.shuffleMode = shuffleMode;
            // The service list is reshuffled only when it does not already share the local order,
            // or when there is no local list; a shared object therefore is not shuffled twice.
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
            {
                // Reshuffle the service list unless it already matches the local one
                if (playlist != null ? !svcList.hasSameOrder(playlist) : true)
                    svcList.shuffle();
            }
        }

        // The indicator changes before the preference is written.
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back with valueOf in getShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Synchronous write, so the next getShuffleMode call sees the new mode.
                editor.commit();
            }
        }

        // Notify the user
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the repeat mode for the active and displayed playlists to the specified value.
     *
     * @param repeatMode The repeat mode for the playlist
     * @param toastText  The text to display as a Toast, or {@code null} to not display a toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set the service playlist repeat mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set the UI playlist repeat mode
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Unlike shuffle, repeat needs no reordering; the service and local list are simply
        // updated first.
        updateRepeatIcon(repeatMode);

        // Save the repeat mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        // Persisted the same way as the shuffle mode.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Read back by getRepeatMode's valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Updates the shuffle indicator for the given mode.
     *
     * @param shuffleMode The current shuffle mode
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode)
    {
        // SHUFFLE uses the primary colour on the current drawable; SEQUENTIAL and any other mode
        // restore the shuffle drawable in the secondary colour.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // Any other mode falls to default, which looks the same as SEQUENTIAL.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator for the given mode.
     *
     * @param repeatMode The current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF and ONE_TRACK differ in drawable as well as colour, while ALL_TRACKS uses the plain
        // repeat drawable like OFF.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one drawable marks single-track repeat.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shares the OFF drawable; only the final primary SRC_IN filter tells ALL_TRACKS
                // apart.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates both the shuffle and repeat indicators.
     */
    private void updateModeIcons()
    {
        // Called after connections and list changes because either mode may differ from what the
        // indicators last showed.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds the share text describing a track.
     *
     * @param item The track to describe
     * @return The "listening to" text for the track
     */
    private String buildTrackDescription(AudioItem item)
    {
        // Wraps the text in the listening_to string; with no title and no uri the wrapped text is
        // empty.
        String text = "";

        if (item != null)
        {
            String title = item.title;
            // A titled item gets its details in parentheses; an untitled one falls back to its
            // uri.
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added only if at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    // Artist first, then album and year, each after a comma; for example title T,
                    // artist A and year Y give "T (A, Y)".
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        // With year only, this gives "T (Y)".
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        // Album with year gives "T (B, Y)" for album B.
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    // Closes the parenthesis opened with the title.
                    title = details + ")";
                }

                // A web link appends a space and its uri after the title; otherwise only the title
                // is used.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                // Uri is used only if it is not empty, leaving the text empty otherwise.
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // Always formatted, so the result is never empty even when text is.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and, if external storage access is granted, sets the sound;
     * otherwise requests the permission.
     *
     * @param requestCode The request code identifying the type of sound
     * @param trackIndex  The index of the track
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // Keep track of the current action if we need external storage access
        permissionRequestCode = requestCode;
        // Both values are stored before the check, so the dialog, onRequestPermissionsResult or
        // onActivityResult can resume the same track and sound type.
        pendingTrackIndex = trackIndex;

        // Storage write permission is required before SetRingtoneService is started.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier denial; the explanation dialog comes first, and a positive
            // click makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The same listener serves both buttons and tells them apart by
                                // which.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used as the request code so
                                        // onRequestPermissionsResult can route the answer.
                                        ActivityCompat.requestPermissions(Audio226415.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining abandons the pending action.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog abandons the pending action too.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, so the system dialog is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Perform the operation now
            switch (requestCode)
            {
                // Maps request codes to RingtoneManager types; an unknown code does nothing.
                case REQUEST_SET_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Finished at once, so nothing stays pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains that the system settings need to be writable and opens the settings screen
     * if the positive button is clicked.
     *
     * @param requestCode The request code identifying the type of sound
     * @param trackIndex  The index of the track
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        // Stored for onActivityResult, which retries only if the settings screen granted write
        // access.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Same dialog helper; positive opens the system screen, negative or cancel abandons.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the per-app write-settings screen and awaits its result
                                // under REQUEST_MANAGE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package scheme makes the screen open for this app.
                                intent.setData(Uri.parse("package:com.brirolia.melivideoshot"));
                                Audio226415.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative clears both pending values.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears them too.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Starts the service that sets a track as a ringtone, notification or alarm sound.
     *
     * @param trackIndex   The index of the track
     * @param ringtoneType The RingtoneManager type of sound to set
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // phone available for ringtones; the first failure shows a toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The message names the sound type, such as ringtone or alarm sound.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        // An out-of-range index gives a null item and the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        else
            item = null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot become a sound file.
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need phone service; notification and alarm sounds proceed without it.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist folder and the RingtoneManager type, and reports
        // back with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brirolia.melivideoshot.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brirolia.melivideoshot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brirolia.melivideoshot.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gets the display name of a sound type.
     *
     * @param ringtoneType The RingtoneManager type of sound
     * @return The localized name of the sound type
     */
    private String getSoundTypeName(int ringtoneType)
    {
        // Assigned on every path that returns.
        int resId;

        // Alarm is tested first; ringtone and notification go through the switch.
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    // Callers pass only the three RingtoneManager types, so this throw marks any
                    // other value as a caller error.
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }

        // Resolved to the localized name.
        return getString(resId);
    }

    /**
     * Callback for ActivityCompat.requestPermissions().
     *
     * @param requestCode  The request code
     * @param permissions  The requested permissions
     * @param grantResults The grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each granted code resumes the stored track with the matching sound type; a denial does
        // nothing; an unknown code goes to the base class.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the stored index, because the callback does not carry the track.
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                // Same pattern for notification sounds.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, granted or not, so a stale request cannot run later.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Display a dialog explaining why a permission is needed.
     *
     * @param message The explanatory message to display in the dialog
     * @param l       The listener for the positive and negative buttons
     * @param c       The listener for cancellation of the dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c)
    {
        // Both buttons get the same listener; cancelling with back or outside touch goes to the
        // cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio226415.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(c)
                .create()
                .show();
    }

    /**
     * Displays the track info for the given item and stream metadata.
     *
     * @param item     The item to be displayed
     * @param metadata The stream metadata to be displayed, or {@code null}
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Clears the fetch state immediately, then posts the UI work to the handler so it runs on
        // the handler's thread whatever thread delivered the metadata.
        probeTask = null;
        pendingItem = null;

        // The handler is final and created with the activity, so this branch always runs.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(DIALOG_TRACK_GETTING_INFO);

                    // Stays empty without metadata, which hides that section.
                    String shoutcastInfo = "";
                    // Metadata is compared to the empty instance by reference, so only that object
                    // counts as empty.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        // Platform line separator between lines.
                        String eol = System.getProperty("line.separator");

                        // A stream title is added after a blank line; for example item "Radio X"
                        // with stream title "Song" gives "Radio X", an empty line, then "Song".
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds the lines online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each from resources.
                        shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        // Null or empty metadata shows only the item title.
                        trackInfoTitle = item.title;
                    }

                    // Live stream info has no artist, album or year; those sections are cleared so
                    // they are hidden.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog, because prepareDialog fills the views only while this
                    // is true.
                    showingTrackInfo = true;
                    // For example, empty metadata for a new URI records it in lastBadHtml, so the
                    // next info request for that URI skips the fetch and shows the title only.
                    Audio226415.this.showDialog(DIALOG_SHOW_TRACK_INFO);

                    // A stream whose status could not be read is not fetched again.
                    if (metadata == ShoutcastMetadata.empty() && isNewBadHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only the write-settings screen result is handled here; every result still goes to the
        // base class at the end.
        switch (requestCode)
        {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // Retry the action if the permission was granted
                if (canWriteSettings())
                {
                    // With write access granted, the stored action continues to the
                    // storage-permission step.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
                else
                {
                    // Reset the permission check status
                    permissionRequestCode = -1;
                    // Without write access, the pending action is dropped.
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        // Called for every request code, after local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles creation of dialogs requested by the application.
     *
     * @param dialogId The ID of the dialog that needs to be created
     * @return A reference to the requested dialog, or {@code null}
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Info dialogs are created once and then prepared each time they are shown.
        switch (dialogId)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The dialog's view is kept in trackInfoView so prepareDialog and
                // onSaveInstanceState can reach it.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a later save does not restore a
                // closed dialog.
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int btn)
                            {
                                // OK closes the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                // Back or outside touch closes it the same way.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_TRACK_GETTING_INFO:
            {
                // Indeterminate progress while tags or metadata are fetched.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Wait for cancellation and cancel the task
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancels the fetch only if one is running and removes the dialog so the next
                    // show creates it again.
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        // With no running task, the cancelled dialog is not removed.
                        if (probeTask != null)
                        {
                            probeTask.cancel(true);
                            probeTask = null;
                            pendingItem = null;

                            // Removing rather than dismissing forces a fresh onCreateDialog next
                            // time.
                            Audio226415.this.removeDialog(DIALOG_TRACK_GETTING_INFO);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Handles preparation of dialogs about to be shown by the application.
     *
     * @param dialogId The ID of the dialog about to be brought forward
     * @param dialog   A reference to the dialog about to be displayed
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // onPrepareDialog runs on every show, which is where info views are filled and fetches
        // start.
        super.onPrepareDialog(dialogId, dialog);
        // Shared with updateTrackInfoViews.
        prepareDialog(dialogId);
    }

    /**
     * Writes the track info fields into the views of the track info dialog.
     */
    void updateTrackInfoViews()
    {
        // Refreshes the info dialog views from the fields; does nothing when the dialog is not
        // showing.
        prepareDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * Clears the track info fields and the scroll offset.
     */
    void resetTrackInfo()
    {
        // Nulls hide every section in prepareDialog.
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = null;
        trackInfoShoutcast = trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops a pending metadata fetch.
     */
    void prepareTrackInfo()
    {
        // Cancels any running fetch and clears the pending item so no new fetch starts.
        if (probeTask != null)
        {
            probeTask.cancel(true);
            probeTask = null;
        }
        pendingItem = null;
    }

    /**
     * For the info dialog, fills views from the trackInfo fields; for the progress dialog, starts
     * the fetch that later opens the info dialog.
     */
    private void prepareDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Views exist only after onCreateDialog, and are filled only while the dialog is
                // meant to be shown.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // An empty title shows the track_has_no_title text.
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView detailView = trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a divider line and a text; all three show when the
                // field has text and are hidden with GONE when it is empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (detailView != null)
                    {
                        detailView.setText(trackInfoArtist);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (detailView != null)
                        detailView.setVisibility(View.GONE);
                }

                // Album uses the same show or hide pattern.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                detailView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (detailView != null)
                    {
                        detailView.setText(trackInfoAlbum);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (detailView != null)
                        detailView.setVisibility(View.GONE);
                }

                // Year uses the same pattern.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                detailView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (detailView != null)
                    {
                        detailView.setText(trackInfoYear);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (detailView != null)
                        detailView.setVisibility(View.GONE);
                }

                // Stream status text from showTrackInfo uses the same pattern.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (detailView != null)
                    {
                        detailView.setText(trackInfoShoutcast);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (detailView != null)
                        detailView.setVisibility(View.GONE);
                }

                // Description uses the same pattern; only this section restores scroll position.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                detailView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (detailView != null)
                    {
                        detailView.setText(trackInfoDescription);
                        detailView.setVisibility(View.VISIBLE);

                        // Posting defers scrollTo until after layout; applied earlier, the offset
                        // would be clamped against an unmeasured view.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (detailView != null)
                        detailView.setVisibility(View.GONE);
                }
            }
            break;

            case DIALOG_TRACK_GETTING_INFO:
            {
                // A pending item starts a fetch; with none, the dialog is removed on the next
                // handler turn.
                if (pendingItem != null)
                {
                    // Captured as final so the callbacks below refer to this item even after
                    // pendingItem changes.
                    final AudioItem item = pendingItem;

                    // Live streams get stream metadata; other tracks get their tags read.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose URI is recorded in lastBadHtml is not fetched again.
                        if (isNewBadHtml(item.uri))
                        {
                            // Kept pending while the fetch runs.
                            pendingItem = item;

                            // Fetch the stream metadata
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener()
                            {
                                // The result goes to showTrackInfo, which posts the UI work.
                                @Override
                                public void onMetadataFetched(ShoutcastMetadata metadata)
                                {
                                    // Passes both item and metadata on.
                                    showTrackInfo(item, metadata);
                                }
                            });
                            // Stored before execute so the dialog's cancel listener can cancel it.
                            probeTask = task;
                            // The stream URI is the task's input.
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Shows the item with empty metadata at once, without a fetch.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        // Kept pending while tags are read.
                        pendingItem = item;

                        // Shared by the asset and file tasks; it clears fetch state, removes the
                        // progress dialog, fills the fields and shows the info dialog.
                        MetadataTask.TagsListener callback = new MetadataTask.TagsListener()
                        {
                            // Receives title, album, artist and year strings from the task.
                            @Override
                            public void onTagsRead(String title, String album, String artist, String year)
                            {
                                // Cleared first so no cancel or restart refers to the finished
                                // task.
                                probeTask = null;
                                pendingItem = null;
                                // Removed before showing the info dialog.
                                removeDialog(DIALOG_TRACK_GETTING_INFO);

                                // An empty tag title falls back to the playlist title; for example
                                // a null title tag on item "Intro" shows "Intro".
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                // Tag results carry no stream status, so that section is hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                // Needed before showDialog so prepareDialog fills the views.
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };

                        // Assets open through AssetManager; other items pass their uri to a file
                        // task.
                        if (item.isAsset())
                        {
                            // Read the tags of an asset
                            AssetFetchTask task = new AssetFetchTask(callback);
                            // Stored before opening the asset so cancellation can reach it.
                            probeTask = task;

                            try
                            {
                                // Open the asset file
                                String filename = item.uri,
                                        path = playlist.folder;

                                // With a non-empty folder, the asset path becomes folder, slash,
                                // uri.
                                if (path != null && !"".equals(path))
                                    filename = path + "/" + filename;

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                // The task reads tags from the descriptor.
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // The trace is printed, and the item is still shown with its
                                // playlist fields.
                                e.printStackTrace();
                                // Fetch state is cleared since no task runs.
                                probeTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Null metadata shows title and description only.
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        // Read the tags of a file
                        else
                        {
                            // Tags of a non-asset item are read from its uri.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            probeTask = task;
                            // The callback above handles the result.
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, removal is posted so it runs after the show has
                    // finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Audio226415.this.removeDialog(DIALOG_TRACK_GETTING_INFO);
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Checks whether the given URL differs from the last URL that returned bad HTML.
     *
     * @param html The URL to compare
     * @return {@code true} if {@code html} is not {@code null} and differs from the last bad one;
     *         otherwise {@code false}
     */
    private boolean isNewBadHtml(String html)
    {
        // Null gives false, so a missing uri never triggers a fetch; for example if lastBadHtml
        // holds "a", "b" gives true and "a" false.
        if (html != null && !html.equals(lastBadHtml))
            return true;

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ID carries the track index and group ID the action, both set in onCreateTrackMenu.
        AudioItem menuItem = null;
        Intent playIntent, svcIntent;
        boolean logEvent = false;

        int trackIndex = item.getItemId();
        // Items without a track index belong to the base class.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Perform the specified action
        switch (item.getGroupId())
        {
            // Sets pendingItem and shows the progress dialog, whose preparation starts the fetch.
            case CTX_MENU_GROUP_TRACK_INFO:
                // Without a list, nothing happens but the item counts as handled.
                if (playlist != null)
                {
                    menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null)
                    {
                        menuItem.type.isLiveStream();

                        // Start the progress dialog
                        pendingItem = menuItem;
                        // onPrepareDialog for this ID reads pendingItem and starts the right task.
                        showDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                }
                break;

            // Write-settings access is checked first; with it granted, the storage-permission step
            // follows, otherwise the settings explanation is shown.
            case CTX_MENU_GROUP_RINGTONE:
                if (showRingtoneAction)
                {
                    // Before API 23 canWriteSettings always returns true.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    else
                        showWriteSettingsDialog(REQUEST_SET_RINGTONE, trackIndex);
                }
                break;

            case CTX_MENU_GROUP_NOTIFICATION:
                if (showNotificationAction)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    else
                        showWriteSettingsDialog(REQUEST_SET_NOTIFICATION, trackIndex);
                }
                break;

            case CTX_MENU_GROUP_ALARM:
                if (showAlarmAction)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
                    else
                        showWriteSettingsDialog(REQUEST_SET_ALARM, trackIndex);
                }
                break;

            // The share text comes from buildTrackDescription; toasts explain a missing list or
            // item.
            case CTX_MENU_GROUP_SHARE:
                if (showShareAction)
                {
                    String shareText = "";

                    // Stays null when any step fails, so no chooser opens.
                    svcIntent = null;

                    if (playlist != null)
                    {
                        menuItem = playlist.getItem(trackIndex);
                        if (menuItem != null)
                        {
                            // Always a listening_to text, so the app-name fallback below applies
                            // only if that template yields an empty string.
                            shareText = buildTrackDescription(menuItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));

                            svcIntent = new Intent(Intent.ACTION_SEND);
                            svcIntent.setType("text/plain");
                            svcIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (svcIntent != null)
                        startActivity(svcIntent);
                }
                break;

            // Play next applies only to cacheable, non-live items: the track is downloaded and a
            // stored play intent starts it once the download finishes.
            case CTX_MENU_GROUP_PLAY_NEXT:
                if (playlist != null)
                {
                    menuItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be cached are skipped silently.
                    if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream())
                    {
                        // Get a request code for the pending intent
                        int code = IdGenerator.next();

                        // Set up the item to be played after it is downloaded to cache
                        String title = menuItem.title;

                        // Create the play intent
                        Intent playNowIntent = new Intent("com.brirolia.melivideoshot.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries index, player type, playlist ID, the manager's
                        // action prefix and the title, so the service can find the track later.
                        playNowIntent.putExtra("com.brirolia.melivideoshot.extra.TRACK_INDEX", trackIndex);
                        playNowIntent.putExtra("com.brirolia.melivideoshot.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playNowIntent.putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_ID", playlist.id);
                        // The prefix identifies this activity's playlist manager.
                        playNowIntent.putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio226415_PlaylistManager.getActionPrefix());
                        // The title is added only when present.
                        if (title != null && !title.isEmpty())
                            playNowIntent.putExtra("com.brirolia.melivideoshot.extra.TITLE", title);

                        // Set up a pending intent for loading the playlist
                        Intent loadIntent = Audio226415_PlaylistManager.createLoadIntent(this, "Audio226415_playlist.json");
                        // Wraps a load request so the service can reload this playlist from its
                        // JSON file; a fresh request code keeps it separate from other pending
                        // intents.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playNowIntent.putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // Pending intents with the same request code and equivalent intent are
                        // shared, so a new code from IdGenerator gives each download its own play
                        // intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                code,
                                playNowIntent,
                                0);

                        // A null pending intent shows a toast instead of downloading.
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same data.
                            if (cacheService != null)
                            {
                                // Download the item and play it afterwards
                                cacheService.download(menuItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // Download the item through the cache service
                                Intent intent = new Intent("com.brirolia.melivideoshot.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                // Source URI, auto-play flag and the pending play intent.
                                intent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", menuItem.uri);
                                intent.putExtra("com.brirolia.melivideoshot.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirolia.melivideoshot.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            // Only a started download counts as a logged play event.
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case CTX_MENU_GROUP_PLAY_LATER:
                if (playlist != null)
                {
                    menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream())
                    {
                        // Only a bound service is called directly.
                        if (cacheService != null)
                        {
                            // Add the item to the download queue
                            cacheService.enqueueDownload(menuItem.uri);
                        }
                        else
                        {
                            // Download the item through the cache service
                            svcIntent = new Intent("com.brirolia.melivideoshot.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            // Same URI extra as the play-next path.
                            svcIntent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", menuItem.uri);
                            svcIntent.putExtra("com.brirolia.melivideoshot.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;

            // Runs only while the cache service is bound; there is no intent fallback.
            case CTX_MENU_GROUP_CACHE_NOW:
                // Both list and service must exist.
                if (playlist != null && cacheService != null)
                {
                    menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null)
                    {
                        cacheService.download(menuItem.uri, false, false, null);
                    }
                }
                break;

            // Removes the cached copy directly or through a DELETE intent.
            case CTX_MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null)
                {
                    menuItem = playlist.getItem(trackIndex);
                    if (menuItem != null)
                    {
                        // A bound service is called directly.
                        if (cacheService != null)
                        {
                            cacheService.removeCached(menuItem.uri);
                        }
                        else
                        {
                            // Delete the cached file through the cache service
                            svcIntent = new Intent("com.brirolia.melivideoshot.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            // The item's URI identifies the cached file.
                            svcIntent.putExtra("com.brirolia.melivideoshot.extra.FROM_URI", menuItem.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;

            // Both play-now groups start the same track through playTrack.
            case CTX_MENU_GROUP_PLAY_TRACK_NOW:
            case CTX_MENU_GROUP_PLAY_TRACK_NOW2:
                playTrack(trackIndex);
                logEvent = true;
                break;

            // Pause, stop and reset touch the player only when the service holds this list and the
            // row is its current track.
            case CTX_MENU_GROUP_PAUSE:
                // Other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    // Same reset as playTrack before sending the control intent.
                    audioService.repeatCounter = 0;
                    audioService.setResumeFlag(false);
                    // Pause the service
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            // Same guard as pause.
            case CTX_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    // Same reset before stop.
                    audioService.repeatCounter = 0;
                    audioService.setResumeFlag(false);
                    // Stop the service
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            // For the current track, rewinds the player and zeroes its cache progress; for any
            // other row only the cache progress is zeroed, which needs the bound cache service.
            case CTX_MENU_GROUP_RESET:
                if (audioService != null && playlist != null)
                {
                    // Rows are redrawn only when something changed.
                    boolean needUpdate = false;

                    // Uses the same current-track test as pause and stop.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        // Reset before seeking.
                        audioService.repeatCounter = 0;
                        audioService.setResumeFlag(false);
                        // Rewind the current track
                        audioService.seekTo(0);

                        // Keeps the stored resume point in line with the rewind.
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        needUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        // Another row only loses its stored progress.
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        needUpdate = true;
                    }

                    // Redraws so progress indicators update.
                    if (needUpdate)
                    {
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every known group returns true, even when its guards did nothing.
        return true;
    }

    /**
     * Shows the given text in the shared toast.
     *
     * @param text The text to show
     */
    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0)
        {
            // Created once with empty text, then reused.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                // Updates the text and shows it again.
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; it stays unset while the control bar is missing.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Same lazy lookup; blinking and stopBlinking depend on this cached view.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded before the view lookup, so saved state keeps the title even without
     * the view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Shows either the pause or the play button.
     *
     * @param playing {@code true} if playback is running
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this playlist; for example, playing a different list
        // shows play.
        boolean showPause = playing && isPlayingThisPlaylist();

        // Looked up again if onCreate missed the button.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks whether the service is playing the playlist of this activity.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a list isSameAs ours, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // API 23 and later need explicit write-settings access; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as lacking it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     */
    private void startRefreshAction()
    {
        // Without the menu item yet, the request is kept as showProgressWhenReady and applied in
        // onCreateOptionsMenu.
        boolean pending;

        // With the item present, its action view becomes the progress layout and nothing is left
        // pending.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        showProgressWhenReady = pending;
    }

    /**
     * Restores the refresh icon and drops any pending request.
     */
    private void stopRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        showProgressWhenReady = false;
    }

    /**
     * Sets the bar and the time text to the start.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Updates the seek bar, times, title and buttons from the player service.
     */
    private void updatePlayerControls()
    {
        // Re-queried on each call; without a seek bar nothing else is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // A service holding this list enables the bar and reads track data; any other case resets
        // everything to the idle state.
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            // Max, title, position and total time are set only when a current track exists.
            if (audioService.hasCurrentTrack())
            {
                // Max in service time units, the same units as the position values.
                seekBar.setMax(audioService.getDuration());
                // Title reloads when there is no cached view, no status, or only the placeholder.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // -1 means no position, shown as 0 and 0:00.
                int pos = audioService.getCurrentPosition();
                String time;
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    time = TimeFormat.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                // Unknown duration -1 shows 0:00.
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                // Starts the one-second position polling while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Without a current track the bar is enabled but stays at 0.
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call; it only reacts to user drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Seeks only when the service holds this list, while the time text follows the
                    // drag in any case.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            // Buttons reflect the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle state: disabled bar, zeroed times, placeholder title, no blinking, and rows
        // redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void startBlinking()
    {
        // The blinker is a final field and never null, so this always starts.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Only acts once the time view is cached; the view is then left visible.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the player service, keeping its current track.
     *
     * @param newList The loaded playlist
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // Adjusts a freshly loaded list so the service keeps its current track, then hands the
        // list to the service.
        if (audioService != null && newList != null)
        {
            // With no service list, the new list goes over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // A static preparation step on Playlist runs before comparing.
                Playlist.prepare();
                // If the service list does not match the old local list, the new one is taken over
                // only when isSameAs it; otherwise the method returns and the service keeps its
                // own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newList))
                        return;

                    // The service list's current index is used if it still points at the playing
                    // track.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first by item, then
                    // by uri.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // For example, a playing item at index 7 of the new list gives index
                            // 7.
                            index = newList.indexOf(current);
                            if (index == -1)
                                index = newList.indexOfUri(current.uri);
                        }
                        else
                        {
                            // No current item means no index.
                            index = -1;
                        }
                    }

                    // Invalid or -1 indices leave the new list's index as it was.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new list.
                newList.playerState = audioService.getState();
            }
            // The service takes the new list and its repeat counter is zeroed.
            audioService.setPlaylist(newList);
            audioService.repeatCounter = 0;
        }
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param path The cache path of the file
     */
    private boolean isCachedFileAvailable(String path)
    {
        // True only with a bound cache service, a non-empty path and an existing file;
        // CacheSyncTask calls it from its worker thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    @Override
    protected void setContentView()
    {
        // The layout that contains the control stub and the recycler list.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while registered
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.brirolia.melivideoshot.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.brirolia.melivideoshot.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's replies: LOADED and EXPANDED install the list, NOT_LOADED falls back
     * to expanding, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Cleared when the service should not receive the new list.
            boolean updateService = true;

            if ("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // && binds tighter than ||: no service, or a service holding a different list,
                // means no update.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // Modes are read before the list is replaced, since they can fall back to the
                // list's fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedList = Audio226415_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    // The loaded list replaces the local one and takes the saved modes.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced with the service before the adapter swap.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if (updateService)
                    {
                        // Hands the service the list when it held none or the same list.
                        audioService.setPlaylist(playlist);
                        audioService.repeatCounter = 0;
                    }
                    // Refreshes controls, and blinks if the service is paused on this list.
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }

            // A failed load falls back to building the list from resources.
            if ("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same installation as LOADED, without saving, since expansion saved already, and
            // without a control refresh.
            if ("com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same condition as in LOADED.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist expandedList = Audio226415_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.repeatCounter = 0;
                    }
                }
                // Stops the spinner even if no list came back.
                stopRefreshAction();
                return;
            }

            // SAVED needs no action; only ERROR is handled.
            if (!"com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is optional.
                String status = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf needs the name of a PlaylistStatus constant, and throws for an
                    // unknown name.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            // Only expansion errors stop the spinner.
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this list, updating buttons, times,
     * title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Checked after the list test.
            String action = intent.getAction();
            // Broadcasts about another activity's list are ignored.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.brirolia.melivideoshot.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf needs a PlaybackState name; a null or unknown extra throws.
                String state = intent.getStringExtra("com.brirolia.melivideoshot.extra.STATE");
                intent.getIntExtra("com.brirolia.melivideoshot.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows pause and resets progress before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and blanks the title unless it is already the
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing reloads everything through updatePlayerControls, which also restarts
                    // the polling.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws rows after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Sets the bar and time from the broadcast position.
            if ("com.brirolia.melivideoshot.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing position defaults to 0.
                    int position = intent.getIntExtra("com.brirolia.melivideoshot.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            // Empty text shows the no_track placeholder; while stopped, new text is blanked unless
            // the title is already the placeholder.
            if ("com.brirolia.melivideoshot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.brirolia.melivideoshot.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED needs nothing here; ERROR shows its message as the title.
            if (!"com.brirolia.melivideoshot.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirolia.melivideoshot.broadcast.ERROR".equals(action))
            {
                // Missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.brirolia.melivideoshot.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads the activity's playlist and services through it from
         * its worker thread.
         */
        Audio226415 activity;

        /**
         * Runs off the main thread and reconciles each row's cache state with the files, and with
         * the player when bound; the result says whether any row changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            // Needs a playlist and a bound cache service, otherwise it returns false.
            if (list != null && activity.cacheService != null)
            {
                // Storage and download conditions are read once per run.
                boolean storageReady = CacheConditions.isStorageReady();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When another list is playing, rows compare against AudioItem.empty() and are
                    // not treated as current.
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked per row, so onStop's cancel ends the loop.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Only rows with cache entries are reconciled against their files.
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked cached loses that mark if storage is not ready or
                                // its file is gone.
                                if (cacheItem.cached)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED row without the cached mark gets the mark when
                                    // the file exists, or goes back to READY.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.READY);
                                    changed = true;
                                }

                                // The state comes from the snapshot taken before the updates
                                // above.
                                CacheItem.CacheStatus state = cacheItem.state;
                                // Queued rows are re-queued when downloads are allowed, if they
                                // are cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentList || !isCurrent))
                                {
                                    // A row marked playing or streaming that is not the service's
                                    // current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED; a stopped
                            // player leaves it unchanged.
                            if (isCurrentList && isCurrent)
                            {
                                CacheItem.CacheStatus playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playState = CacheItem.CacheStatus.STREAMING;
                                    else
                                        playState = CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    // Neither playing nor paused means stopped, so the row is
                                    // skipped.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playState = CacheItem.CacheStatus.PAUSED;
                                }
                                // Recorded as a change, so rows redraw.
                                activity.cacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file reconciliation runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A row whose file is present keeps its state.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.filePath))
                                        continue;
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED rows are checked.
                                    if (cacheItem.state != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.READY);
                                }
                                // Each reconciled row counts as a change.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the generic AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
