/*
 * Concrete binding for the gateway list layout. A static id table places the list, the button
 * container and the floating action button in slots 1 to 3. The root RelativeLayout takes slot 0
 * and is kept as listContainer. With no variables or observables, the single pass requested at
 * construction just clears dirtyFlags.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.slv.smarthome.R;

public class FragmentGatewayListBindingImpl extends FragmentGatewayListBinding {

    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // These slots must match the constructor's indices: for example, gateway_list_fab lands in
        // slot 3 and is passed as the second base argument, the floating action button.
        sViewsWithIds.put(R.id.gateway_list, 1);
        sViewsWithIds.put(R.id.gateway_list_fab_container, 2);
        sViewsWithIds.put(R.id.gateway_list_fab, 3);
    }
    public final RelativeLayout listContainer;
    public long dirtyFlags = -1;

    public FragmentGatewayListBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        // Four slots cover the root at 0 and the three id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    public FragmentGatewayListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (RecyclerView) bindings[1]
                , (FloatingActionButton) bindings[3]
                , (RelativeLayout) bindings[2]
        );
        // Slot 0 is the root; only its tag is cleared, since the other views were found by id.
        this.listContainer = (RelativeLayout) bindings[0];
        this.listContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Any id is reported as set, and the value is dropped.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    /**
     * Clearing the flags is the whole pass. After it, hasPendingBindings reports false until
     * invalidateAll runs again.
     */
    @Override
    public void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }
}
