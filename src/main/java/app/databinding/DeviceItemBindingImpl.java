/*
 * Binds one ListItem to a list row: icon, title, subtitle, action icon and value views, a detail
 * layout whose visibility follows the item, and click and long-click listeners on the row layout.
 * Each setter stores its value, sets one bit in dirtyFlags and requests a rebind. executeBindings
 * then takes and clears the bits and updates only the views whose inputs changed. The item sits in
 * observable slot 0, so its change notices arrive through onFieldChange and set the same bit that
 * a new item does.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.model.ListItem;
import app.ui.binding.TextBindings;

public class DeviceItemBindingImpl extends DeviceDetailItemBaseBinding {

    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    public static final SparseIntArray sViewsWithIds = null;
    public final LinearLayout rootLayout;
    public final LinearLayout detailLayout;
    public final LinearLayout itemLayout;
    /**
     * Starts with every bit set; the constructor's invalidateAll call then replaces it with 0x8.
     */
    public long dirtyFlags = -1;

    public DeviceItemBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    public DeviceItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 leaves room for exactly one observable, the item that setViewModel
        // registers in slot 0.
        super(bindingComponent, root, 1
                , (ImageView) bindings[6]
                , (TextView) bindings[2]
                , (TextView) bindings[5]
                , (ImageView) bindings[4]
                , (TextView) bindings[7]
        );
        // The tags that let mapBindings locate these views are cleared once the references are
        // held.
        this.iconView.setTag(null);
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        this.actionIcon.setTag(null);
        this.valueView.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.detailLayout = (LinearLayout) bindings[1];
        this.detailLayout.setTag(null);
        this.itemLayout = (LinearLayout) bindings[3];
        this.itemLayout.setTag(null);
        setRootTag(root);
        // Marks a full refresh and schedules the first pass, so every view is filled even if no
        // setter is ever called.
        invalidateAll();
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // Dispatches by variable id: 5 is the long-click listener, 1 the click listener and 3 the
        // item. Any other id returns false, and a value of the wrong type for a known id fails the
        // cast with ClassCastException.
        if (5 == variableId) {
            setLongClickListener((View.OnLongClickListener) variable);
        } else if (1 == variableId) {
            setClickListener((View.OnClickListener) variable);
        } else if (3 == variableId) {
            setViewModel((ListItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of OR-ing: 0x8 is part of all three masks that executeBindings tests
            // (0x9, 0xc and 0xa), so the bits it replaces are still covered.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((ListItem) object, fieldId);
        }
        return false;
    }

    public final boolean onChangeViewModel(final ListItem ViewModel, final int fieldId) {
        // Only fieldId 0 marks the item dirty and returns true; any other field id is reported as
        // unhandled and schedules nothing.
        if (fieldId == 0) {
            synchronized (this) {
                    dirtyFlags |= 0x1L;
                    return true;
            }
        }
        return false;
    }

    public void setClickListener(final View.OnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            // Bit 0x4 is read only through the 0xc mask, so a new click listener is reapplied
            // without re-reading the item.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setViewModel(final ListItem ViewModel) {
        // Moves observable slot 0 to the new item and drops the listener on the previous one, so
        // later changes of this item reach onFieldChange; passing null just clears the slot.
        updateRegistration(0, ViewModel);
        this.mItem = ViewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setLongClickListener(final View.OnLongClickListener longClickListener) {
        this.mLongClickListener = longClickListener;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the bits in one locked step; a setter that runs after this sets fresh
        // bits and schedules another pass, so no change is lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean viewModelIsCollapsable = false;
        int viewModelTitle = 0;
        String viewModelIconContent = null;
        int viewModelIconRes = 0;
        boolean viewModelIsExpanded = false;
        String viewModelActionDescription = null;
        String viewModelValue = null;
        int viewModelActionRes = 0;
        int valueViewVISIBLEGONE = 0;
        String viewModelSubtitle = null;
        View.OnLongClickListener longClickListener = this.mLongClickListener;
        View.OnClickListener clickListener = this.mClickListener;
        int detailLayoutGONEVISIBLE = 0;
        // With a null item the defaults above stay: zero resource ids, null strings and false for
        // both flags, which makes both visibilities 8.
        ListItem viewModel = this.mItem;

        // The item is read only for bit 0x1 (item set or changed) or 0x8 (full refresh); for
        // example, flags 0x4 after a click-listener change skip this block and the view updates
        // guarded by the same mask.
        if ((dirtyFlags & 0x9L) != 0) {
            if (viewModel != null) {
                viewModelIconRes = viewModel.getIconRes();
                // getOrder feeds the action icon and getCount the title, while getFlagged and
                // getSelected drive the two visibility choices below.
                viewModelActionRes = viewModel.getOrder();
                viewModelTitle = viewModel.getCount();
                viewModelActionDescription = viewModel.getMAdditionalIconDescription();
                viewModelValue = viewModel.getMTag();
                viewModelIsExpanded = viewModel.getFlagged();
                viewModelSubtitle = viewModel.getMTitle();
                viewModelIconContent = viewModel.getMIconDescription();
                viewModelIsCollapsable = viewModel.getSelected();
            }
            if ((dirtyFlags & 0x9L) != 0) {
                if (viewModelIsExpanded) {
                    dirtyFlags |= 0x20L;
                } else {
                    dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x9L) != 0) {
                if (viewModelIsCollapsable) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            // 0 is View.VISIBLE and 8 is View.GONE: valueView is shown for a flagged item and
            // removed from layout otherwise, and detailLayout below follows getSelected the same
            // way.
            if (viewModelIsExpanded) {
                valueViewVISIBLEGONE = 0;
            } else {
                valueViewVISIBLEGONE = 8;
            }
            if (viewModelIsCollapsable) {
                detailLayoutGONEVISIBLE = 0;
            } else {
                detailLayoutGONEVISIBLE = 8;
            }
        }
        if ((dirtyFlags & 0x9L) != 0) {
            // content descriptions are only set from API level 4 on
            if (getBuildSdkInt() >= 4) {
                this.iconView.setContentDescription(viewModelIconContent);
                this.actionIcon.setContentDescription(viewModelActionDescription);
            }
            TextBindings.setImageRes(this.iconView, viewModelIconRes);
            // The int overload of setText treats the value as a string resource id and looks the
            // text up, rather than printing the number.
            this.titleView.setText(viewModelTitle);
            TextBindings.setTextOrDefault(this.subtitleView, viewModelSubtitle);
            TextBindings.setImageRes(this.actionIcon, viewModelActionRes);
            TextViewBindingAdapter.setText(this.valueView, viewModelValue);
            this.valueView.setVisibility(valueViewVISIBLEGONE);
            this.detailLayout.setVisibility(detailLayoutGONEVISIBLE);
        }
        // 0xc is bit 0x4 (click listener) or 0x8 (full refresh); a null listener is applied as
        // well, which clears the handler.
        if ((dirtyFlags & 0xcL) != 0) {
            this.itemLayout.setOnClickListener(clickListener);
        }
        // 0xa is bit 0x2 or 0x8; for example, after setLongClickListener alone the flags are 0x2,
        // so this is the only block that runs.
        if ((dirtyFlags & 0xaL) != 0) {
            this.itemLayout.setOnLongClickListener(longClickListener);
        }
    }
}
