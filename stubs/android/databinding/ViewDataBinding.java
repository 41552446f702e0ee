/*
 * Stand-in for android.databinding.ViewDataBinding, the base class of the data-binding runtime
 * library, which is not served. It only holds the root view of the bound layout.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    /** The outermost view of the bound layout. */
    public View getRoot() {
        return root;
    }
}
