/*
 * Shares tag reading and retriever release between the tasks that fetch track info, on top of
 * AsyncTask so that the work runs in the background and results arrive on the main thread.
 * Subclasses set a retriever's data source, call readTags, and call release in a finally block.
 */
package com.brirolia.melivideoshot;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info for the track info dialog. The activity keeps the
 * running task so that cancelling the progress dialog can cancel it.
 *
 * @param <Params> What the task reads the info from
 * @param <Result> What the task hands back on the main thread
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Receives the tags read from a track, on the main thread. A tag the track does not carry, or
     * every tag when the track cannot be read, is {@code null}.
     */
    interface TagsListener
    {
        void onTagsRead(String title, String album, String artist, String year);
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     *
     * @param retriever The retriever to read
     * @return The title, album, artist and year, in that order
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // The order matches the parameters of onTagsRead, so a subclass can pass elements 0 to 3
        // straight through; an element is null when the retriever finds no value for that key.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Releases a retriever. Only API 29 and later declare that this can fail.
     *
     * @param retriever The retriever to release
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // The failure is only logged, so a failed release inside a finally block does not
            // replace the task's result.
            e.printStackTrace();
        }
    }
}
