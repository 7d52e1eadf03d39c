/*
 * Exercises Playlist on its own, with no screen. The tests cover how moveToNext and moveToPrevious
 * change the current index under each repeat mode, and how shuffle changes play order while
 * getItem keeps list order. They also cover how PlaylistExpander builds a list from files and
 * nested playlist files, and how PlaylistStorage writes a list and reads it back. Lists are built
 * from file names under Audio226415/test, and build returns null when it cannot produce a list.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The playlist's rules: moving with each repeat mode, shuffling, expanding and storing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses each name as both file and title, with empty description and type arrays shorter than
     * files, which addTracks accepts; addTracks returns the expander so build can be chained.
     */
    private Playlist.PlaylistExpander expander(String... files)
    {
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(app);
        // The folder is set on the field here, while other tests pass the same folder to the
        // two-argument constructor.
        exp.path = "Audio226415/test";
        return exp.addTracks(files, files, new String[0], new String[0]);
    }

    /**
     * A three-track list a, b, c with the given repeat mode and current index; the index may be
     * -1, as the none case below uses.
     */
    private Playlist list(Playlist.RepeatMode mode, int current)
    {
        Playlist playlist = expander("a.wav", "b.wav", "c.wav").build();
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        // OFF stops at both ends: from 1, next gives 2 and a second next returns false; previous
        // goes back to 1, and from 0 previous returns false.
        Playlist off = list(Playlist.RepeatMode.OFF, 1);
        assertTrue(off.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertTrue(off.moveToPrevious());
        assertEquals(1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());

        // ALL_TRACKS wraps both ways: from index 2 of three, next goes to 0, and previous from 0
        // goes back to 2.
        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());

        // One track repeats when it finishes, but the user still moves on
        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, 1);
        // A completed track keeps index 1, while a manual next moves on to 2 and previous returns
        // to 1.
        assertTrue(one.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.moveToPrevious());
        assertEquals(1, one.getCurrentIndex());

        // From index -1 a manual next lands on 0, the first track.
        Playlist none = list(Playlist.RepeatMode.OFF, -1);
        assertTrue(none.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, none.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne()
    {
        String[] files = new String[12];
        for (int i = 0; i < files.length; i++)
            files[i] = i + ".wav";
        Playlist playlist = expander(files).build();
        playlist.shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
        // The current index is set before shuffle so shuffle keeps track 5 first in play order;
        // getItem still indexes the list order, as 0.wav at index 0 shows.
        playlist.setCurrentIndex(5);
        playlist.shuffle();

        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // The loop ends only when moveToNext returns false after every track has played, so twelve
        // tracks give twelve entries, each index once.
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
            played.add(playlist.getCurrentIndex());
        assertEquals(5, (int) played.get(0));
        List<Integer> sorted = new ArrayList<>(played);
        Collections.sort(sorted);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", sorted.toString());
        assertEquals("0.wav", playlist.getItem(0).uri);
    }

    @Test
    public void aListExpandedThenSetToShufflePlaysEachTrackOnceOutOfOrder()
    {
        // As the managers expand and the screen then sets the mode from its preferences
        String[] files = new String[20];
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < files.length; i++)
        {
            files[i] = i + ".wav";
            listOrder.add(i);
        }
        // No current index is set and shuffle is never called, and null description and type
        // arrays are passed; setting shuffleMode alone must make moveToNext pick a random order
        // starting from no track, so all 20 indices end up in played.
        Playlist playlist = new Playlist.PlaylistExpander("Audio226415/test", "Test").addTracks(files, files, null, null).build();
        playlist.shuffleMode = Playlist.PlaylistOrder.SHUFFLE;

        List<Integer> played = new ArrayList<>();
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
            played.add(playlist.getCurrentIndex());
        // An order equal to list order turns up by chance once in 20! shuffles, so the inequality
        // is a firm check that an order was picked.
        assertNotEquals(listOrder, played);
        Collections.sort(played);
        assertEquals(listOrder, played);
    }

    @Test
    public void storageRoundTripKeepsTracksOrderAndCurrentTrack() throws Exception
    {
        Playlist saved = list(Playlist.RepeatMode.ALL_TRACKS, 2);
        saved.name = "Mine";
        saved.shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
        saved.shuffle();
        // The artist is changed after shuffle and before writing, so the round trip must also
        // carry a field set by hand.
        saved.getItem(0).artist = "Artist";
        // Taken before writing, so the timestamp that writePlaylist puts in the header must be at
        // or after it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(saved).writePlaylist(app, "round.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // readHeader must come first: readPlaylist is given no file name and reads the file
        // readHeader opened.
        storage.readHeader(app, "round.json");
        assertTrue(storage.timestamp >= before);
        Playlist read = storage.readPlaylist(app);

        // Track set and order are checked separately, so the shuffled order has to survive the
        // file as well as the tracks themselves.
        assertTrue(read.matches(saved));
        assertTrue(read.hasSameOrder(saved));
        assertEquals("Mine", read.name);
        // The folder read back is Audio226415, although the list was built from Audio226415/test.
        assertEquals("Audio226415", read.folder);
        assertEquals("Artist", read.getItem(0).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    }

    @Test
    public void expansionReadsThePlaylistFileAndFailsOrStopsWithoutOne()
    {
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander("Audio226415/test", "Test");
        // The second entry has type playlist and is replaced by the tracks of evening_set.m3u. One
        // asset plus two nested tracks gives three items, with soft_rain.wav at index 1 and the
        // description Evening on the last one.
        Playlist expanded = exp.addTracks(new String[] {"low_hum.wav", "evening_set.m3u"}, new String[] {"Hum", "Set"},
                new String[] {"", "Evening"}, new String[] {"asset", "playlist"}).build();
        assertEquals(3, expanded.size());
        assertEquals("soft_rain.wav", expanded.getItem(1).uri);
        assertEquals("Evening", expanded.getItem(2).description);

        // A playlist file that cannot be found makes build return null.
        assertNull(expander("missing.m3u").build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(app);
        // Cancelling even before addTracks makes build return null, and isCancelled stays true
        // afterwards.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[] {"a.wav"}, null, null, null).build());
        assertTrue(cancelled.isCancelled());
    }
}
