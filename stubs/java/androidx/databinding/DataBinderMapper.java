// Stands in for the data-binding runtime (androidx.databinding:databinding-runtime is not served):
// the base of the classes that turn an inflated layout into its binding.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's class, no abstract getLayoutId or convertBrIdToString is declared here.
 */
public abstract class DataBinderMapper {
    /** The binding of the layout whose root view is given, or null if this mapper doesn't know it. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    /** The binding of a layout inflated as several root views (a merge), or null. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
            int layoutId);

    /** Further mappers this one relies on (those of libraries); none by default. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
