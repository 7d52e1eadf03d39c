/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from the extras. copyTrack then streams the bytes into the
 * directory chosen by getPublicDirectory, addToMediaStore inserts a row flagged for that type, and
 * RingtoneManager makes the returned uri the default. An IOException, a SecurityException or a
 * null insert result ends the request with the ERROR broadcast. A request with no item or no uri
 * sends ERROR without touching storage.
 */
package com.brirolia.melivideoshot;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset of the
 * playlist's folder, a web address or a file) is copied to the public directory for that kind of
 * sound, entered in the MediaStore with the flags for that kind, and made its default. A
 * RINGTONE_SET broadcast tells of success and an ERROR broadcast of failure, both sent through
 * LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";

    /**
     * Keys of the three request extras: the track is a Parcelable AudioItem, the folder a String
     * and the type a RingtoneManager int.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.brirolia.melivideoshot.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.brirolia.melivideoshot.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.brirolia.melivideoshot.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Result actions. The broadcast carries no extras, so a receiver learns only success or
     * failure.
     */
    private static final String ACTION_RINGTONE_SET = "com.brirolia.melivideoshot.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.brirolia.melivideoshot.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type extra sets the ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Becomes true only after the default has been set, so each intent sends exactly one of
        // the two broadcasts.
        boolean set = false;
        if (item != null && item.uri != null)
        {
            try
            {
                // The directory is derived from the type, so the copy lands where that kind of
                // sound is kept. The copy must finish before addToMediaStore, which reads its
                // length.
                File file = copyTrack(item, folder, getPublicDirectory(ringtoneType));
                Uri soundUri = addToMediaStore(file, item, ringtoneType);
                // insert returns null when the provider makes no row; that case reports ERROR.
                if (soundUri != null)
                {
                    // This writes a system setting and throws SecurityException when the app may
                    // not. The catch below turns that into ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                    set = true;
                }
            }
            catch (IOException | SecurityException e)
            {
                // A track that cannot be read or written, or a MediaStore that refuses the entry
                Log.e(TAG, "Unable to set the sound: " + item.uri, e);
            }
        }

        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // An intent's categories must all appear in a filter for it to match, so a receiver's
        // IntentFilter has to list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Gets the public directory that holds sounds of the given type.
     *
     * @param ringtoneType The RingtoneManager type of sound
     * @return The directory for ringtones, notification sounds or alarm sounds
     */
    private static File getPublicDirectory(int ringtoneType)
    {
        String type;
        // Any type other than notification or alarm, including TYPE_ALL or an unknown value, goes
        // to the ringtones directory.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                type = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = Environment.DIRECTORY_ALARMS;
                break;
            default:
                type = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The returned directory may not exist yet; copyTrack creates it.
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * Copies a track into a directory, under the track's file name.
     *
     * @param item   The track; its uri names an asset of the folder, a web address or a file
     * @param folder The playlist's asset folder, or {@code null}
     * @param dir    The directory to copy into
     * @return The copy
     * @throws IOException If the track cannot be read or the copy written
     */
    private File copyTrack(AudioItem item, String folder, File dir) throws IOException
    {
        // An existing directory passes the first test. If a plain file already has that name, both
        // tests fail and the copy is refused.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);

        // The copy takes the last path segment of the uri, so /sdcard/Music/a.mp3 becomes a.mp3 in
        // dir. An existing file of that name is overwritten.
        File file = new File(dir, new File(item.uri).getName());

        InputStream in;
        // Checks run in this order, so an asset uri is never treated as a web link or a path.
        if (item.isAsset())
        {
            // Folder "music" with uri "a.mp3" is the asset "music/a.mp3"; no folder, the uri alone
            String filename = item.uri;
            if (folder != null && !"".equals(folder))
                filename = folder + "/" + filename;
            in = getAssets().open(filename);
        }
        else if (AudioItem.isWebLink(item.uri))
        {
            in = new URL(item.uri).openStream();
        }
        else if (Uri.parse(item.uri).getScheme() == null)
        {
            in = new FileInputStream(item.uri);
        }
        else
        {
            in = getContentResolver().openInputStream(Uri.parse(item.uri));
            // openInputStream can return null instead of throwing, so null is turned into an
            // IOException here.
            if (in == null)
                throw new IOException("Unable to open " + item.uri);
        }

        // The nested finally blocks close the input even when the output file cannot be created,
        // and close the output even when a read or write throws.
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end and may fill less than the buffer, so only count
                // bytes are written each pass.
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        // Both streams are closed before this return, so the file is complete when its length is
        // read.
        return file;
    }

    /**
     * Enters a copied track in the MediaStore as a sound of the given type.
     *
     * @param file         The copied track
     * @param item         The track, for its title and artist
     * @param ringtoneType The RingtoneManager type of sound
     * @return The MediaStore uri of the entry, or {@code null} if it was not made
     */
    private Uri addToMediaStore(File file, AudioItem item, int ringtoneType)
    {
        String path = file.getAbsolutePath();
        String name = file.getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name, for example a.mp3.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);

        // Song.MP3 gives the extension mp3 after lowercasing. A name with no dot, or one ending in
        // a dot, gets no MIME_TYPE column.
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // For the three known types exactly one of these flags is true. For any other type all
        // three are false, though the file went to the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The row's DATA column points at the copied file in external storage.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
