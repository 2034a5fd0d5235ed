/*
 * Abstract binding that exposes one TextInputLayout and a bindable dialog-attributes value.
 * Subclasses implement setScheduleConfiguration, and the getter returns the field as last stored,
 * which is null until then.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;

import app.configuration.ConfigurationDialogFragment.ConfigurationDialogAttributes;

public abstract class TextInputBaseBinding extends ViewDataBinding {
  @NonNull
  public final TextInputLayout textInputLayout;

  /**
   * Typed as ConfigurationDialogAttributes, unlike the picker base, which uses
   * ConfigurationDialogPickerAttributes under the same name.
   */
  @Bindable
  public ConfigurationDialogAttributes scheduleConfiguration;

  public TextInputBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputLayout textInputLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textInputLayout = textInputLayout;
  }

  public abstract void setScheduleConfiguration(
      @Nullable ConfigurationDialogAttributes scheduleConfiguration);

  @Nullable
  public ConfigurationDialogAttributes getScheduleConfiguration() {
    return scheduleConfiguration;
  }
}
