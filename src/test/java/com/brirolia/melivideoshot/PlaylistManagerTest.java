/*
 * Tests four playlist managers, Audio226411, Audio226412, Audio226415 and Audio226419, through the
 * intents they answer and the local broadcasts they send back. run registers a receiver for a
 * manager's five broadcast actions, starts the manager with an action and extras, lets the work
 * run with AppStart.settle, and returns the broadcasts heard as short strings such as
 * "PLAYLIST_NOT_LOADED STALE". hold sets the same current playlist in every manager beforehand,
 * and file, expand and pending build the extras and playlists that the actions need. The tests
 * cover loading stale, missing and malformed files, cancelling an expansion before it runs,
 * expanding for a waiting player, failing with no playlist, and a full expand, save and load for
 * each manager.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers answer LOAD, EXPAND, SAVE and CANCEL with their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The common prefix of the managers' extra keys; STATUS, FILENAME and the rest are appended to
     * it.
     */
    private static final String EXTRA = "com.brirolia.melivideoshot.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by run's receiver and cleared at the start of each run.
     */
    private final List<String> heard = new ArrayList<>();

    private static final String[] MANAGERS = {"Audio226411", "Audio226412", "Audio226415", "Audio226419"};

    @Before
    public void reset()
    {
        hold(null);
    }

    /** Gives every manager the same current playlist. */
    private static void hold(Playlist playlist)
    {
        Audio226411_PlaylistManager.setCurrentPlaylist(playlist);
        // Audio226412's manager calls its current playlist the loaded one, so its setter differs.
        Audio226412_PlaylistManager.setLoadedPlaylist(playlist);
        Audio226415_PlaylistManager.setCurrentPlaylist(playlist);
        Audio226419_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** The intent that asks the manager for an action, with the given extras. */
    private Intent request(String manager, String action, Intent extras) throws ClassNotFoundException
    {
        // Copies the given extras and sets an action under the manager's own prefix, along with
        // the manager class found by name in this package.
        return new Intent(extras).setAction("com.brirolia.melivideoshot." + manager + ".PlaylistManager.action." + action)
                .setClass(app, Class.forName(getClass().getPackage().getName() + "." + manager + "_PlaylistManager"));
    }

    /** Starts the manager of the prefix with an action and returns what it broadcast. */
    private List<String> run(String manager, String action, Intent extras) throws Exception
    {
        // Every broadcast action for the manager is this prefix plus "broadcast." plus a name.
        final String prefix = "com.brirolia.melivideoshot." + manager + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // prefix.length() + 10 drops the prefix and the ten characters of "broadcast.", so
                // "...PlaylistManager.broadcast.ERROR" with status CANCELLED_EXPANDING is heard as
                // "ERROR CANCELLED_EXPANDING".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        heard.clear();
        app.startService(request(manager, action, extras));
        AppStart.settle();
        // Unregistering after settle limits what is heard to the broadcasts of this one action.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A copy, because heard is cleared by the next run.
        return new ArrayList<>(heard);
    }

    private static Intent file(String name, long maxAge)
    {
        return new Intent().putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(String name)
    {
        // With SAVE_AFTER_EXPANDING set, a successful expansion sends both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED; the resource arrays are Audio226415's tracks whichever manager receives
        // them.
        return new Intent().putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio226415_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio226415_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio226415_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio226415_track_types);
    }

    private Playlist pending()
    {
        // A playlist with a path and a name but not yet expanded, standing in the managers as the
        // list that EXPAND works on.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(app);
        exp.path = "Audio226415/playlist";
        exp.name = "Shipped";
        return exp.build();
    }

    private void write(String name, String text) throws Exception
    {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadTellsStaleMissingAndMalformedFilesApart() throws Exception
    {
        // A timestamp of 1 is far older than the one-day maximum age, so this load is STALE rather
        // than NOT_FOUND.
        write("old.json", "{\"timestamp\":1,\"playlist\":{}}");
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run("Audio226415", "LOAD", file("old.json", 86400000L)).toString());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run("Audio226415", "LOAD", file("none.json", 0L)).toString());

        // A fresh timestamp passes the age check, so the ERROR_LOADING comes from items not being
        // a list, and the current playlist stays null.
        write("bad.json", "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"items\":5}}");
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run("Audio226415", "LOAD", file("bad.json", 0L)).toString());
        assertEquals(null, Audio226415_PlaylistManager.getCurrentPlaylist());

        // A truncated file met by the manager's own load intent, as the play-now handler sends it
        write("Audio226415_playlist.json", "{\"timestamp\":" + System.currentTimeMillis() + ",\"play");
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run("Audio226415", "LOAD",
                Audio226415_PlaylistManager.createLoadIntent(app, "Audio226415_playlist.json")).toString());
        // A failed load must also clear the manager's loading status.
        assertFalse(Audio226415_PlaylistManager.isLoading(app));
    }

    @Test
    public void cancelBeforeTheWorkerRunsCancelsTheExpansionOnce() throws Exception
    {
        Playlist pending = pending();
        hold(pending);
        for (String manager : MANAGERS)
        {
            // Only queued: CANCEL is sent before settle, so it arrives before the expansion runs.
            app.startService(request(manager, "EXPAND", expand("p.json")));

            // Exactly one broadcast is heard, the cancel error, without a later PLAYLIST_EXPANDED
            // or PLAYLIST_SAVED from the cancelled work.
            assertEquals(manager, "[ERROR CANCELLED_EXPANDING]", run(manager, "CANCEL", new Intent()).toString());
        }
        // The cancelled expansion leaves the held playlist object in place.
        assertSame(pending, Audio226415_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandHandsTheExpandedListToAPlayerWaitingForIt() throws Exception
    {
        for (String manager : MANAGERS)
        {
            Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(app);
            // A different path for each manager gives each round its own playlist id.
            exp.path = "Audio226415/" + manager;
            Playlist waitedFor = exp.build();
            hold(waitedFor);
            Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra("com.brirolia.melivideoshot.extra.TRACK_INDEX", 2)
                    .putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_ID", waitedFor.id)
                    .putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_MANAGER_PREFIX",
                            "com.brirolia.melivideoshot." + manager + ".PlaylistManager.")
                    .putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, manager.hashCode(), request(manager, "EXPAND", expand("")), 0));
            app.startService(play);
            AppStart.settle();

            AudioService player = AppStart.service(AudioService.class);
            assertTrue(manager, player.isPlaying());
            assertEquals(manager, waitedFor.id, player.getPlaylist().id);
            // Index 2 of the expanded list is High Chirp, the same track the player screen shows
            // for row 2.
            assertEquals(manager, "High Chirp", player.getCurrentItem().title);
        }
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception
    {
        // With no playlist held, both EXPAND and SAVE answer with an ERROR broadcast.
        assertEquals("[ERROR ERROR_EXPANDING]", run("Audio226415", "EXPAND", expand("p.json")).toString());
        assertEquals("[ERROR ERROR_SAVING]", run("Audio226415", "SAVE", file("p.json", 0L)).toString());
    }

    @Test
    public void eachOtherManagerExpandsSavesAndLoadsUnderItsOwnPrefix() throws Exception
    {
        Audio226411_PlaylistManager.setCurrentPlaylist(pending());
        Audio226412_PlaylistManager.setLoadedPlaylist(pending());
        Audio226419_PlaylistManager.setCurrentPlaylist(pending());
        for (String manager : new String[] {"Audio226411", "Audio226412", "Audio226419"})
        {
            String name = manager + ".json";
            assertEquals(manager, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(manager, "EXPAND", expand(name)).toString());
            assertEquals(manager, "[PLAYLIST_SAVED]", run(manager, "SAVE", file(name, 0L)).toString());
            // A 60-second maximum age accepts the file just saved.
            assertEquals(manager, "[PLAYLIST_LOADED]", run(manager, "LOAD", file(name, 60000L)).toString());
        }
        // All three managers read the five Audio226415 tracks, so the list size, the title at
        // index 4 and the folder name match those resources.
        assertEquals(5, Audio226411_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Two Tone", Audio226412_PlaylistManager.getLoadedPlaylist().getItem(4).title);
        assertEquals("Audio226415", Audio226419_PlaylistManager.getCurrentPlaylist().folder);
    }
}
