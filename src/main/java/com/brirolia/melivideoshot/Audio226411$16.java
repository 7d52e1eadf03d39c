package com.brirolia.melivideoshot;

/**
 * Metadata listener bound to one AudioItem; metadata is shown against that item.
 */
final class Audio226411$16 implements MetadataFetchTask.AudioLoadListener {
    final Audio226415 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
		activity.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onLoadError(String url, int code) {
        switch (code) {
			// Only codes -3 and -1 record the failing URL in lastBadHtml; -2 and any other code
			// leave it unchanged.
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;

			case -2:
			default:
				break;
        }
    }

    Audio226411$16(Audio226415 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
