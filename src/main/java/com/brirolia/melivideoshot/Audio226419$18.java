package com.brirolia.melivideoshot;

final class Audio226419$18 implements Runnable {
    final /* synthetic */ Audio226419 activity;
    final /* synthetic */ AudioItem item;

    Audio226419$18(Audio226419 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio226419.access$5300(activity);

        Audio226419.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;

        Audio226419.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
