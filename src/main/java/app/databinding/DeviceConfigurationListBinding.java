/*
 * Binds a RelativeLayout that holds a RecyclerView and a floating action button inside its own
 * container, with no bound variables, so executeBindings only clears the dirty flags. The
 * constructor finds the views by id, hands them to FabListBaseBinding, tags the root and schedules
 * a first rebind.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.slv.smarthome.R;

public class DeviceConfigurationListBinding extends FabListBaseBinding {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();

    static {
        sViewsWithIds.put(R.id.room_device_configuration_list, 1);
        sViewsWithIds.put(R.id.room_device_configuration_list_fab_container, 2);
        sViewsWithIds.put(R.id.room_device_configuration_list_fab, 3);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout root;

    public DeviceConfigurationListBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    public DeviceConfigurationListBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 (the button) is passed before slot 2 (its container) to match the superclass
        // parameter order.
        super(bindingComponent, root, 0
                , (androidx.recyclerview.widget.RecyclerView) bindings[1]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[3]
                , (android.widget.RelativeLayout) bindings[2]
        );
        this.root = (android.widget.RelativeLayout) bindings[0];
        this.root.setTag(null);
        // Stores this binding as the root view's tag so the binding can later be found from that
        // view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
