package net.mivorio.dev715649.app1006548.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mivorio.dev715649.app1006548.R;

/**
 * Binding of the item layout, written by hand in place of the generated class.
 */
public class ItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;

    private ItemBinding(View root) {
        super(root);
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    /** Inflates the layout for the parent without attaching it. */
    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new ItemBinding(inflater.inflate(R.layout.item, parent, false));
    }
}
