package com.brirolia.melivideoshot;

final class Audio226412$16 implements MetadataFetchTask.AudioLoadListener {
    final Audio226415 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio226412$16(final Audio226415 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        this.this$0.showTrackInfo(this.val$item, shoutcastMetadata);
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 record the returned HTML in lastBadHtml; every other code
        // is ignored and leaves the earlier value in place.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
