/*
 * Runnable that closes the getting-info dialog and shows a long toast saying track info could not
 * be fetched, without opening the info dialog.
 */
package com.brirolia.melivideoshot;

import android.widget.Toast;

final class Audio226419$19 implements Runnable {
    final /* synthetic */ Audio226415 activity;

    Audio226419$19(final Audio226415 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio226415.DIALOG_TRACK_GETTING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
