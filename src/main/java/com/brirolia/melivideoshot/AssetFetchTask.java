/*
 * Runs as MetadataTask's background step. The descriptor's region becomes the retriever's source,
 * readTags fills a four-entry array, and onPostExecute spreads that array over the listener's four
 * arguments.
 */
package com.brirolia.melivideoshot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped as an asset. The task is executed with the asset's open
 * {@link AssetFileDescriptor}, which it closes when done, and hands the tags to its
 * {@link MetadataTask.TagsListener} on the main thread.
 */
class AssetFetchTask extends MetadataTask<AssetFileDescriptor, String[]>
{
    private final TagsListener listener;

    AssetFetchTask(TagsListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // An asset is a slice of the package file, so the retriever is given its offset and
            // length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A track the retriever cannot read is shown without tags.
            e.printStackTrace();
            // Four nulls, so onPostExecute's indexes 0 to 3 still exist and the listener gets null
            // for each tag.
            return new String[4];
        }
        finally
        {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed once, whatever the outcome.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
