/*
 * Holds a list of audio tracks with a current index, a repeat mode and an optional shuffle order,
 * and steps through them with moveToNext and moveToPrevious. The playing order is looked up
 * through trackAt, which maps a position in that order to an index in the list and makes the
 * shuffle order when it is first needed. PlaylistExpander builds a list from resource arrays and
 * M3U files, and PlaylistStorage saves and restores one as JSON, shuffle order and current track
 * included. A static application context, recorded by isExpandable or by the expander's context
 * constructor, lets expanders made by id still open assets.
 */
package com.brirolia.melivideoshot;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with its current track, shuffle order and repeat mode.
 * Indexes are positions in the list as it is shown; the shuffle order only decides which track
 * comes next.
 */
public class Playlist {

    /** The order in which tracks are played. */
    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens when a track or the list ends. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the player moves to another track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track finished playing. */
        TRACK_COMPLETED
    }

    /** Where a playlist's tracks come from. */
    public enum PlaylistSourceType {
        /** Built by the app from its track resources. */
        AUTOMATIC
    }

    /** The shared source of shuffle orders, made by {@link #prepare()}. */
    private static Random random;

    /**
     * The application context, kept so that an expander made without one (as the playlist
     * managers make theirs) can still open the assets an expandable entry names.
     */
    private static Context appContext;

    public String id;
    public String name;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;
    /** The asset folder of the tracks, the folder part of the path the playlist was built from. */
    public String folder;
    /**
     * These public fields are copied in by the expander's build and by storage; the move methods
     * read the repeat and shuffle modes afresh on each call.
     */
    public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The tracks in shown order. The order array is kept at the same length, because add grows
     * both together, shuffle rebuilds order from the item count, and readPlaylist checks the two
     * lengths.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffle order: order[k] is the index of the k-th track played in SHUFFLE mode. */
    private int[] order = new int[0];
    /** Whether {@link #order} was made by {@link #shuffle()}, not only grown by adding tracks. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex maps any invalid index to -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes sure the shared random source used for shuffling exists.
     */
    public static synchronized void prepare() {
        // Synchronized so that concurrent first calls create only one Random.
        if (random == null)
            random = new Random();
    }

    /**
     * Tells whether a track list has an entry that is expanded into tracks of its own, so the
     * list is built by a playlist manager.
     *
     * @param context  a context for the resources
     * @param typesRes the string array of track types
     * @param filesRes the string array of track files
     * @return true if any entry is expandable
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Side effect: remembers the application context for expanders made with the id and name
        // constructor, which have no context of their own.
        appContext = context.getApplicationContext();

        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // When the types array is shorter than files, the type is passed as null through at.
            if (AudioItem.TrackType.of(at(types, i), files[i]).isExpandable())
                return true;
        }
        return false;
    }

    private static String at(String[] array, int i) {
        // Lets the type, title and description arrays be null or shorter than the file array: a
        // missing entry reads as null instead of throwing.
        return array != null && i < array.length ? array[i] : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at the index, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at the index, or null for an invalid index
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index of the current track, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the current track; an invalid index leaves no current track.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, 2 is kept, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false when there is no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    /**
     * @return the current track, or null when there is none
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of the track played at position k of the playing order; a list set to
     * SHUFFLE that has no shuffle order yet is shuffled first
     */
    private int trackAt(int k) {
        // Because shuffleMode is a public field, a switch to SHUFFLE is only noticed here; the
        // first lookup then makes a shuffle order that starts at the current track.
        if (shuffleMode == PlaylistOrder.SHUFFLE && !shuffled)
            shuffle();
        // In SEQUENTIAL mode the position is the index itself, and order is not consulted.
        return shuffleMode == PlaylistOrder.SHUFFLE ? order[k] : k;
    }

    /**
     * @return the position of the current track in the playing order, or -1 when there is none
     */
    private int currentPosition() {
        // A linear search over the playing order. With currentIndex -1 nothing matches and -1 is
        // returned, which the callers turn into position 0.
        for (int k = 0; k < items.size(); k++) {
            if (trackAt(k) == currentIndex)
                return k;
        }
        return -1;
    }

    /**
     * Moves to the track to play next. A completed track is played again in ONE_TRACK mode; at
     * the end of the list ALL_TRACKS starts over, while the other modes stop. Without a current
     * track the first one is next.
     *
     * @param reason why the player moves on
     * @return true if the current index now points at a track to play; false if the list ended
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty())
            return false;

        // A manual skip in ONE_TRACK mode falls through and advances just as in OFF mode.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;

        // Example: 3 tracks in SEQUENTIAL mode with current track 2 give next 3, past the end. OFF
        // and ONE_TRACK return false and keep the current index, while ALL_TRACKS goes to track 0.
        // With no current track, -1 + 1 gives position 0.
        int next = currentPosition() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        // Converts the playing position back to a list index, so in SHUFFLE mode the next track is
        // order[next].
        currentIndex = trackAt(next);
        return true;
    }

    /**
     * Moves to the track played before the current one. Before the first track ALL_TRACKS goes
     * round to the last one, while the other modes stay. Without a current track it moves to the
     * first one.
     *
     * @return true if the current index now points at a track to play; false at the start
     */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;

        // Without a current track, currentPosition returns -1 and this gives -2, which the first
        // branch below replaces with position 0.
        int previous = currentPosition() - 1;
        if (currentIndex == -1) {
            previous = 0;
        } else if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wraps to the last position of the playing order; in SHUFFLE mode that is order[size
            // - 1], which need not be the last list index.
            previous = items.size() - 1;
        }
        currentIndex = trackAt(previous);
        return true;
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first so that every other track
     * follows it once.
     */
    public void shuffle() {
        prepare();

        List<Integer> indexes = new ArrayList<>();
        // The current track is held out of the shuffle and put back at the front. Example: 4
        // tracks with current track 2 give [0, 1, 3], shuffled to e.g. [3, 0, 1], then order [2,
        // 3, 0, 1].
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                indexes.add(i);
        }
        // Uses the shared Random, which the prepare call above has made sure exists.
        Collections.shuffle(indexes, random);
        if (currentIndex != -1)
            indexes.add(0, currentIndex);

        int[] newOrder = new int[indexes.size()];
        for (int k = 0; k < newOrder.length; k++)
            newOrder[k] = indexes.get(k);
        order = newOrder;
        // Once this is set, trackAt stops reshuffling, and add appends later tracks to the end of
        // this order.
        shuffled = true;
    }

    /**
     * Tells whether another playlist plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares position by position in each list's own playing order, so the same tracks
        // shuffled differently do not match. The trackAt calls may shuffle either list first.
        if (other == null || other.size() != size())
            return false;
        for (int k = 0; k < items.size(); k++) {
            if (!items.get(trackAt(k)).isSameTrack(other.items.get(other.trackAt(k))))
                return false;
        }
        return true;
    }

    /**
     * Tells whether another list is the same playlist (the same id), whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with a null id are the same only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Tells whether another list is the same playlist with the same tracks at the same indexes
     * and the same current track.
     */
    public boolean matches(Playlist other) {
        // Unlike hasSameOrder, this compares list indexes and ignores the shuffle order and the
        // modes.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex)
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * @return the index of the first item that is the same track, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    /**
     * @return the index of the first item with the uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    private void add(AudioItem item) {
        items.add(item);
        // Copies the order array into one with one more slot and puts the new index last. An
        // unshuffled order thus stays 0, 1, ..., n-1, and a shuffled one plays the new track last.
        int[] newOrder = new int[order.length + 1];
        System.arraycopy(order, 0, newOrder, 0, order.length);
        newOrder[order.length] = items.size() - 1;
        order = newOrder;
    }

    /**
     * Builds a {@link Playlist} from the track resource arrays, expanding each expandable entry
     * into the tracks it lists.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until addTracks runs, RUNNING while it adds, and FINISHED when a call completes.
         * FAILED and CANCELLED stop further adding and make build return null.
         */
        private enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** The playlist's path: its id, whose folder part is the asset folder of its tracks. */
        public String path;
        public String name;
        public String description;
        public String author;
        public String genre;
        public String imageUrl;
        public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
        public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final Context context;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in addTracks and
         * expand, which poll it.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
            // Records the application context for expanders made later by id and name.
            appContext = this.context;
        }

        /**
         * Makes an expander for a playlist known by its id (its path) and name.
         */
        public PlaylistExpander(String id, String name) {
            // Uses whatever context was recorded last. If none was recorded, context is null and
            // expanding an asset file throws IOException.
            this.context = appContext;
            this.path = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stops an expansion in progress; {@link #build()} then gives no playlist.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        private String getFolder() {
            if (path == null)
                return null;
            // Example: path music/rock.m3u gives music, rock.m3u gives an empty string, and a null
            // path gives null.
            int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(0, slash) : "";
        }

        /**
         * Adds the tracks of the four resource arrays.
         *
         * @return this expander
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each file; an expandable entry adds the tracks its playlist file lists
         * instead. An entry that cannot be read makes the expansion fail.
         *
         * @return this expander
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A finished expander may be called again to add more tracks; its state goes back to
            // RUNNING.
            if (state == State.CANCELLED || state == State.FAILED)
                return this;
            state = State.RUNNING;

            // The state check ends the loop right after a cancel or a failed expansion; tracks
            // already added stay.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
                if (type.isExpandable()) {
                    try {
                        expand(files[i], at(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Only a running expansion is marked failed, so a cancel that arrived
                        // during expand stays CANCELLED.
                        if (state == State.RUNNING)
                            state = State.FAILED;
                    }
                } else {
                    tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                }
            }

            // A cancel during the loop is left in place and not turned into FINISHED.
            if (state == State.RUNNING)
                state = State.FINISHED;
            return this;
        }

        /**
         * Reads an M3U playlist file, from the web or from the playlist's asset folder, and adds
         * its entries. Relative entries are assets in the same folder.
         */
        private void expand(String file, String description) throws IOException {
            InputStream in;
            // Web entries are read from the network, while asset entries need the context.
            if (AudioItem.isWebLink(file)) {
                in = new URL(file).openStream();
            } else {
                if (context == null)
                    throw new IOException("No context to open " + file);
                // Builds a relative asset path: folder music with file rock.m3u opens
                // music/rock.m3u, while an empty or null folder opens rock.m3u from the asset
                // root.
                String folder = getFolder();
                in = context.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;
                // Checking the state on each line lets a cancel stop a long or slow file partway
                // through.
                while (state == State.RUNNING && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: #EXTINF:215,Artist - Song gives the title Artist - Song, which
                        // applies only to the next track line.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each entry's type is judged from its uri alone, since the M3U line
                        // carries no type.
                        AudioItem.TrackType type = AudioItem.TrackType.of(null, line);
                        if (TextUtils.isEmpty(title)) {
                            // Without an EXTINF title the last path segment is used:
                            // music/song.mp3 gives song.mp3, and a line with no slash is used
                            // whole.
                            int slash = line.lastIndexOf('/');
                            title = line.substring(slash + 1);
                        }
                        tracks.add(new AudioItem(title, description, line, type));
                        // Reset so that a title never carries over to a later entry.
                        title = null;
                    }
                }
            } finally {
                // Closes the source stream whether reading finished, was cancelled or threw.
                in.close();
            }
        }

        /**
         * Makes the playlist.
         *
         * @return the playlist, or null if the expansion failed or was cancelled
         */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, with the tracks gathered so far.
            if (state == State.CANCELLED || state == State.FAILED)
                return null;

            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.folder = getFolder();
            playlist.sourceType = sourceType;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks)
                playlist.add(track);
            // Shuffled after all tracks are added; there is no current track yet, so every track
            // is shuffled.
            if (shuffleMode == PlaylistOrder.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as an app-private JSON file that holds the time it was saved.
     */
    public static class PlaylistStorage {

        public enum LoaderState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Once set to CANCELLED, from here or from outside, it stays so, because moveTo refuses
         * any later state.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The time the file was saved, in milliseconds since the epoch; set by readHeader. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /**
         * Makes a storage for reading a playlist.
         */
        public PlaylistStorage() {
        }

        /**
         * Makes a storage for writing the playlist.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** Moves to a new state unless the work was cancelled. */
        private synchronized boolean moveTo(LoaderState newState) {
            // Synchronized so that checking for CANCELLED and setting the new state happen as one
            // step against other moveTo calls.
            if (state == LoaderState.CANCELLED)
                return false;
            state = newState;
            return true;
        }

        /**
         * Reads the file and its save time. A file that is not a saved playlist leaves the storage
         * failed.
         *
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read or is not a saved playlist
         */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancelled storage returns quietly, reading nothing and throwing nothing.
            if (!moveTo(LoaderState.READING))
                return;

            String text;
            FileInputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops copying early. Whatever was read is still parsed, and since
                // moveTo will not leave CANCELLED, neither json nor timestamp is set; a parse
                // error is still thrown.
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, count);
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }

            try {
                JSONObject object = new JSONObject(text);
                long savedAt = object.getLong("timestamp");
                // Fetched only to check that the key holds an object; readPlaylist reads it again.
                object.getJSONObject("playlist");
                // The fields are set only if the storage moved to DONE, so a cancelled read leaves
                // json null and readPlaylist returns null.
                if (moveTo(LoaderState.DONE)) {
                    json = object;
                    timestamp = savedAt;
                }
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Makes the playlist read by {@link #readHeader(Context, String)}.
         *
         * @return the playlist, or null if none was read
         * @throws IOException if the saved playlist is malformed
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null)
                return null;
            try {
                JSONObject object = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // A key absent from the file reads as null. This matches writePlaylist, because
                // org.json stores no key when put is given a null value.
                result.id = object.optString("id", null);
                result.name = object.optString("name", null);
                result.description = object.optString("description", null);
                result.author = object.optString("author", null);
                result.genre = object.optString("genre", null);
                result.imageUrl = object.optString("imageUrl", null);
                result.folder = object.optString("folder", null);
                result.ownerClassName = object.optString("ownerClassName", null);
                // The enum names are required; an unknown name makes valueOf throw
                // IllegalArgumentException, which is reported as a malformed playlist.
                result.sourceType = PlaylistSourceType.valueOf(object.getString("sourceType"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.shuffleMode = PlaylistOrder.valueOf(object.getString("shuffleMode"));

                JSONArray tracks = object.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The type must be a TrackType name, while the title, description and uri may
                    // be absent.
                    AudioItem item = new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("uri", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Adds to items directly and not through add, because the saved order is
                    // restored below instead of being grown.
                    result.items.add(item);
                }

                JSONArray order = object.getJSONArray("order");
                // Keeps order the same length as the items, which trackAt and currentPosition rely
                // on.
                if (order.length() != tracks.length())
                    throw new IOException("Shuffle order does not fit the tracks");
                result.order = new int[order.length()];
                for (int k = 0; k < order.length(); k++)
                    result.order[k] = order.getInt(k);
                // A saved SEQUENTIAL list holds 0, 1, ..., n-1, so it is marked unshuffled, and a
                // later switch to SHUFFLE makes a fresh order.
                result.shuffled = result.shuffleMode == PlaylistOrder.SHUFFLE;
                // Set after the items are added, because setCurrentIndex checks the index against
                // the list size; an index out of range becomes -1.
                result.setCurrentIndex(object.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and bad enum names both surface as one IOException, so callers
                // handle a single kind of failure.
                throw new IOException("Malformed playlist", e);
            }
        }

        /**
         * Writes the playlist with the current time. Nothing is written once cancelled.
         *
         * @throws IOException if the file cannot be written
         */
        public void writePlaylist(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.WRITING))
                return;

            String text;
            try {
                JSONObject object = new JSONObject();
                // The storage must have been made with the playlist constructor, since the
                // no-argument one leaves playlist null.
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("genre", playlist.genre);
                object.put("imageUrl", playlist.imageUrl);
                object.put("folder", playlist.folder);
                object.put("ownerClassName", playlist.ownerClassName);
                object.put("sourceType", playlist.sourceType.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as it is, with -1 standing for no current track.
                object.put("currentIndex", playlist.currentIndex);

                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                object.put("items", tracks);

                JSONArray order = new JSONArray();
                for (int k = 0; k < playlist.size(); k++)
                    order.put(playlist.trackAt(k));
                object.put("order", order);

                // Taken before the file is written, so it marks when the text was built.
                timestamp = System.currentTimeMillis();
                // Wraps the playlist under the playlist key beside timestamp, the two keys
                // readHeader requires.
                text = new JSONObject().put("timestamp", timestamp).put("playlist", object).toString();
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist cannot be written", e);
            }

            // Checked again before opening the file, because opening it in private mode without
            // appending replaces any existing contents.
            if (isCancelled())
                return;
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } finally {
                out.close();
            }
            // A cancel during the write leaves CANCELLED in place, since moveTo refuses to change
            // it.
            moveTo(LoaderState.DONE);
        }
    }
}
