/*
 * Abstract binding for a list row with a check box, title, subtitle, detail and indicator texts
 * and an indicator icon. It also has three bindable values: the item and its click and long-click
 * listeners. Subclasses implement the setters, and the static inflate methods build a binding from
 * the row layout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.model.ListItem;

import com.slv.smarthome.R;

public abstract class ListItemIconDoubleRowIndicatorBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final ImageView indicatorIcon;

  @NonNull
  public final TextView indicatorText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @Bindable
  public ListItem item;

  @Bindable
  public View.OnClickListener onClickListener;

  @Bindable
  public View.OnLongClickListener onLongClickListener;

  /**
   * Arguments arrive as indicatorText then indicatorIcon, the reverse of the field order, so
   * callers must pass them in this order.
   */
  public ListItemIconDoubleRowIndicatorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox checkBox, TextView detailText, TextView indicatorText,
      TextView subtitleText, ImageView indicatorIcon, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBox = checkBox;
    this.detailText = detailText;
    this.indicatorIcon = indicatorIcon;
    this.indicatorText = indicatorText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  public abstract void setItem(@Nullable ListItem item);

  public abstract void setOnClickListener(@Nullable View.OnClickListener onClickListener);

  public abstract void setOnLongClickListener(
      @Nullable View.OnLongClickListener onLongClickListener);

  @NonNull
  public static ListItemIconDoubleRowIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with DataBindingUtil's default binding component.
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListItemIconDoubleRowIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object dummy) {
    // Inflates the row layout and returns the binding created for it; the last argument is used as
    // the binding component.
    return ViewDataBinding.<ListItemIconDoubleRowIndicatorBinding>inflateInternal(inflater, R.layout.list_item_icon_double_row_indicator, root, attachToRoot, dummy);
  }
}
