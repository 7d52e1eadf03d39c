/*
 * Closes the "getting info" dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.brirolia.melivideoshot;

import android.widget.Toast;

final class Audio226411$19 implements Runnable {
	final Audio226415 activity;

    @Override
    public final void run() {
        activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio226411$19(Audio226415 activity) {
        super();
        this.activity = activity;
    }
}
