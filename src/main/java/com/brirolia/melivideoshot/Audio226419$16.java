package com.brirolia.melivideoshot;

final class Audio226419$16 implements AudioLoader.AudioLoadListener {
    final /* synthetic */ Audio226419 activity;
    final /* synthetic */ AudioItem item;

    Audio226419$16(Audio226419 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        Audio226419.access$3300(activity, item, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message in errorMessage. Every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                activity.errorMessage = message;
                return;
            }
        }
    }
}
