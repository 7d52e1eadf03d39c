package com.brirolia.melivideoshot;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio226411$18 implements Runnable {
	final Audio226415 this$0;
    final AudioItem item;

    @Override
    public final void run() {
        // Closes dialog 3 before showing dialog 2, in the same order as the track info callback.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio226411$18(Audio226415 audio226411, AudioItem audioItem) {
        super();
        this$0 = audio226411;
        item = audioItem;
    }
}
