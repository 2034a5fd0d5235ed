/*
 * Abstract binding that holds a layout's RecyclerView, floating action button and RelativeLayout
 * list container in public final fields, each assigned once in the constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class FragmentConfigurationBaseListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final FloatingActionButton fab;
    public final RelativeLayout listContainer;
    public FragmentConfigurationBaseListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView recyclerView, final FloatingActionButton fab
            , final RelativeLayout listContainer
    ) {
        // The binding component, root and local field count go to ViewDataBinding before the view
        // fields are assigned.
        super(bindingComponent, root, localFieldCount
        );
        this.recyclerView = recyclerView;
        this.fab = fab;
        this.listContainer = listContainer;
    }

}
