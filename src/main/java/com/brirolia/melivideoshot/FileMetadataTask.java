/*
 * Reads the title, album, artist and year of one track on a background thread with a platform
 * metadata retriever and passes them to a listener. The base class supplies the tag reading and
 * the retriever release. The retriever is released whether reading succeeded or failed, and a
 * failure yields four null tags instead of an error.
 */
package com.brirolia.melivideoshot;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is a file or a URL. The task is executed with the track's uri
 * and hands the tags to its {@link MetadataTask.TagsListener} on the main thread.
 */
class FileMetadataTask extends MetadataTask<String, String[]>
{
    private final TagsListener listener;

    FileMetadataTask(TagsListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The form with headers reads both local paths and http(s) URLs; the plain form does
            // not stream.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A track the retriever cannot read is shown without tags.
            e.printStackTrace();
            // Four nulls, so onPostExecute can still index 0 to 3 and the listener gets every tag
            // as null.
            return new String[4];
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
