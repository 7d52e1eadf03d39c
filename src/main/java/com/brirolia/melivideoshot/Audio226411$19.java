package com.brirolia.melivideoshot;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio226411$19 implements Runnable {
	final Audio226415 this$0;

    @Override
    public final void run() {
        Toast toast;
        this$0.removeDialog(3);
        toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    Audio226411$19(Audio226415 audio226411) {
        super();
        this$0 = audio226411;
    }
}
