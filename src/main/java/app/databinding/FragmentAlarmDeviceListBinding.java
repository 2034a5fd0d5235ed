/*
 * Abstract binding exposing one RecyclerView; its static inflate methods build it from
 * R.layout.fragment_alarm_configuration_device_list through ViewDataBinding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.slv.smarthome.R;

public abstract class FragmentAlarmDeviceListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public FragmentAlarmDeviceListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView recyclerView
    ) {
        super(bindingComponent, root, localFieldCount
        );
        this.recyclerView = recyclerView;
    }

    public static FragmentAlarmDeviceListBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        // Takes the default binding component from DataBindingUtil, which is null unless one was
        // set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentAlarmDeviceListBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final Object bindingComponent) {
        // inflateInternal inflates the layout under root, attaching it only when attachToRoot is
        // true, and casts the binding created for it to this type.
        return (FragmentAlarmDeviceListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_alarm_configuration_device_list, root, attachToRoot, bindingComponent);
    }
}
