/*
 * Abstract binding that keeps a RecyclerView in a public final field; the binding component, root
 * and local field count are passed to ViewDataBinding first.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public RecyclerListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView recyclerView
    ) {
        super(bindingComponent, root, localFieldCount
        );
        this.recyclerView = recyclerView;
    }

}
