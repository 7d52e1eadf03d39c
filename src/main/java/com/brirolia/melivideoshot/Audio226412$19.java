package com.brirolia.melivideoshot;

import android.widget.Toast;

final class Audio226412$19 implements Runnable {
    final Audio226415 this$0;

    Audio226412$19(final Audio226415 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Dismisses dialog 3 and reports the failure with a long toast.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
