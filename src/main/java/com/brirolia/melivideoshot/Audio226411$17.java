package com.brirolia.melivideoshot;

/**
 * Shows the track info dialog for one item once track info arrives. The info may be null.
 */
final class Audio226411$17 implements TrackInfoCallback {
	final Audio226415 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        // Reset comes first so that no field from a previously shown track survives.
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The views are updated only after every field is assigned, so they show this item.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }

    Audio226411$17(Audio226415 audio226411, AudioItem audioItem) {
        super();
        this$0 = audio226411;
        item = audioItem;
    }
}
