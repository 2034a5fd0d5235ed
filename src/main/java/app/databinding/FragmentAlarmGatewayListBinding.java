/*
 * Abstract binding exposing one RecyclerView, created from
 * R.layout.fragment_alarm_configuration_gateway_list by its two static inflate methods, which
 * differ only in where the binding component comes from.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.slv.smarthome.R;

public abstract class FragmentAlarmGatewayListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public FragmentAlarmGatewayListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView recyclerView
    ) {
        super(bindingComponent, root, localFieldCount
        );
        this.recyclerView = recyclerView;
    }

    public static FragmentAlarmGatewayListBinding inflate(final LayoutInflater inflater) {
        // Takes the default component from DataBindingUtil.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentAlarmGatewayListBinding inflate(final LayoutInflater inflater, final Object bindingComponent) {
        // A null parent and attachToRoot false give a detached root view that the caller has to
        // add to a hierarchy itself.
        return (FragmentAlarmGatewayListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_alarm_configuration_gateway_list, null, false, bindingComponent);
    }
}
