/*
 * Abstract binding base for a layout with an AppBarLayout and a Toolbar; its constructor passes
 * component, root and field count to ViewDataBinding.
 */
package app.databinding;

import android.view.View;

public abstract class AppBarToolbarBinding extends androidx.databinding.ViewDataBinding {
    public AppBarToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.appbar.AppBarLayout appbar
        , androidx.appcompat.widget.Toolbar navigationActivityToolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
}
