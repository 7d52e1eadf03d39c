/*
 * Robolectric tests of the Track info dialog of Audio226415. Each test opens the screen and
 * rewrites one playlist item's type or uri. It then either registers fake tags with
 * ShadowMediaMetadataRetriever or serves a status page from a local HttpServer. Next it
 * long-presses the row, picks Track info from the context menu and reads the dialog's text views.
 * A text view that is not visible reads as null, so an expected null means the row is hidden. The
 * server, the status request count and the hold future are per-test state; tearDown stops the
 * server and resets DataSource so neither carries into the next test.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Made by serveStatus and stopped in tearDown; stays null in tests that serve nothing.
     */
    private HttpServer server;
    /**
     * Counts requests to the status page; the handler bumps it on the server's thread, and tests
     * read it after the dialog has settled.
     */
    private int statusRequests;
    /** The status page is answered once this completes. */
    private CompletableFuture<Void> hold = CompletableFuture.completedFuture(null);

    @After
    public void tearDown()
    {
        if (server != null)
            server.stop(0);
        // Puts back Robolectric's default data-source state, so the file-descriptor transform set
        // by the asset test does not reach later tests.
        DataSource.reset();
    }

    private static Audio226415 open()
    {
        // Starts Audio226415 through AppStart with no intent and takes the activity from the
        // controller it returns.
        return AppStart.open(Audio226415.class, null).get();
    }

    private static Playlist playlist(Audio226415 audio)
    {
        // Reads the activity's private playlist field by reflection; tests then change its items
        // before opening the dialog.
        return ReflectionHelpers.getField(audio, "playlist");
    }

    /** Makes the shipped playlist's first track a live stream at the given URL. */
    private static AudioItem streamAt(Audio226415 audio, String url)
    {
        AudioItem item = playlist(audio).getItem(0);
        // With STREAM the dialog fetches the stream server's status page, as the stream tests
        // assert; the uri gives the host and port to ask.
        item.type = AudioItem.TrackType.STREAM;
        item.uri = url;
        return item;
    }

    /** Chooses Track info for the track, settles, and gives the latest dialog. */
    private static Dialog chooseTrackInfo(Audio226415 audio, int index)
    {
        tapTrackInfo(audio, index);
        // Settling lets the probe finish, so the latest dialog is the info dialog and not the
        // progress shown while it runs.
        AppStart.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses the track's row and chooses Track info in its context menu. */
    private static void tapTrackInfo(Audio226415 audio, int index)
    {
        RecyclerView recycler = audio.findViewById(R.id.recycler);
        // The row must be laid out before its view holder can be found, hence the scroll and
        // settle; an unlaid row gives a null holder and the long click throws.
        recycler.scrollToPosition(index);
        AppStart.settle();
        recycler.findViewHolderForAdapterPosition(index).itemView.performLongClick();
        // The long press shows the context menu as an AlertDialog whose list rows are MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // Clicks every row titled Track info; if none matches nothing is clicked, and the latest
        // dialog the caller reads is still this menu.
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().equals("Track info"))
                shadowOf(list).performItemClick(i);
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE views both read as null, so the assertions use null to mean the row
        // is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves the given body as the stream server's status page; answers the stream's URL. */
    private String serveStatus(final String body) throws Exception
    {
        // Port 0 lets the system pick a free port on the loopback address; getAddress reads it
        // back for the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered; the returned stream URL has another path, so the app must
        // build the status page address from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // Blocks this request until hold completes; hold starts completed, so it answers at
            // once unless a test swaps in an open future.
            hold.join();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte count of the body, so the reply has a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception
    {
        Audio226415 audio = open();
        AudioItem item = playlist(audio).getItem(1);
        // An asset is a slice of the package file: its offset tells it apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Builds the same DataSource the app would make from the asset's descriptor, offset and
        // length, so the tags registered below are the ones its retriever finds.
        AssetFileDescriptor afd = audio.getAssets().openFd(playlist(audio).folder + "/" + item.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = chooseTrackInfo(audio, 1);

        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // An asset has no status page, so both the shoutcast text and its heading stay hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void streamTrackInfoShowsTheServersStatus() throws Exception
    {
        Audio226415 audio = open();
        // Per the assertions below, the numbers in this body give listeners 12, unique 9, peak 40,
        // maximum 100 and bitrate 128; the text after the sixth comma is the song, commas and all.
        AudioItem item = streamAt(audio, serveStatus("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>"));

        Dialog dialog = chooseTrackInfo(audio, 0);

        // The expected text uses the platform line separator; the title line is the item title, a
        // blank line, then the song from the status page.
        String eol = System.getProperty("line.separator");
        assertEquals(item.title + eol + eol + "Band - Song, live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
                + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void badStatusPageShowsThePlainDialog() throws Exception
    {
        Audio226415 audio = open();
        // This body has no comma list, so reading the status fails and the dialog falls back to
        // the plain item title with the shoutcast line hidden.
        AudioItem item = streamAt(audio, serveStatus("<html><body>This server is full</body></html>"));

        Dialog dialog = chooseTrackInfo(audio, 0);

        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_line).getVisibility());

        // Asked again, the stream that failed shows the dialog without fetching
        dialog.dismiss();
        assertEquals(item.title, text(chooseTrackInfo(audio, 0), R.id.title_text));
        // Two openings but one request show that the failed stream is remembered and not fetched
        // again.
        assertEquals(1, statusRequests);
    }

    @Test
    public void webTrackInfoShowsItsTags()
    {
        Audio226415 audio = open();
        AudioItem item = playlist(audio).getItem(2);
        item.type = AudioItem.TrackType.WEB;
        item.uri = "http://127.0.0.1/high_chirp.wav";
        // A WEB item's metadata is keyed by its URL string, not by a file descriptor as for
        // assets.
        DataSource source = DataSource.toDataSource(item.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Web title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");

        Dialog dialog = chooseTrackInfo(audio, 2);

        assertEquals("Web title", text(dialog, R.id.title_text));
        assertEquals("Web Artist", text(dialog, R.id.artist_text));
        // No album was registered, so that row is hidden.
        assertEquals(null, text(dialog, R.id.album_text));
    }

    @Test
    public void unopenableAssetShowsTheDialogWithoutTags()
    {
        Audio226415 audio = open();
        AudioItem item = playlist(audio).getItem(1);
        // No asset by this name is shipped, so opening it fails; the dialog still shows with the
        // item's own title and description and no tags.
        item.uri = "gone.wav";

        Dialog dialog = chooseTrackInfo(audio, 1);

        assertTrue(dialog.isShowing());
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception
    {
        Audio226415 audio = open();
        // An open future keeps the server from answering until after the progress dialog is
        // cancelled.
        hold = new CompletableFuture<>();
        streamAt(audio, serveStatus("<body>12,1,40,100,9,128,Band - Song</body>"));

        // Not settled, so the latest dialog is the progress shown while the fetch waits on the
        // server.
        tapTrackInfo(audio, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken before the cancel, so the assertion checks the task that was running at that
        // moment.
        MetadataTask task = audio.probeTask;
        progress.cancel();
        // Runs the cancel's callbacks on the main looper before the server is let go.
        shadowOf(Looper.getMainLooper()).idle();
        hold.complete(null);
        // Once released, the fetch completes; settling gives a late result every chance to show a
        // dialog, which the assertions below rule out.
        AppStart.settle();

        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No dialog followed the progress, so the late answer was dropped, and the
        // showingTrackInfo flag was cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(audio.showingTrackInfo);
    }

    @Test
    public void infoDialogSurvivesRecreationWithItsScroll()
    {
        ActivityController<Audio226415> controller = AppStart.open(Audio226415.class, null);
        Audio226415 audio = controller.get();
        AudioItem item = playlist(audio).getItem(1);
        // Eighty lines make the scroll view tall enough to scroll down 300 pixels.
        item.description = String.join("\n", Collections.nCopies(80, "A deep steady hum"));
        Dialog dialog = chooseTrackInfo(audio, 1);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 300);
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());

        controller.recreate();
        // Android shows the managed dialog again; Robolectric's ShadowActivity keeps its own and does not
        controller.get().showDialog(shadowOf(audio).getLastShownDialogId());
        AppStart.settle();

        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals(item.title, text(again, R.id.title_text));
        assertEquals(item.description, text(again, R.id.description_text));
        // The recreated dialog comes back at the same scroll offset, so the offset is carried
        // across recreation.
        assertEquals(300, again.findViewById(R.id.scrollview).getScrollY());
    }
}
