package com.brirolia.melivideoshot;

/**
 * Metadata listener bound to one AudioItem; metadata is shown against that item.
 */
final class Audio226411$16 implements MetadataFetchTask.AudioLoadListener {
    final Audio226411 this$0;
    final AudioItem item;

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
		Audio226411.showTrackInfo(this$0, item, shoutcastmetadata);
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch (i) {
			// Only codes -3 and -1 record the failing URL in lastBadUrl; -2 and any other code
			// leave it unchanged.
			case -3:
			case -1:
				this$0.lastBadUrl = s;
				break;

			case -2:
			default:
				break;
        }
    }

    Audio226411$16(Audio226411 audio226411, AudioItem audioItem) {
        super();
        this$0 = audio226411;
        item = audioItem;
    }
}
