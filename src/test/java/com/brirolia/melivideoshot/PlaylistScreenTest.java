/*
 * Drives the audio screen and checks how its playlist is obtained, judging by the broadcasts the
 * playlist manager sends and the rows the list shows. On a first start the list is expanded and
 * saved. On a later start it is read back from the saved file. From the refresh menu item it is
 * expanded again. Each test records only the suffix of each broadcast action in heard, so the
 * order of events can be compared as one string. The manager's static current playlist is cleared
 * before each test so no list carries over from an earlier one.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The audio screen's playlist: loaded, expanded, saved and refreshed through its manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaylistScreenTest
{
    /**
     * Every registered action starts with this prefix, and the receiver strips it, so PREFIX +
     * "PLAYLIST_SAVED" is stored in heard as "PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.brirolia.melivideoshot.Audio226415.PlaylistManager.broadcast.";
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            heard.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    /**
     * Set by open and used by close, so every test must call open at least once or close would
     * call pause on a null controller.
     */
    private ActivityController<Audio226415> controller;

    @Before
    public void listen()
    {
        // Forgetting the in-memory list makes open obtain a playlist itself, by loading or
        // expanding, instead of reusing one held from an earlier test.
        Audio226415_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + b);
        // An intent that carries the default category only matches a filter that lists it, so the
        // category is added alongside the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void close()
    {
        // The screen is destroyed and left to settle before the receiver is removed;
        // secondStartLoadsTheSavedFile calls close and listen by hand between two opens, so these
        // two steps must stay symmetric.
        controller.pause().stop().destroy();
        AppStart.settle();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private Audio226415 open()
    {
        controller = AppStart.open(Audio226415.class, null);
        return controller.get();
    }

    /** The titles of the rows the list shows. */
    private static List<String> rows(Audio226415 screen)
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so this lists the rows laid out on screen; the five-row
        // expectations rely on the fixed screen size in @Config.
        for (int i = 0; i < recycler.getChildCount(); i++)
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        return titles;
    }

    @Test
    public void firstStartExpandsSavesAndShowsTheShippedList()
    {
        Audio226415 screen = open();

        // With no saved file on a first start, the manager reports not loaded, then expands the
        // shipped list, then saves it, in exactly that order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals("[Morning Bell, Low Hum, High Chirp, Soft Rain, Two Tone]", rows(screen).toString());
        assertTrue(new File(screen.getFilesDir(), "Audio226415_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio226415_PlaylistManager.getStatus(screen));
    }

    @Test
    public void secondStartLoadsTheSavedFile()
    {
        open();
        // A restart by hand: tear down, drop the in-memory list so the file must be read,
        // re-register the receiver and clear the first start's events so only the second start is
        // checked.
        close();
        Audio226415_PlaylistManager.setCurrentPlaylist(null);
        listen();
        heard.clear();

        Audio226415 screen = open();

        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, rows(screen).size());
    }

    @Test
    public void refreshExpandsAgainWithProgressShownThenStopped()
    {
        Audio226415 screen = open();
        heard.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        // Right after the item is chosen it shows a progress action view; once the work settles
        // the view is gone and the list has been expanded and saved again.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        AppStart.settle();

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertNull(refresh.getActionView());
        assertEquals(5, rows(screen).size());
    }
}
