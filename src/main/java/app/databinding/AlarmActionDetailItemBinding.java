/*
 * Binds an alarm action detail row: a ListItem and a click and a long-click listener fill six
 * inherited views and three layouts. Setters and onItemChanged OR bits into dirtyFlags under the
 * lock and request a rebind. executeBindings takes and clears the flags, reads the item and
 * applies the view groups whose masks match. checkedListener writes the check box state to
 * item.setExpanded, and an item change reported for field 6 rebinds the checked state from
 * getExpanded.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.model.ListItem;
import app.ui.binding.TextBindings;

public class AlarmActionDetailItemBinding extends ListItemIconDoubleRowIndicatorBinding  {

    public static final ViewDataBinding.IncludedLayouts includes = null;
    public static final SparseIntArray viewIds = null;
    // views
    public final LinearLayout containerLayout;
    public final LinearLayout deleteLayout;
    public final LinearLayout clickLayout;
    // listeners
    // Writes the check box state back to the item (two-way binding)
    public InverseBindingListener checkedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Takes effect only after executeBindings installs it on a full rebind; with no item
            // bound, the toggle is not stored.
            boolean checked = checkBox.isChecked();
            ListItem item = AlarmActionDetailItemBinding.this.item;
            boolean itemJavaLangObjectNull = false;
            itemJavaLangObjectNull = (item) != (null);
            if (itemJavaLangObjectNull) {
                item.setExpanded(checked);
            }
        }
    };
    /**
     * All bits are set, so hasPendingBindings reports true until the constructor's invalidateAll
     * narrows this to 0x10.
     */
    public long dirtyFlags = -1L;

    public AlarmActionDetailItemBinding(DataBindingComponent bindingComponent, View root) {
        // Nine slots, filled by mapBindings from the binding tags, since there are no includes and
        // no id map.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, includes, viewIds));
    }

    public AlarmActionDetailItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots map out of order, for example the check box is slot 8 and deleteLayout slot 1. One
        // observable field, the item, is registered.
        super(bindingComponent, root, 1
                , (android.widget.CheckBox) bindings[8]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[5]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.TextView) bindings[7]
        );
        // Tags used by mapBindings are cleared once each view has been captured.
        this.checkBox.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.indicatorText.setTag(null);
        this.indicatorIcon.setTag(null);
        this.detailText.setTag(null);
        this.containerLayout = (android.widget.LinearLayout) bindings[0];
        this.containerLayout.setTag(null);
        this.deleteLayout = (android.widget.LinearLayout) bindings[1];
        this.deleteLayout.setTag(null);
        this.clickLayout = (android.widget.LinearLayout) bindings[3];
        this.clickLayout.setTag(null);
        setRootTag(root);
        // Runs after every view field is set, because the full rebind it schedules touches them
        // all.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (5 == variableId) {
            setOnLongClickListener((android.view.View.OnLongClickListener) variable);
        }
        else if (3 == variableId) {
            setItem((ListItem) variable);
        }
        else if (1 == variableId) {
            setOnClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setOnClickListener(android.view.View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setItem(ListItem item) {
        updateRegistration(0, item);
        this.item = item;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setOnLongClickListener(android.view.View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x10L;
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
        switch (localFieldId) {
            case 0 :
                return onItemChanged((ListItem) object, fieldId);
        }
        return false;
    }

    public final boolean onItemChanged(ListItem Item, int fieldId) {
        // Field 0 means the whole item changed. Field 6 marks 0x8, which only rebinds the checked
        // state. Any other id returns false and causes no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        // Flags are taken and cleared under the lock, so setters that run during the pass schedule
        // another pass rather than being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        android.view.View.OnLongClickListener onLongClickListener = this.onLongClickListener;
        int itemIconRes = 0;
        java.lang.String itemDetail = null;
        java.lang.String itemTag = null;
        boolean itemFlagged = false;
        java.lang.String itemTitle = null;
        android.view.View.OnClickListener onClickListener = null;
        int itemCount = 0;
        int itemDeleteVisible = 0;
        ListItem item = this.item;
        boolean itemActive = false;
        java.lang.String itemIconDescription = null;
        int itemDetailVisible = 0;
        int booleanItemVisibleAndroidViewViewGONE = 0;
        boolean itemSelected = false;
        boolean booleanItemExpanded = false;
        boolean itemToggled = false;
        onClickListener = this.onClickListener;
        if ((dirtyFlags & 0x19L) != 0) {
            // 0x19 covers item, field 6 and full rebind; the inner 0x11 test avoids re-reading
            // every property when only field 6 changed.
            if ((dirtyFlags & 0x11L) != 0) {


                // With a null item the defaults apply: checkBox, detailText and deleteLayout go
                // GONE and the check box is disabled.
                if (item != null) {
                    // read item.iconRes
                    itemIconRes = item.getIconRes();
                    // read item.count
                    itemCount = item.getCount();
                    // read item.iconDescription
                    itemIconDescription = item.getMIconDescription();
                    // read item.tag
                    itemTag = item.getMTag();
                    // read item.flagged
                    itemFlagged = item.getFlagged();
                    // read item.title
                    itemTitle = item.getMTitle();
                    // read item.selected
                    itemSelected = item.getSelected();
                    // read item.detail
                    itemDetail = item.getMDetail();
                    // read item.toggled
                    itemToggled = item.getToggled();
                    // read item.active
                    itemActive = item.getActive();
                }
                if((dirtyFlags & 0x11L) != 0) {
                    if(itemFlagged) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                if((dirtyFlags & 0x11L) != 0) {
                    if(itemSelected) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                if((dirtyFlags & 0x11L) != 0) {
                    if(itemToggled) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }


                // read item.flagged ? View.VISIBLE : View.GONE
                itemDetailVisible = (itemFlagged) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // read item.selected ? View.VISIBLE : View.GONE
                itemDeleteVisible = (itemSelected) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // read item.toggled ? View.VISIBLE : View.GONE
                booleanItemVisibleAndroidViewViewGONE = (itemToggled) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
            }
            // Expanded is read for field 6 changes as well, since 0x8 alone skips the block above.
            if (item != null) {
                // read item.expanded
                booleanItemExpanded = item.getExpanded();
            }
        }
        // Toggled shows checkBox, active enables it, flagged shows detailText and selected shows
        // deleteLayout. For example, toggled=true with active=false gives a visible but disabled
        // check box.
        if ((dirtyFlags & 0x11L) != 0) {
            this.checkBox.setVisibility(booleanItemVisibleAndroidViewViewGONE);
            this.checkBox.setEnabled(itemActive);
            TextViewBindingAdapter.setText(this.titleText, itemDetail);
            this.subtitleText.setText(itemCount);
            TextBindings.setTextOrDefault(this.indicatorText, itemTitle);
            TextBindings.setImageRes(this.indicatorIcon, itemIconRes);
            TextViewBindingAdapter.setText(this.detailText, itemTag);
            this.detailText.setVisibility(itemDetailVisible);
            this.deleteLayout.setVisibility(itemDeleteVisible);
            // Content descriptions are applied only when the build SDK level is at least 4.
            if (ViewDataBinding.getBuildSdkInt() >= 4) {
                this.indicatorIcon.setContentDescription(itemIconDescription);
            }
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // The adapter skips unchanged states, so restoring the expanded value does not
            // re-enter checkedListener.
            CompoundButtonBindingAdapter.setChecked(this.checkBox, booleanItemExpanded);
        }
        if ((dirtyFlags & 0x10L) != 0) {
            // The inverse listener is installed only on a full rebind; it looks the item up when
            // the event fires.
            CompoundButtonBindingAdapter.setListeners(this.checkBox, null, this.checkedListener);
        }
        // A null listener removes the previous one from clickLayout.
        if ((dirtyFlags & 0x14L) != 0) {
            this.clickLayout.setOnClickListener(onClickListener);
        }
        if ((dirtyFlags & 0x12L) != 0) {
            this.clickLayout.setOnLongClickListener(onLongClickListener);
        }
    }
}
