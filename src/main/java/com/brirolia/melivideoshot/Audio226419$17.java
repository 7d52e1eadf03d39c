package com.brirolia.melivideoshot;

final class Audio226419$17 implements TrackInfoCallback {
    final /* synthetic */ Audio226419 activity;
    final /* synthetic */ AudioItem item;

    Audio226419$17(final Audio226419 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        Audio226419.access$5300(activity);

        activity.infoTitle = item.title;
        // A null info still shows dialog 2, with empty artist, album and genre. Title and location
        // always come from the item.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;

        Audio226419.access$5100(activity);
        activity.trackInfoReady = true;
        Audio226419.access$5500(activity);
        activity.showDialog(2);
    }
}
