/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * leaving artist, album, year and Shoutcast text empty.
 */
package com.brirolia.melivideoshot;

final class Audio226419$18 implements Runnable {
    final /* synthetic */ Audio226415 activity;
    final /* synthetic */ AudioItem item;

    Audio226419$18(Audio226415 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        activity.resetTrackInfo();

        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The views are refreshed only after every field is set, so they show this item's values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio226415.DIALOG_SHOW_TRACK_INFO);
    }
}
