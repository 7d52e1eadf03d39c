/*
 * Closes the "getting info" dialog and opens the track-info dialog for one item, filled only with
 * the item's title and description. Artist, album, year and shoutcast are all set blank.
 */
package com.brirolia.melivideoshot;

final class Audio226411$18 implements Runnable {
	final Audio226415 activity;
    final AudioItem item;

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
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio226415.DIALOG_SHOW_TRACK_INFO);
    }

    Audio226411$18(Audio226415 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
