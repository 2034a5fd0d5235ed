/*
 * Abstract data-binding base for a device detail row, holding five views and three public variable
 * slots: an item, a click listener and a long-click listener. The constructor stores the views and
 * passes the component, root and observable-field count on to ViewDataBinding. Assigning and
 * binding the variables is left to subclasses.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.model.ListItem;

public abstract class DeviceDetailItemBaseBinding extends ViewDataBinding {
    public View.OnLongClickListener mLongClickListener;
    public ListItem mItem;
    public View.OnClickListener mClickListener;
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView actionIcon;
    public final TextView valueView;

    public DeviceDetailItemBaseBinding(Object _bindingComponent, View _root, int localFieldCount
        , ImageView iconView
        , TextView titleView
        , TextView subtitleView
        , ImageView actionIcon
        , TextView valueView
    ) {
        super(_bindingComponent, _root, localFieldCount);
        this.iconView = iconView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.actionIcon = actionIcon;
        this.valueView = valueView;
    }

}
