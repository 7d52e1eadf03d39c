/*
 * Runs one HTTP request off the main thread. It derives the status page address from the stream
 * address, reads at most a bounded amount of the reply, strips markup, and parses seven
 * comma-separated fields into a ShoutcastMetadata. Any failure along the way, from a bad URL to a
 * reply other than 200 or a non-numeric field, ends in the empty metadata. The listener is called
 * once, from onPostExecute, with whichever value resulted.
 */
package com.brirolia.melivideoshot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from the stream's server. The task is executed with the
 * stream's URL and asks the same server for its status page, {@code /7.html}, whose body holds
 * one comma-separated line:
 * {@code currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
 * The status is handed to the {@link Listener} on the main thread, or
 * {@link ShoutcastMetadata#empty()} when the page cannot be fetched or is not such a line.
 */
class MetadataFetchTask extends MetadataTask<String, ShoutcastMetadata>
{
    /**
     * Receives the fetched status on the main thread.
     */
    interface Listener
    {
        void onMetadataFetched(ShoutcastMetadata metadata);
    }

    /**
     * Receives either a stream's status, or the URL whose status page could not be used with a
     * negative code.
     */
    interface AudioLoadListener
    {
        void onMetadata(ShoutcastMetadata metadata);

        void onLoadError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * A status page is a few hundred bytes; a server that sends its stream instead is not read
     * past this many characters.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;

    MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params)
    {
        HttpURLConnection connection = null;

        try
        {
            // Worked example: the stream "http://radio.example:8000/;stream.mp3" has its status at
            // "http://radio.example:8000/7.html".
            URL stream = new URL(params[0]);
            // Keeps the protocol, host and port and replaces the path and query; a URL without a
            // port has port -1, which leaves the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            // A URL whose protocol does not give an HttpURLConnection throws ClassCastException
            // here, which is caught below as a RuntimeException.
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers give the status page to browsers; other clients are sent the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Any status other than 200 gives empty metadata without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ShoutcastMetadata.empty();

            return parse(readPage(connection.getInputStream()));
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        }
        finally
        {
            // Disconnecting in finally frees the connection on every path, the early return
            // included.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata)
    {
        listener.onMetadataFetched(metadata);
    }

    private static String readPage(InputStream in) throws IOException
    {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try
        {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can pass it by less than one
            // buffer. Eight full reads of 1024 chars reach exactly 8192 and stop, but short reads
            // can leave it just below the limit and allow one more read.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
                page.append(buffer, 0, count);
            return page.toString();
        }
        finally
        {
            // Closing the reader also closes the connection's input stream beneath it.
            reader.close();
        }
    }

    /**
     * Parses a status page.
     *
     * @param page The page, e.g. {@code <html><body>3,1,9,100,2,128,Artist - Song</body></html>}
     * @return The status it holds, or {@link ShoutcastMetadata#empty()} if it holds none
     */
    private static ShoutcastMetadata parse(String page)
    {
        // The line is the page's text once the tags are taken out. The song title is last and
        // may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields, e.g. an empty page or one holding an error message,
        // is not a status line.
        if (fields.length != 7)
            return ShoutcastMetadata.empty();

        try
        {
            // For 3,1,9,100,2,128,Artist - Song the values are passed in page order: 3 current
            // listeners, status 1, peak 9, maximum 100, 2 unique, bitrate 128 and the title Artist
            // - Song.
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return ShoutcastMetadata.empty();
        }
    }
}
