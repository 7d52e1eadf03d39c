package com.brirolia.melivideoshot;

/**
 * Metadata listener bound to one AudioItem; metadata is shown against that item.
 */
final class Audio226411$16 implements MetadataFetchTask.AudioLoadListener {
    final Audio226415 this$0;
    final AudioItem item;

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
		this$0.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onLoadError(String s, int i) {
        switch (i) {
			// Only codes -3 and -1 record the failing URL in lastBadHtml; -2 and any other code
			// leave it unchanged.
			case -3:
			case -1:
				this$0.lastBadHtml = s;
				break;

			case -2:
			default:
				break;
        }
    }

    Audio226411$16(Audio226415 audio226411, AudioItem audioItem) {
        super();
        this$0 = audio226411;
        item = audioItem;
    }
}
