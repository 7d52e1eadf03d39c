/*
 * Runnable that closes the activity's getting-info dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.brirolia.melivideoshot;

import android.widget.Toast;

final class Audio226415$19 implements Runnable {
    final Audio226415 activity;

    Audio226415$19(final Audio226415 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
