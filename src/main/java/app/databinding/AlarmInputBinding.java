/*
 * Binds a text input row to a ConfigurationDialogAttributes object in both directions.
 * executeBindings pushes the object's label, helper text and current text into the TextInputLayout
 * and the edit field, and textChangedListener writes each edit back through setEditText. The
 * configuration object is not registered for observation, so changes inside it reach the views
 * only when it is set again or everything is invalidated.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.configuration.ConfigurationDialogFragment;

public class AlarmInputBinding extends TextInputBaseBinding  {

    public static final ViewDataBinding.IncludedLayouts includes = null;
    public static final SparseIntArray viewIds = null;
    // views
    public final ConstraintLayout rootLayout;
    public final TextInputEditText inputField;
    // listeners
    // Writes the edited text back to the configuration (two-way binding)
    public InverseBindingListener textChangedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Fires after each text change once setTextWatcher has installed it; with no
            // configuration set, the edit is not stored.
            String getInputFieldEditableText_toString = TextViewBindingAdapter.getTextString(AlarmInputBinding.this.inputField);
            ConfigurationDialogFragment.ConfigurationDialogAttributes scheduleConfiguration = AlarmInputBinding.this.scheduleConfiguration;
            boolean scheduleConfigurationJavaLangObjectNull = false;

            scheduleConfigurationJavaLangObjectNull = (scheduleConfiguration) != (null);
            if (scheduleConfigurationJavaLangObjectNull) {
                scheduleConfiguration.setEditText(getInputFieldEditableText_toString);
            }
        }
    };
    /**
     * Bits: 0x1 configuration set, 0x2 full rebind. The -1 start value holds until the
     * constructor's invalidateAll narrows it to 0x2.
     */
    public long dirtyFlags = -1L;

    public AlarmInputBinding(DataBindingComponent bindingComponent, View root) {
        // Three slots, the root layout, the TextInputLayout and the edit field, located by their
        // binding tags.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includes, viewIds));
    }

    public AlarmInputBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable fields: the configuration is a plain variable, not a registered
        // observable.
        super(bindingComponent, root, 0
                , (TextInputLayout) bindings[1]
        );
        this.textInputLayout.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.inputField = (TextInputEditText) bindings[2];
        this.inputField.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (2 == variableId) {
            setScheduleConfiguration((ConfigurationDialogFragment.ConfigurationDialogAttributes) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setScheduleConfiguration(ConfigurationDialogFragment.ConfigurationDialogAttributes scheduleConfiguration) {
        this.scheduleConfiguration = scheduleConfiguration;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x2L;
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
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String scheduleConfigurationEditHelpText = null;
        java.lang.String scheduleConfigurationEditText = null;
        ConfigurationDialogFragment.ConfigurationDialogAttributes scheduleConfiguration = this.scheduleConfiguration;
        java.lang.String scheduleConfigurationEditLabel = null;

        // Either bit rebinds the three texts; with a null configuration all three become null,
        // which clears the hint, the helper text and the field.
        if ((dirtyFlags & 0x3L) != 0) {



                // read scheduleConfiguration != null ? scheduleConfiguration.getEditText() : null
                scheduleConfigurationEditText = (scheduleConfiguration != null) ? scheduleConfiguration.getEditText() : null;
                // read scheduleConfiguration != null ? scheduleConfiguration.getEditLabel() : null
                scheduleConfigurationEditLabel = (scheduleConfiguration != null) ? scheduleConfiguration.getEditLabel() : null;
                // read scheduleConfiguration != null ? scheduleConfiguration.getEditHelpText() : null
                scheduleConfigurationEditHelpText = (scheduleConfiguration != null) ? scheduleConfiguration.getEditHelpText() : null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.textInputLayout.setHint(scheduleConfigurationEditLabel);
            this.textInputLayout.setHelperText(scheduleConfigurationEditHelpText);
            // TextViewBindingAdapter.setText skips text equal to what is already shown, so a value
            // that just came back through textChangedListener does not reset the field.
            TextViewBindingAdapter.setText(this.inputField, scheduleConfigurationEditText);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // The watcher is installed only on a full rebind, so it is added once rather than on
            // every configuration change.
            TextViewBindingAdapter.setTextWatcher(this.inputField, null, null, null, this.textChangedListener);
        }
    }
}
