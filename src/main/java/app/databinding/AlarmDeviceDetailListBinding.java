/*
 * Abstract binding for the alarm device detail list layout, exposing its single RecyclerView. The
 * static inflate methods load fragment_alarm_configuration_device_detail_list with no parent and
 * without attaching it, then cast the result to this type. The one-argument form uses the default
 * component, and the caller must add the root view itself.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.slv.smarthome.R;

public abstract class AlarmDeviceDetailListBinding extends ViewDataBinding {
    public final RecyclerView deviceList;

    public AlarmDeviceDetailListBinding(Object _bindingComponent, View _root, int localFieldCount
        , RecyclerView deviceList
    ) {
        super(_bindingComponent, _root, localFieldCount);
        this.deviceList = deviceList;
    }

    public static AlarmDeviceDetailListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AlarmDeviceDetailListBinding inflate(LayoutInflater inflater, Object component) {
        return (AlarmDeviceDetailListBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_alarm_configuration_device_detail_list
            , null
            , false
            , component
        );
    }

}
