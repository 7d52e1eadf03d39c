/*
 * Sets a track as the ringtone, notification or alarm sound from the audio screen's context menu.
 * The item's group picks the type (1 ringtone, 2 notification, 3 alarm) and its id picks the
 * track. Success means the track's bytes were copied into the matching public folder, a MediaStore
 * row was inserted for the copy, the system default of that type points at that row, and a
 * RINGTONE_SET broadcast was sent. Failures must insert nothing and set no default. Each test
 * fixes the write-settings app op and the storage permission when opening the screen, and a fake
 * provider records the inserted rows.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification or alarm sound from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The device's MediaStore as an app of target SDK 28 sees it: it takes a file's path. (Robolectric's
     * own fake refuses paths, as the store does for apps of later targets.)
     */
    public static class MediaStoreRows extends ContentProvider
    {
        /**
         * Every inserted ContentValues, in insertion order; tests find a row again with
         * parseId(uri) - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The id is the row's 1-based position, so the first insert on a media URI returns
            // that URI with /1 appended and the second with /2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Only insert records anything; creation succeeds, and queries, types, deletes and updates
         * report nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Prefix of the broadcast actions the receiver listens for; only the part after it,
     * RINGTONE_SET or ERROR, is kept in heard.
     */
    private static final String SERVICE = "com.brirolia.melivideoshot.SetRingtoneService.";
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh provider
     * whose rows start empty.
     */
    private final MediaStoreRows media = new MediaStoreRows();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void device()
    {
        // Registered under the MediaStore authority so the app's inserts into MediaStore audio
        // URIs land in media.rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // Storage starts mounted; one test unmounts it later to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /**
     * MODE_ALLOWED grants and MODE_ERRORED denies the write-settings app op for this app's uid and
     * package; without it the screen asks the user before changing a default sound.
     */
    private static void allowWriteSettings(Context context, boolean allowed)
    {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Permissions are set after the screen opens, so they only take effect once a menu item is
     * chosen.
     */
    private static Audio226415 open(boolean writeSettings, boolean storage)
    {
        Audio226415 audio = AppStart.open(Audio226415.class, null).get();
        allowWriteSettings(audio, writeSettings);
        if (storage)
            shadowOf(audio.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return audio;
    }

    /** Chooses the context menu item of the given group for the track, as the row's menu does. */
    private static void choose(Audio226415 audio, int group, int track)
    {
        // The item carries the track index as its id and the sound type as its group, matching the
        // group-to-type mapping the tests assert.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        audio.onContextItemSelected(item);
        AppStart.settle();
    }

    private static AudioItem track(Audio226415 audio, int index)
    {
        // Reaches the screen's private playlist field so a test can change a track's uri or type
        // before choosing it.
        return ReflectionHelpers.<Playlist>getField(audio, "playlist").getItem(index);
    }

    private static Uri sound(Context context, int type)
    {
        // Null while no default of this type has been set, which the failure tests assert.
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /** A row's IS_RINGTONE, IS_NOTIFICATION, IS_ALARM and IS_MUSIC. */
    private static String flags(ContentValues row)
    {
        // For example, [true, false, false, false] is a ringtone row; every test here expects
        // IS_MUSIC to be false.
        List<Boolean> flags = new ArrayList<>();
        for (String flag : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC})
            flags.add(row.getAsBoolean(flag));
        return flags.toString();
    }

    @Test
    public void ringtoneIsCopiedEnteredAndMadeTheDefault() throws Exception
    {
        Audio226415 audio = open(true, true);
        AudioItem item = track(audio, 0);

        // Group 1 is the ringtone; the copy is named after the track's uri, here a bare asset
        // name.
        choose(audio, 1, 0);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), item.uri);
        // The copy must hold the same bytes as the bundled asset under Audio226415/.
        try (InputStream asset = audio.getAssets().open("Audio226415/" + item.uri))
        {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Uri ringtone = sound(audio, RingtoneManager.TYPE_RINGTONE);
        // Stripping the trailing /id from the default ringtone URI must leave the external audio
        // content URI, so .../media/1 becomes .../media.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(ringtone.toString().replaceAll("/\\d+$", "")));
        ContentValues row = media.rows.get((int) ContentUris.parseId(ringtone) - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("[true, false, false, false]", flags(row));
        // Only the chosen type changes; the alarm default stays unset.
        assertNull(sound(audio, RingtoneManager.TYPE_ALARM));
        assertEquals("[RINGTONE_SET]", heard.toString());
    }

    @Test
    public void webTrackIsReadFromItsAddressAndMadeTheNotificationSound() throws Exception
    {
        byte[] served = "RIFF web track".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the track's uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies 200 with a content length equal to the served bytes, then those bytes.
        server.createContext("/web_tone.wav", x -> {
            x.sendResponseHeaders(200, served.length);
            x.getResponseBody().write(served);
            x.close();
        });
        server.start();
        try
        {
            Audio226415 audio = open(true, true);
            AudioItem item = track(audio, 0);
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/web_tone.wav";
            // The WEB type is what makes the service fetch the bytes from the address rather than
            // from the bundled assets.
            item.type = AudioItem.TrackType.WEB;

            choose(audio, 2, 0);

            ContentValues row = media.rows.get((int) ContentUris.parseId(sound(audio, RingtoneManager.TYPE_NOTIFICATION)) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The copy takes its file name from the address's last path segment, web_tone.wav, and
            // goes in the notifications folder.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "web_tone.wav"), copy);
            assertArrayEquals(served, Files.readAllBytes(copy.toPath()));
            assertEquals("[false, true, false, false]", flags(row));
            assertEquals("[RINGTONE_SET]", heard.toString());
        }
        finally
        {
            // Stopped in finally so a failing assertion does not leave the server running for
            // later tests.
            server.stop(0);
        }
    }

    @Test
    public void unreadableTrackBroadcastsErrorAndSetsNothing()
    {
        Audio226415 audio = open(true, true);
        // No asset of this name is in the screen's folder, so reading the track fails.
        track(audio, 0).uri = "gone.wav";

        choose(audio, 2, 0);

        // The failure shows only as an ERROR broadcast: no row is inserted and the notification
        // default stays null.
        assertEquals("[ERROR]", heard.toString());
        assertNull(sound(audio, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void missingWriteSettingsOpensTheSystemScreenThenRetriesOnReturn()
    {
        Audio226415 audio = open(false, true);

        // Without write settings nothing is inserted yet; instead a dialog appears whose positive
        // button starts the system write-settings screen for a result.
        choose(audio, 3, 0);
        assertTrue(media.rows.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        Intent settings = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Permission is granted while the system screen is away, and the screen then returns
        // RESULT_CANCELED, so the retry must follow the app op and not the result code.
        allowWriteSettings(audio, true);
        shadowOf(audio).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppStart.settle();

        // After the retry the alarm copy exists and the alarm default points at its row.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), track(audio, 0).uri);
        assertTrue(copy.exists());
        ContentValues row = media.rows.get((int) ContentUris.parseId(sound(audio, RingtoneManager.TYPE_ALARM)) - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("[false, false, true, false]", flags(row));
    }

    @Test
    public void refusedStoragePermissionSetsNothing()
    {
        Audio226415 audio = open(true, false);

        choose(audio, 3, 0);
        // Choosing without storage permission requests WRITE_EXTERNAL_STORAGE; the test then
        // answers with a denial, as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(audio).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        audio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AppStart.settle();

        assertNull(sound(audio, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void liveStreamAndMissingStorageGiveTheirToasts()
    {
        Audio226415 audio = open(true, true);
        // A STREAM track cannot be copied, so choosing it gives a toast instead of starting the
        // work.
        track(audio, 1).type = AudioItem.TrackType.STREAM;

        choose(audio, 2, 1);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // Storage is unmounted only after the stream case, so the second toast comes from the
        // storage check on an ordinary track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(audio, 3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        assertTrue(media.rows.isEmpty());
    }

    /** The first row's context menu items on a device of the given phone type. */
    private static List<String> rowMenu(Audio226415 audio, int phoneType)
    {
        // The phone type is set before the long press, since the menu's items are chosen when it
        // opens.
        shadowOf((TelephonyManager) audio.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
        ((RecyclerView) audio.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // The context menu comes up as a framework AlertDialog, not the support one used for the
        // write-settings dialog.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            titles.add(((MenuItem) list.getItemAtPosition(i)).getTitle().toString());
        return titles;
    }

    @Test
    public void ringtoneIsOfferedOnlyWithPhoneService()
    {
        Audio226415 audio = open(true, true);

        // With GSM the ringtone item is offered; with no phone type it is left out while the alarm
        // item stays.
        assertTrue(rowMenu(audio, TelephonyManager.PHONE_TYPE_GSM).contains("Set as ringtone"));
        List<String> menu = rowMenu(audio, TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(menu.contains("Set as ringtone"));
        assertTrue(menu.contains("Set as alarm sound"));

        // Chosen anyway, a ringtone gives its toast
        choose(audio, 1, 0);
        // choose goes straight to onContextItemSelected, past the menu, so this toast comes from
        // the screen's own phone check at selection time.
        assertEquals("Unable to set a ringtone on a device without phone service", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }
}
