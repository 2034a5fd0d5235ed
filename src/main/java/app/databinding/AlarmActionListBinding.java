/*
 * Abstract binding for the alarm action list screen, exposing its RecyclerView and floating add
 * button. The static inflate methods inflate fragment_alarm_configuration_action_list with no
 * parent, without attaching it, and cast the result to this type. The one-argument form supplies
 * the default binding component.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.slv.smarthome.R;

public abstract class AlarmActionListBinding extends ViewDataBinding {
    public final RecyclerView actionList;
    public final FloatingActionButton addButton;

    /**
     * localFieldCount is passed through to ViewDataBinding; the implementation passes 0 because it
     * observes nothing.
     */
    public AlarmActionListBinding(Object _bindingComponent, View _root, int localFieldCount
        , RecyclerView actionList
        , FloatingActionButton addButton
        , RelativeLayout rootLayout
    ) {
        super(_bindingComponent, _root, localFieldCount);
        this.actionList = actionList;
        this.addButton = addButton;
    }

    public static AlarmActionListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static AlarmActionListBinding inflate(LayoutInflater inflater, Object component) {
        // A null parent with attachToParent false means the caller must add the returned root view
        // to a container.
        return (AlarmActionListBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_alarm_configuration_action_list
            , null
            , false
            , component
        );
    }

}
