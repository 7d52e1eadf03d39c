/*
 * Tests the Audio226415 screen's player controls together with AudioService. Each test opens the
 * screen with no current playlist held by its manager, then acts through row taps, button clicks,
 * options-menu items or intents sent to the service, and lets queued work run with
 * AppStart.settle. The main looper's clock is advanced with idle to observe the seek bar and time
 * text updating each second, the 500 ms blink of a paused time, and track completion after five
 * seconds. Assertions read the screen's views, its SharedPreferences and the service's state, so
 * they test that screen and service stay in agreement.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The player: the rows, the music controls and the service behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    private ActivityController<Audio226415> controller;
    private Audio226415 screen;
    private AudioService service;

    @Before
    public void open()
    {
        // Clearing the manager's held playlist means the opened screen starts from its own
        // playlist, not one left by an earlier test.
        Audio226415_PlaylistManager.setCurrentPlaylist(null);
        controller = AppStart.open(Audio226415.class, null);
        screen = controller.get();
        service = AppStart.service(AudioService.class);
    }

    /**
     * Lays the list out at its current size before looking up the row, because
     * findViewHolderForAdapterPosition returns only rows that are bound and laid out.
     */
    private void tapRow(int index)
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(index);
        // Measures EXACTLY at the recycler's current width and height, so the scroll to index is
        // applied without changing the size.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppStart.settle();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        AppStart.settle();
    }

    private void menu(int id)
    {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        AppStart.settle();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Moves the main looper's clock forward by the given time and runs everything due in that
     * time, such as the per-second updates and the blink.
     */
    private static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rowTapPlaysAndTheControlsShowIt()
    {
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Low Hum", text(R.id.track_title));
        // Low Hum lasts five seconds; this 0:05 matches the seek bar's maximum of 5000 ms checked
        // below.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(5000, seekBar.getMax());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Only the playing row shows its mark; row 0 stays INVISIBLE, not GONE, so the row keeps
        // its layout.
        assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.track_row_mark).getVisibility());
        assertEquals(View.INVISIBLE, recycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.track_row_mark).getVisibility());

        // The seek bar and the time follow the track each second
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        // At least 1000 ms, because the position comes from the service and may run slightly ahead
        // of the one-second tick.
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void longPressMenuChoiceReachesTheScreen()
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu appears as an AlertDialog whose list entries are MenuItems; the loop
        // finds the index of the Share entry by its title.
        ListAdapter items = menu.getListView().getAdapter();
        int share = 0;
        while (!"Share".equals(((MenuItem) items.getItem(share)).getTitle().toString()))
            share++;
        shadowOf(menu).clickOnItem(share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 2 holds High Chirp, so the shared text names that row rather than anything playing.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("High Chirp"));
    }

    @Test
    public void pauseShowsPlayAndBlinksThenPlayGoesOn()
    {
        tapRow(0);
        // Two seconds of play before pausing, which the resume check below uses as a lower bound.
        idle(2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // The time is VISIBLE right at pause, INVISIBLE 500 ms later and VISIBLE again after
        // another 500, so the blink toggles every 500 ms.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Play continues the paused track where it stopped
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning Bell", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= 2000);
    }

    @Test
    public void aPausedScreenStopsBlinkingOnceClosed()
    {
        tapRow(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // Whatever state the blink was in when the screen was destroyed must stay unchanged while
        // the clock runs.
        int shown = time.getVisibility();
        idle(500);
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void nextAtTheEndOfTheListFollowsTheRepeatMode()
    {
        // Row 4 is Two Tone, the last track of the list.
        tapRow(4);

        // Off, then one track: the last track goes on
        click(R.id.next);
        assertEquals("Two Tone", text(R.id.track_title));
        // The first click on the repeat button moves from off to one track, as the button test
        // below shows.
        click(R.id.indicator_repeat);
        click(R.id.next);
        assertEquals("Two Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());

        // All tracks: the list starts over
        click(R.id.indicator_repeat);
        click(R.id.next);
        assertEquals("Morning Bell", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCompletedTrackIsPlayedAgainWithOneTrackAndTheListStopsWithOff()
    {
        tapRow(4);
        // One track repeat, so the five-second track ends within 5100 ms and starts again.
        click(R.id.indicator_repeat);

        idle(5100);
        AppStart.settle();
        assertTrue(service.isPlaying());
        assertEquals("Two Tone", service.getCurrentItem().title);
        // repeatCounter counts the replays; one completion gives 1.
        assertEquals(1, service.repeatCounter);

        // Two more clicks take repeat from one track through all tracks to off, so the next
        // completion stops playback.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        idle(5100);
        AppStart.settle();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void aBroadcastForAnotherPlaylistIsIgnored()
    {
        tapRow(0);
        Playlist other = new Playlist.PlaylistExpander("elsewhere/list", "Other")
                .addTracks(new String[] {"x.wav"}, new String[] {"X"}, null, null).build();
        // The service now plays another playlist while the screen still shows its own.
        service.setPlaylist(other);

        // The pause comes through the service's own action intent, which reaches the service but,
        // for the other playlist, not the screen's controls.
        screen.startService(new Intent(service.getPauseAction(), null, screen, AudioService.class));
        AppStart.settle();
        assertTrue(service.isPaused());

        // The screen still shows the pause button and its time does not blink
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        idle(500);
        // No blink: 500 ms later the time is still visible.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void playForAManagedPlaylistLoadsItThenPlaysTheTrack()
    {
        Playlist shown = service.getPlaylist();
        // With no playlist the service has to load one through the extras before it can play index
        // 2.
        service.setPlaylist(null);

        Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class);
        play.putExtra("com.brirolia.melivideoshot.extra.TRACK_INDEX", 2);
        play.putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_ID", shown.id);
        play.putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_MANAGER_PREFIX",
                Audio226415_PlaylistManager.getActionPrefix());
        // The PendingIntent asks the manager to load Audio226415_playlist.json; the prefix extra
        // lets the service match the manager's answer to the request.
        play.putExtra("com.brirolia.melivideoshot.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 7,
                Audio226415_PlaylistManager.createLoadIntent(screen, "Audio226415_playlist.json"), 0));
        screen.startService(play);
        AppStart.settle();

        assertTrue(service.isPlaying());
        assertEquals("High Chirp", service.getCurrentItem().title);
        // The loaded playlist is the one named by the id extra, and the screen shows the same
        // track.
        assertEquals(shown.id, service.getPlaylist().id);
        assertEquals("High Chirp", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsToastShowAndKeepTheModeAndHandItToTheService()
    {
        SharedPreferences prefs = screen.getSharedPreferences("com.brirolia.melivideoshot.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ColorFilter idleColor = shuffle.getColorFilter();
        // The play button's colour filter serves as the reference for a control that is on.
        ColorFilter onColor = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(idleColor, onColor);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(onColor, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(idleColor, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getShuffleMode());

        // Repeat cycles off, one track, all tracks, off; each step changes the toast, the drawable
        // or colour, the saved preference and the service's mode together.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(onColor, repeat.getColorFilter());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(onColor, repeat.getColorFilter());
        // The preference value for all tracks is not checked here, only the service mode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(idleColor, repeat.getColorFilter());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleAndRepeatMenuItemsSetTheModeWithoutAToast()
    {
        SharedPreferences prefs = screen.getSharedPreferences("com.brirolia.melivideoshot.AudioActivity", Context.MODE_PRIVATE);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ColorFilter onColor = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();

        menu(R.id.shuffle_mode_on);
        // Menu items set the same preferences, service modes and indicator look as the buttons but
        // show no toast; the count of 0 at the end covers every call.
        menu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
        assertEquals(onColor, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getShuffleMode());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private String share()
    {
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatPlaysElseTheSelectedTrackElseTheAppName()
    {
        // With nothing played yet, the text falls back to the app name.
        assertEquals("Listening to Meli Video Shot", share());
        tapRow(1);
        assertEquals("Listening to Low Hum", share());
        menu(R.id.stop);
        // After stop, share still names the track that was last selected.
        assertEquals("Listening to Low Hum", share());
    }

    @Test
    public void draggingTheSeekBarSeeksAndStopMakesTheControlsIdle()
    {
        tapRow(1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 3000 ms, so the seek goes to the service, which
        // then moves the time text and the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AppStart.settle();
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        // After stop the title is empty and the time stays at 0:00 without blinking, checked again
        // two seconds later.
        assertEquals("", text(R.id.track_title));
        idle(2000);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void previousAndNextWithoutAPlaylistSayThereIsNone()
    {
        // A screen opened while the manager is still loading has no list yet
        screen.getSharedPreferences("com.brirolia.melivideoshot.Audio226415.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // The manager's LOADING status in its preferences makes the new screen start without a
        // playlist.
        screen = AppStart.open(Audio226415.class, null).get();

        click(R.id.prev);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes sure the next check sees a toast from the next button, not the
        // one above.
        ShadowToast.reset();
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Neither button may start playback when there is no list.
        assertTrue(service.isStopped());
    }

    @Test
    public void theControlsFollowTheServiceAgainAfterTheScreenIsRecreated()
    {
        tapRow(1);
        // The recreated screen has to take its title, time and button state from the service,
        // which keeps playing through the recreation.
        controller.recreate();
        screen = controller.get();
        AppStart.settle();
        assertTrue(service.isPlaying());
        assertEquals("Low Hum", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Paused, the recreated screen shows play and blinks
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        AppStart.settle();
        assertTrue(service.isPaused());
        assertEquals("Low Hum", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        idle(500);
        // The recreated screen also starts blinking the paused time.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }
}
