/*
 * Abstract binding base that takes a RecyclerView, a floating action button and its RelativeLayout
 * container; it forwards only the component, root and field count to ViewDataBinding.
 */
package app.databinding;

import android.view.View;

public abstract class FabListBaseBinding extends androidx.databinding.ViewDataBinding {
  public FabListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      androidx.recyclerview.widget.RecyclerView roomConfigurationList,
      com.google.android.material.floatingactionbutton.FloatingActionButton roomConfigurationListFab,
      android.widget.RelativeLayout roomConfigurationListFabContainer) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
