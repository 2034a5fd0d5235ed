/*
 * Concrete binding for the alarm action list layout, which has no variables: it only locates its
 * four views and clears its dirty flag. The constructor maps the views through mapBindings, then
 * invalidateAll schedules a pass in which executeBindings simply resets dirtyFlags to 0.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.slv.smarthome.R;

public class AlarmActionListBindingImpl extends AlarmActionListBinding  {

    public static final ViewDataBinding.IncludedLayouts includes = null;
    public static final SparseIntArray viewIds = new SparseIntArray();
    // views
    public final RelativeLayout rootLayout;
    public long dirtyFlags = -1L;

    public AlarmActionListBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes, viewIds));
    }

    static {
        // These ids send the list, the button container and the button to slots 1 to 3 of the
        // four-slot array; slot 0 is the tagged root.
        viewIds.put(R.id.alarm_configuration_action_list, 1);
        viewIds.put(R.id.alarm_configuration_action_list_fab_container, 2);
        viewIds.put(R.id.alarm_configuration_action_list_fab, 3);
    }
    public AlarmActionListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2, the button container, goes in as the third argument, while slot 0 is kept here
        // as rootLayout.
        super(bindingComponent, root, 0
                , (androidx.recyclerview.widget.RecyclerView) bindings[1]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[3]
                , (android.widget.RelativeLayout) bindings[2]
        );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a field change to rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        // With no variables there is nothing to apply; clearing the flag makes hasPendingBindings
        // return false.
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
