/*
 * Inflates the generated item binding for a dashboard tile and, on each bind, sets the title text,
 * the shared title visibility and the title view's ratio constraint.
 */
package net.mivorio.dev715649.app1006548;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import net.mivorio.dev715649.app1006548.databinding.ItemBinding;

/**
 * Binds the tiles of the item layout: the title fills a tile of the given ratio.
 */
public class ItemBindingUtils extends ItemBindingUtilsBase {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return ItemBinding.inflate(inflater, parent);
    }

    @Override
    public void bind(ViewDataBinding binding, String title, String dimensionRatio) {
        // Works only on bindings made by inflate() here; any other binding fails this cast.
        ItemBinding itemBinding = (ItemBinding) binding;
        itemBinding.itemTitle.setText(title);
        itemBinding.itemTitle.setVisibility(DashboardSettings.titleVisibility);
        ConstraintSet constraints = new ConstraintSet();
        // Cloned from the live layout so that its other constraints survive applyTo().
        constraints.clone(itemBinding.itemRoot);
        constraints.setDimensionRatio(R.id.item_title, dimensionRatio);
        constraints.applyTo(itemBinding.itemRoot);
    }
}
