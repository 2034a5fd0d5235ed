/*
 * Abstract binding exposing one RecyclerView and created from
 * R.layout.fragment_configuration_scenes_selection_list.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.slv.smarthome.R;

public abstract class FragmentConfigurationScenesSelectionListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public FragmentConfigurationScenesSelectionListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView recyclerView
    ) {
        super(bindingComponent, root, localFieldCount
        );
        this.recyclerView = recyclerView;
    }

    public static FragmentConfigurationScenesSelectionListBinding inflate(final LayoutInflater inflater) {
        // Uses DataBindingUtil's default binding component, null unless one was set.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentConfigurationScenesSelectionListBinding inflate(final LayoutInflater inflater, final Object bindingComponent) {
        // The layout is inflated with no parent and is not attached, so the caller must place the
        // returned root view, and layout parameters from a parent are not applied during
        // inflation.
        return (FragmentConfigurationScenesSelectionListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_configuration_scenes_selection_list, null, false, bindingComponent);
    }
}
