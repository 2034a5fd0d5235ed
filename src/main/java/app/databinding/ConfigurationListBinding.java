/*
 * Abstract binding type whose constructor receives a RecyclerView, a floating action button and a
 * RelativeLayout container, along with the binding component, root view and local field count that
 * it hands to ViewDataBinding.
 */
package app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class ConfigurationListBinding extends ViewDataBinding {
    public ConfigurationListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView list, final FloatingActionButton fab
            , final RelativeLayout fabContainer
    ) {
        super(bindingComponent, root, localFieldCount
        );
    }

}
