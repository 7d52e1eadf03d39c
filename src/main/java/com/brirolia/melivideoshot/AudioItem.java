/*
 * A Parcelable track record with public fields. TrackType.of picks the type from a playlist's
 * arrays, the uri alone decides the web-link and cacheable tests, and isSameTrack compares tracks
 * by uri, title and type only. Parcel reading and writing go field by field in one fixed order.
 */
package com.brirolia.melivideoshot;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names, in lower case, are the values of a playlist's track
     * types array.
     */
    public enum TrackType {
        /** A file shipped in the app's assets, in the playlist's folder. */
        ASSET,
        /** A file on the web. */
        WEB,
        /** A live stream from a stream server. */
        STREAM,
        /** A playlist file (M3U) whose entries become tracks when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * Gets the type named by a track types array entry. Without a known name the type follows
         * the file: a ".m3u" file is a playlist, a web link a web file, anything else an asset.
         *
         * @param name the entry of the track types array (may be null or empty)
         * @param file the entry of the track files array
         * @return the track type
         */
        static TrackType of(String name, String file) {
            // The name is trimmed and compared ignoring case, so " Stream " gives STREAM; an empty
            // name matches no type and falls through to the file tests.
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            if (file != null && file.toLowerCase().endsWith(".m3u"))
                return PLAYLIST;
            return isWebLink(file) ? WEB : ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /**
     * A new item counts as an asset until a type is set.
     */
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Reads in exactly writeToParcel's order; the type travels as its enum name.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * Gets an item that stands for no track: every text is empty.
     *
     * @return a new empty item
     */
    public static AudioItem empty() {
        // The texts are empty strings, not null, while artist, album and year stay null.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    static boolean isWebLink(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true if the uri is an http or https address
     */
    public boolean isWebLink() {
        return isWebLink(uri);
    }

    /**
     * @return true if the track is a file in the app's assets
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * @return true if the track is a file that can be downloaded to the cache
     */
    public boolean isCacheable() {
        // Decided by the uri alone: any http or https address counts, whatever the type.
        return isWebLink();
    }

    /**
     * Tells whether another item is the same track: the same uri, title and type.
     *
     * @param other the other item (may be null)
     * @return true if both items stand for the same track
     */
    public boolean isSameTrack(AudioItem other) {
        // Description, artist, album and year are ignored; TextUtils.equals treats two null uris
        // or two null titles as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    /**
     * Null-safe {@link #isSameTrack(AudioItem)}; two nulls are the same.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /**
     * Required by Parcelable to rebuild items, and arrays of them, from a Parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
