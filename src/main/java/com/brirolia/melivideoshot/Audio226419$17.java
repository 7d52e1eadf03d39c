/*
 * Receives track info for one item and shows it in the activity's track-info dialog: it removes
 * the getting-info dialog, resets old values, fills the activity's track-info fields from the item
 * and the info, refreshes the views and then opens the show-info dialog.
 */
package com.brirolia.melivideoshot;

final class Audio226419$17 implements TrackInfoCallback {
    final /* synthetic */ Audio226415 activity;
    final /* synthetic */ AudioItem item;

    Audio226419$17(final Audio226415 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;
        // A null info still shows dialog 2, with empty artist, album and year. Title and description
        // always come from the item.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path, whether or not info is null.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(Audio226415.DIALOG_SHOW_TRACK_INFO);
    }
}
