package com.brirolia.melivideoshot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A {@link RecyclerView} that detaches its {@link Adapter} when it is no longer in use.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Detach adapter from recycler view.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Detach adapter from recycler view (this should unbind and dispose of any views that happen to be bound at this point in time)
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views already bound, so none of them keeps a
        // reference to the old adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
