// Stands in for the data-binding runtime (androidx.databinding:databinding-runtime is not served):
// the component that instance binding adapters would come from. The app's bindings use static
// adapters only, so it declares nothing.
package androidx.databinding;

public interface DataBindingComponent {
}
