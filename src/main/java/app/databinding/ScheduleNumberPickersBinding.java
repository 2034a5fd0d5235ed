/*
 * Keeps an hours and a minutes NumberPicker in step with one picker-attributes object in both
 * directions. setScheduleConfiguration stores the object, sets dirty bit 0x1 and requests a
 * rebind. executeBindings then pushes the object's values into the pickers, while two
 * InverseBindingListener fields write picker changes back. invalidateAll sets bit 0x2, which also
 * attaches those listeners, and the dirty bits are read and cleared under the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.NumberPickerBindingAdapter;

import app.picker.PickerDialogFragment.ConfigurationDialogPickerAttributes;

/**
 * Binds the hours and minutes pickers both ways to a ConfigurationDialogPickerAttributes.
 * lowerValue drives hours and upperValue drives minutes.
 */
public class ScheduleNumberPickersBinding extends NumberPickerBaseBinding {

  @Nullable
  public static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  public static final SparseIntArray sViewsWithIds = null;

  // views
  @NonNull
  public final ConstraintLayout constraintLayout;

  // listeners
  public InverseBindingListener hoursValueListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      // Reads the picker at change time and copies scheduleConfiguration into a local, so one null
      // check covers the write.
      int value = hours.getValue();
      ConfigurationDialogPickerAttributes scheduleConfiguration1 = scheduleConfiguration;
      boolean scheduleConfigurationJavaLangObjectNull = (scheduleConfiguration1) != (null);
      // When no configuration is set, the picker change is dropped.
      if (scheduleConfigurationJavaLangObjectNull) {

        scheduleConfiguration1.setLowerValue(value);
      }
    }
  };

  /**
   * Same pattern as hoursValueListener, but the minutes value goes to setUpperValue.
   */
  public InverseBindingListener minutesValueListener = new InverseBindingListener() {
    @Override
    public void onChange() {
      int value = minutes.getValue();
      ConfigurationDialogPickerAttributes scheduleConfiguration2 = scheduleConfiguration;
      boolean scheduleConfigurationJavaLangObjectNull = (scheduleConfiguration2) != (null);
      if (scheduleConfigurationJavaLangObjectNull) {

        scheduleConfiguration2.setUpperValue(value);
      }
    }
  };

  public ScheduleNumberPickersBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Three slots: 0 is the ConstraintLayout root, 1 the hours picker and 2 the minutes picker.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  public ScheduleNumberPickersBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0, (NumberPicker) bindings[1], (NumberPicker) bindings[2]);
    this.hours.setTag(null);
    // Assigned after super returns, since the superclass constructor only receives the two
    // pickers.
    this.constraintLayout = (ConstraintLayout) bindings[0];
    this.constraintLayout.setTag(null);
    this.minutes.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Uses bit 0x2, not 0x1. After construction the flags are 0x2, so executeBindings both sets
      // the picker values (0x2 & 0x3 is nonzero) and attaches the listeners.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    // 2 is the binding variable id of scheduleConfiguration
    if (2 == variableId) {
      setScheduleConfiguration((ConfigurationDialogPickerAttributes) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      // Snapshot and clear under the lock, so a setter that races with this run marks a fresh
      // rebind instead of being erased.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Stays 0 when no configuration is set, so both pickers are then set to 0.
    int scheduleConfigurationLowerValue = 0;
    ConfigurationDialogPickerAttributes scheduleConfiguration1 = scheduleConfiguration;
    int scheduleConfigurationUpperValue = 0;

    if ((dirtyFlags & 0x3L) != 0) {
      if (scheduleConfiguration1 != null) {
        // read scheduleConfiguration.lowerValue
        scheduleConfigurationLowerValue = scheduleConfiguration1.getLowerValue();
        // read scheduleConfiguration.upperValue
        scheduleConfigurationUpperValue = scheduleConfiguration1.getUpperValue();
      }
    }

    if ((dirtyFlags & 0x3L) != 0) {
      NumberPickerBindingAdapter.setValue(this.hours, scheduleConfigurationLowerValue);
      NumberPickerBindingAdapter.setValue(this.minutes, scheduleConfigurationUpperValue);
    }
    // Listeners are attached only on a full invalidation. A setScheduleConfiguration call leaves
    // the flags at 0x1, so values are pushed again but the listeners are not reattached.
    if ((dirtyFlags & 0x2L) != 0) {
      // No plain value-change listener is passed; only the inverse listener receives picker
      // changes.
      NumberPickerBindingAdapter.setListeners(this.hours, (NumberPicker.OnValueChangeListener) null,
          hoursValueListener);
      NumberPickerBindingAdapter.setListeners(this.minutes,
          (NumberPicker.OnValueChangeListener) null,
          minutesValueListener);
    }
  }

  @Override
  public void setScheduleConfiguration(@Nullable ConfigurationDialogPickerAttributes ScheduleConfiguration) {
    this.scheduleConfiguration = ScheduleConfiguration;
    synchronized (this) {
      mDirtyFlags |= 0x1L;
    }
    // Tells property observers of id 2, the same id that setVariable accepts, that the value
    // changed.
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  // dirty flag
  public long mDirtyFlags = 0xffffffffffffffffL;

  /* flag mapping
      flag 0 (0x1L): scheduleConfiguration
  flag mapping end*/
}
