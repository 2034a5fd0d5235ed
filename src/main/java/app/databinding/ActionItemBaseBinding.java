/*
 * Abstract data-binding base that holds the eight views of an action list row and six public
 * variable slots: an item plus click, long-click and touch listeners. The constructor only stores
 * the views it is handed and passes the component, root and observable-field count on to
 * ViewDataBinding. Subclasses assign the variables and bind them to the views.
 */
package app.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.model.ListItem;

public abstract class ActionItemBaseBinding extends ViewDataBinding {
    /**
     * The variable slots stay null here; a subclass setter assigns each one and marks it dirty
     * before asking for a rebind.
     */
    public View.OnTouchListener mTouchListener;
    public View.OnClickListener mItemClickListener;
    public ListItem mItem;
    public View.OnClickListener mClickListener;
    public View.OnLongClickListener mItemLongClickListener;
    public View.OnLongClickListener mLongClickListener;
    public final ImageView leftIcon;
    public final ImageView rightIcon;
    public final CheckBox checkBox;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView valueView;
    public final ImageView actionIcon;
    public final TextView statusView;

    /**
     * localFieldCount is the number of observable objects the subclass will register;
     * ActionListItemBinding passes 1, for its item.
     */
    public ActionItemBaseBinding(Object _bindingComponent, View _root, int localFieldCount
        , ImageView leftIcon
        , ImageView rightIcon
        , CheckBox checkBox
        , TextView titleView
        , TextView subtitleView
        , TextView valueView
        , ImageView actionIcon
        , TextView statusView
    ) {
        super(_bindingComponent, _root, localFieldCount);
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.checkBox = checkBox;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.valueView = valueView;
        this.actionIcon = actionIcon;
        this.statusView = statusView;
    }

}
