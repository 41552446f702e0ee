package net.mivorio.dev715649.app1006548;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Creates and fills the binding of one dashboard tile.
 */
public abstract class ItemBindingUtilsBase {

    public abstract ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * @param dimensionRatio the tile's width to height ratio, such as "16:9".
     */
    public abstract void bind(ViewDataBinding binding, String title, String dimensionRatio);
}
