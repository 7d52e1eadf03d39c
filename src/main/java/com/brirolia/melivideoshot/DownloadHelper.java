/*
 * Downloads a URL into a file over HttpURLConnection, checking the status and content type before
 * reading the body. The body goes to a ".part" file and reaches the target name only by rename
 * after a full read, while the callback is told the total size, asked how often to report and can
 * stop the transfer.
 */
package com.brirolia.melivideoshot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class DownloadHelper {

    /**
     * Follows a download and can stop it.
     */
    public interface ProgressCallback {
        /**
         * Called once before the body is read; -1 when the server does not say.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return how many bytes are read between two calls of onProgress
         */
        int getUpdateThreshold();

        /**
         * @param progressBytes the bytes read so far
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads from into file. The body is written to a ".part" file beside it, which is renamed
     * to file once complete, so file never holds a partial download. A download stopped by the
     * callback returns without file.
     *
     * @param accept                the Accept header to send, or null
     * @param unacceptableMimeTypes content types refused (compared without parameters), or null
     * @throws IOException when the server answers other than 200 OK, with a refused content type,
     *                     or the transfer fails
     */
    public static void download(String from, File file, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // With file "x.mp3" the body goes to "x.mp3.part" beside it.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request and waits for the status; anything other than 200, redirects
            // included, ends in an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused set must hold
                // lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                }
            }
            // getContentLength gives -1 both when the length is unknown and when it exceeds the
            // int range.
            callback.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With a threshold of 65536 and full 8192-byte reads, progress is reported
                    // every 8 reads; a threshold of 0 or less reports after every read.
                    if (done - reported >= callback.getUpdateThreshold()) {
                        reported = done;
                        if (callback.onProgress(done)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                // Closed in finally, so the part file is closed before it is renamed or deleted,
                // whichever way the loop ends.
                out.close();
                in.close();
            }
            // A stopped download deletes its part file and returns normally, leaving no file
            // behind.
            if (stopped) {
                partFile.delete();
            } else if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
        } catch (IOException ex) {
            // Every failure, a failed rename included, removes the part file before the exception
            // goes on to the caller.
            partFile.delete();
            throw ex;
        } finally {
            // The connection is disconnected on every path, success, stop or failure.
            connection.disconnect();
        }
    }
}
