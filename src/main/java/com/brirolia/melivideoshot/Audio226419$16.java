package com.brirolia.melivideoshot;

final class Audio226419$16 implements MetadataFetchTask.AudioLoadListener {
    final /* synthetic */ Audio226415 activity;
    final /* synthetic */ AudioItem item;

    Audio226419$16(Audio226415 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 record the message in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                activity.lastBadHtml = message;
                return;
            }
        }
    }
}
