package net.mivorio.dev715649.app1006548;

import android.view.View;

/**
 * Hears taps on dashboard tiles.
 */
public interface ItemClickListener {
    void onItemClick(View view, ViewHolder holder);
}
