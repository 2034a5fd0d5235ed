/*
 * Holds an hours and a minutes NumberPicker and one bindable attributes value. Subclasses write
 * the value through setScheduleConfiguration, and the getter returns the field as last stored.
 */
package app.databinding;

import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.picker.PickerDialogFragment.ConfigurationDialogPickerAttributes;

/**
 * Base for a two-picker layout bound to one ConfigurationDialogPickerAttributes value.
 */
public abstract class NumberPickerBaseBinding extends ViewDataBinding {
  @NonNull
  public final NumberPicker hours;

  @NonNull
  public final NumberPicker minutes;

  /**
   * Stays null until a subclass setter stores a value, so readers must handle null.
   */
  @Bindable
  public ConfigurationDialogPickerAttributes scheduleConfiguration;

  public NumberPickerBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      NumberPicker hours, NumberPicker minutes) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hours = hours;
    this.minutes = minutes;
  }

  /**
   * Implementations decide how the stored value reaches the pickers.
   */
  public abstract void setScheduleConfiguration(
      @Nullable ConfigurationDialogPickerAttributes scheduleConfiguration);

  @Nullable
  public ConfigurationDialogPickerAttributes getScheduleConfiguration() {
    return scheduleConfiguration;
  }
}
