/*
 * A RecyclerView that removes its own adapter once it leaves the window, so a detached list stops
 * holding the adapter and its views.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, and the adapter is removed only after it.
        super.onDetachedFromWindow();
        /* release the adapter and its recycled views */
        this.swapAdapter(null, true);
    }
}
