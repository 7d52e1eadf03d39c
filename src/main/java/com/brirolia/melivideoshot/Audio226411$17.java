/*
 * Shows track info for one audio item in the activity's track-info dialog, after removing the
 * "getting info" dialog. Artist, album and year come from the callback result, while title and
 * description always come from the item and the shoutcast field is cleared.
 */
package com.brirolia.melivideoshot;

final class Audio226411$17 implements TrackInfoCallback {
	final Audio226415 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year left blank.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(Audio226415.DIALOG_SHOW_TRACK_INFO);
    }

    Audio226411$17(Audio226415 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
