/*
 * Tests the audio cache service against a local HTTP server that serves three answers: a
 * 10000-byte song, a short HTML page, and a slow download that pauses partway. Each test drives
 * the cache through the screen's context menu, the cache service's own methods or started intents,
 * then lets queued work run with AppStart.settle before checking the item's state, the files on
 * disk and the JSON cache file. The two latches tie the slow handler to the cancel test: the
 * handler signals once part of the body is out, then waits until the test releases it. Static
 * cache maps are cleared before each test, so the state under test comes only from files and from
 * the calls made in that test.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache: downloads into it, its cache files, and play next. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * All zeros; only its length and its bytes, compared with the downloaded file, matter.
     */
    private static final byte[] SONG = new byte[10000];
    /**
     * Counted down by the slow handler once the first 3 MiB have been flushed, so the client is
     * surely mid-download.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the slow handler until the test has sent its cancel; counted down again in stop so a
     * test that never releases it does not leave the handler waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void serve() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops the static maps held under both cache file names, so a map loaded by an earlier
        // test cannot stand in for the file on disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio226415_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body, so the client receives a complete 10000-byte
            // response.
            x.sendResponseHeaders(200, SONG.length);
            x.getResponseBody().write(SONG);
            x.close();
        });
        server.createContext("/page.mp3", x -> {
            // A 200 answer with an HTML content type, which htmlAnswerIsRefused expects the cache
            // to reject even though the path ends in .mp3.
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Six bytes, the length of "<html>".
            x.sendResponseHeaders(200, 6);
            x.getResponseBody().write("<html>".getBytes());
            x.close();
        });
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 8 MiB but sends 3 MiB, waits, then sends the remaining 5 MiB, so a cancel
            // can arrive while the body is still incomplete.
            x.sendResponseHeaders(200, 8 << 20);
            OutputStream out = x.getResponseBody();
            try
            {
                out.write(new byte[3 << 20]);
                out.flush();
                sent.countDown();
                // Waits at most 20 seconds so the server thread cannot hang if no test releases
                // it.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[5 << 20]);
                x.close();
            }
            catch (IOException | InterruptedException stopped)
            {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        // Releases the slow handler before stopping, so server.stop(0) is not kept waiting by a
        // handler still blocked on the latch.
        release.countDown();
        server.stop(0);
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Makes a track of the screen's list a file on the test server. */
    private Audio226415 screenWithWebTrack(String url)
    {
        Audio226415 screen = AppStart.open(Audio226415.class, null).get();
        // The screen's playlist is a private field, reached by reflection so track 1 can be
        // pointed at the test server.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        playlist.getItem(1).uri = url;
        playlist.getItem(1).type = AudioItem.TrackType.WEB;
        return screen;
    }

    private static boolean choose(Audio226415 screen, int group, int track)
    {
        // The menu item's id is the track index and its group is the action, which is all
        // onContextItemSelected reads from it here.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    @Test
    public void cacheNowEndsDownloadedWithTheFileInPlaceAndTheMapSaved() throws Exception
    {
        String url = base + "/song.mp3";
        Audio226415 screen = screenWithWebTrack(url);

        // Until settle runs, the download is only queued; the checks below see its end.
        assertTrue(choose(screen, 13, 1));
        AppStart.settle();

        CacheItem item = AppStart.service(AudioCacheService.class).getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.filePath).toPath()));
        // The saved map is keyed by URL, and each entry carries at least cached and filePath.
        JSONObject saved = new JSONObject(read(new File(screen.getFilesDir(), "audio_cache.dat")));
        assertTrue(saved.getJSONObject(url).getBoolean("cached"));
        assertEquals(item.filePath, saved.getJSONObject(url).getString("filePath"));

        // Cache now again finds the file in place and leaves no download notification up
        assertTrue(choose(screen, 13, 1));
        AppStart.settle();
        // A null last foreground notification shows that the second request did not start another
        // download.
        assertNull(shadowOf(AppStart.service(AudioCacheService.class)).getLastForegroundNotification());
    }

    @Test
    public void removeFromCacheDeletesTheFile()
    {
        String url = base + "/song.mp3";
        Audio226415 screen = screenWithWebTrack(url);
        choose(screen, 13, 1);
        AppStart.settle();
        AudioCacheService cache = AppStart.service(AudioCacheService.class);
        String path = cache.getFilePath(url);
        // Setup for removal: the first download must have left a cached file whose path is kept
        // for the check after deletion.
        assertTrue(cache.isCached(url) && new File(path).exists());

        assertTrue(choose(screen, 19, 1));
        AppStart.settle();

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(url).state);

        // A deletion that ends after the service is gone is still recorded in the cache file's map
        choose(screen, 13, 1);
        AppStart.settle();
        path = cache.getFilePath(url);
        assertTrue(choose(screen, 19, 1));
        // Destroying the service before settle means the removal finishes after the service is
        // gone, so the result is read from the static map for audio_cache.dat rather than from the
        // service.
        cache.onDestroy();
        AppStart.settle();
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedThere() throws Exception
    {
        AppStart.open(Audio226415.class, null);
        AudioCacheService cache = AppStart.service(AudioCacheService.class);
        String url = base + "/song.mp3";
        // Only queued; the switch of current file below happens before the download can finish.
        cache.enqueueDownload(url);

        cache.setCurrentFile("other.dat");
        AppStart.settle();

        // Once the current file is other.dat, the service no longer holds the URL, yet the
        // finished download is still written to audio_cache.dat, the file that was current when it
        // was queued.
        assertFalse(cache.hasEntry(url));
        JSONObject saved = new JSONObject(read(new File(app.getFilesDir(), "audio_cache.dat"))).getJSONObject(url);
        assertTrue(saved.getBoolean("cached"));
        assertEquals("DOWNLOADED", saved.getString("state"));
        assertTrue(new File(saved.getString("filePath")).exists());
    }

    @Test
    public void htmlAnswerIsRefused()
    {
        String url = base + "/page.mp3";

        // The intent the screen sends while the cache service is not bound
        app.startService(new Intent("com.brirolia.melivideoshot.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.brirolia.melivideoshot.extra.FROM_URI", url));
        // Without binding, the intent alone has to start the service and its download.
        AppStart.settle();

        CacheItem item = AppStart.service(AudioCacheService.class).getItem(url);
        assertEquals(CacheItem.CacheStatus.ERROR, item.state);
        assertFalse(item.cached);
        // Neither the final file nor the partial .part file may remain after the refusal.
        assertFalse(new File(item.filePath).exists());
        assertFalse(new File(item.filePath + ".part").exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception
    {
        AudioCacheService cache = AppStart.service(AudioCacheService.class);
        String url = base + "/slow.mp3";
        // Takes the same arguments the test uses for an uncached track; the call itself starts
        // FileDownloader with a started-service intent, which is read back below.
        assertTrue(cache.download(url, false, false, null));
        // The download runs on the downloader's worker while the cancel comes in on the main
        // thread, as on a device; the host would wait for the worker first.
        Intent start = shadowOf(app).getNextStartedService();
        // The IntentService is built by hand so its worker looper can be run separately from the
        // main looper.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        // Blocks until the server has flushed 3 MiB, so the cancel below arrives during the
        // transfer.
        assertTrue(sent.await(20, TimeUnit.SECONDS));

        cache.cancelDownload(url);
        // The cancel reaches the downloader as a second start command with start id 2, as it would
        // on a device.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        // mServiceLooper is the IntentService's worker looper; idling it runs the interrupted
        // download to its end, then the main looper delivers the result to the cache.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheStatus.CANCELLED, item.state);
        assertFalse(new File(item.filePath).exists());
        assertFalse(new File(item.filePath + ".part").exists());
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterItsAddress() throws Exception
    {
        File folder = new File(app.getFilesDir(), "songs");
        assertTrue(folder.mkdirs());
        // TO_PATH names an existing directory, so the file name must come from the URL's last path
        // segment, here song.mp3.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra("com.brirolia.melivideoshot.extra.FROM_URI", base + "/song.mp3")
                .putExtra("com.brirolia.melivideoshot.extra.TO_PATH", folder.getPath()));
        AppStart.settle();

        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void cancelWithoutExtrasStopsTheDownloader()
    {
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // A CANCEL action with no URL extra stops the whole service rather than one download.
        downloader.onStartCommand(new Intent("com.brirolia.melivideoshot.FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception
    {
        // The screen is opened and then taken all the way to destroy, so only the service is left
        // to hold the cache.
        AppStart.open(Audio226415.class, null).pause().stop().destroy();
        AudioCacheService cache = AppStart.service(AudioCacheService.class);
        String url = base + "/song.mp3";
        cache.setItemDownloaded(url, true);
        cache.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
        cache.setItemProgress(url, 1234);
        // SAVE_CACHE writes the current map to audio_cache.dat; settle lets that write happen
        // before the service is torn down.
        app.startService(new Intent("com.brirolia.melivideoshot.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        AppStart.settle();
        // A new process: another service, no table of maps; the file is read again.
        cache.onDestroy();
        // Clearing the static map forces the new service to read audio_cache.dat from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();

        next.setCurrentFile("audio_cache.dat");
        AppStart.settle();

        CacheItem item = next.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.STOPPED, item.state);
        // Progress, state and cached flag all come back from the file: 1234, STOPPED and true.
        assertEquals(1234, item.progress);
    }

    @Test
    public void mergeAndDeleteFoldsTheOldFileIn() throws Exception
    {
        File dir = app.getFilesDir();
        File kept = new File(dir, "kept.mp3");
        File twin = new File(dir, "twin.mp3");
        File current = new File(dir, "current.mp3");
        // All three files get real content, so the deletion checks below mean the code removed
        // them.
        for (File f : new File[] {kept, twin, current})
            Files.write(f.toPath(), SONG);
        // Old cache file: old.mp3 exists only here (DOWNLOADED, progress 7), and both.mp3 also
        // appears in the current file but with a different path.
        String old = "{\"http://a/old.mp3\":{\"filePath\":\"" + kept + "\",\"cached\":true,\"state\":\"DOWNLOADED\",\"progress\":7},"
                + "\"http://a/both.mp3\":{\"filePath\":\"" + twin + "\",\"cached\":true,\"state\":\"READY\",\"progress\":0}}";
        Files.write(new File(dir, "Audio226415_cache.dat").toPath(), old.getBytes());
        // Current cache file: both.mp3 points to current.mp3, so it wins the merge.
        Files.write(new File(dir, "audio_cache.dat").toPath(), ("{\"http://a/both.mp3\":{\"filePath\":\"" + current
                + "\",\"cached\":true,\"state\":\"READY\",\"progress\":0}}").getBytes());

        // The screen's cache connection sets the current file and merges the old one.
        AppStart.open(Audio226415.class, null);

        AudioCacheService cache = AppStart.service(AudioCacheService.class);
        // old.mp3 is brought over with its progress of 7 and its cached flag.
        assertEquals(7, cache.getItem("http://a/old.mp3").progress);
        assertTrue(cache.isCached("http://a/old.mp3"));
        // For both.mp3 the current file's entry is kept, so twin.mp3, the old duplicate's file, is
        // deleted, while kept.mp3 and current.mp3 remain.
        assertEquals(current.toString(), cache.getFilePath("http://a/both.mp3"));
        assertFalse(new File(dir, "Audio226415_cache.dat").exists());
        assertFalse(twin.exists());
        assertTrue(kept.exists() && current.exists());
        // Merging also drops the static map under the old file's name along with the file itself.
        assertNull(AudioCacheService.getCacheMap("Audio226415_cache.dat"));
    }

    @Test
    public void playNextPlaysTheTrackOnceDownloaded()
    {
        String url = base + "/song.mp3";
        Audio226415 screen = screenWithWebTrack(url);

        // Right after the choice the track is still downloading, so the player has no current
        // track yet; it starts only once settle lets the download finish.
        assertTrue(choose(screen, 11, 1));
        AudioService player = AppStart.service(AudioService.class);
        assertFalse(player.hasCurrentTrack());
        AppStart.settle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, AppStart.service(AudioCacheService.class).getItem(url).state);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }
}
