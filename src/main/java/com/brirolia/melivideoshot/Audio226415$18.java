package com.brirolia.melivideoshot;

final class Audio226415$18 implements Runnable {
    final Audio226415 activity;
    final AudioItem item;
    
    Audio226415$18(final Audio226415 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Used when no track info is available. Title and description still come from item, while
     * artist, album, year and Shoutcast text are set to empty strings.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio226415.DIALOG_SHOW_TRACK_INFO);
    }
}
