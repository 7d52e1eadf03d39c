/*
 * Callback that runs once track info for one AudioItem is ready. It closes the activity's
 * getting-info dialog and fills the activity's track-info fields from the item and the result. It
 * then refreshes the views, marks the info as showing and opens the show-track-info dialog.
 */
package com.brirolia.melivideoshot;

final class Audio226412$17 implements TrackInfoCallback {
    final Audio226415 activity;
    final AudioItem item;
    
    Audio226412$17(final Audio226415 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        // Title and description always come from the item, and the Shoutcast text is always
        // cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(Audio226415.DIALOG_SHOW_TRACK_INFO);
    }
}
