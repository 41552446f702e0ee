/*
 * Keeps a dashboard tile's data binding beside the RecyclerView holder made from that binding's
 * root view.
 */
package net.mivorio.dev715649.app1006548;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds one dashboard tile and its binding.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public ViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
