/*
 * Abstract binding that exposes a RecyclerView and is created from R.layout.fragment_gateway_list.
 * The constructor also takes a floating action button and its RelativeLayout container. The two
 * inflate overloads differ only in whether the default binding component is used.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.slv.smarthome.R;

public abstract class FragmentGatewayListBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public FragmentGatewayListBinding(final Object bindingComponent, final View root, final int localFieldCount
            , final RecyclerView recyclerView
            , final FloatingActionButton addGateWayButton
            , final RelativeLayout addGateWayButtonContainer
    ) {
        super(bindingComponent, root, localFieldCount
        );
        this.recyclerView = recyclerView;
    }

    /**
     * root and attachToRoot go to the inflater unchanged; with a null root the returned view is
     * detached.
     */
    public static FragmentGatewayListBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentGatewayListBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final Object bindingComponent) {
        // Deprecated in favour of the overload without a component; both end in inflateInternal.
        return (FragmentGatewayListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_gateway_list, root, attachToRoot, bindingComponent);
    }
}
