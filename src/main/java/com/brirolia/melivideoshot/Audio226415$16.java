package com.brirolia.melivideoshot;

final class Audio226415$16 implements MetadataFetchTask.AudioLoadListener {
    final Audio226415 activity;
    final AudioItem item;
    
    Audio226415$16(final Audio226415 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        this.activity.showTrackInfo(this.item, shoutcastMetadata);
    }
    
    @Override
    public final void onLoadError(final String url, final int code) {
        // Only failure codes -3 and -1 record the failing URL in lastBadHtml; every other code
        // is ignored and leaves the earlier value in place.
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = url;
            }
            default: {}
        }
    }
}
