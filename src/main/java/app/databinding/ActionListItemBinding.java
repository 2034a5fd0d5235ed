/*
 * Binds one action list row: a ListItem and five listeners are pushed into twelve views whenever
 * their dirty bits are set. Setters and onItemChanged OR bits into dirtyFlags under the object's
 * lock and request a rebind. executeBindings later takes and clears the flags in one step, reads
 * the item once and applies only the view updates whose mask matches a set bit. The check box is
 * two-way: checkedListener copies its state into item.setExpanded, and a change reported for item
 * field 6 rebinds the checked state from getExpanded.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.devicelist.ViewBackgrounds;
import app.model.ListItem;
import app.ui.binding.TextBindings;

public class ActionListItemBinding extends ActionItemBaseBinding  {

    /**
     * There are no included layouts and no id-to-slot map, so mapBindings fills the twelve-slot
     * array from the layout's binding tags alone.
     */
    public static final ViewDataBinding.IncludedLayouts includes = null;
    public static final SparseIntArray viewIds = null;
    // views
    public final LinearLayout layoutStart;
    public final LinearLayout layoutEnd;
    public final FrameLayout layoutIcon;
    public final LinearLayout layoutAction;
    // listeners
    // Writes the check box state back to the item (two-way binding)
    public InverseBindingListener checkedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Runs when the check box toggles, once executeBindings has installed it through
            // setListeners; with no item bound, the new state is not stored anywhere.
            boolean checked = checkBox.isChecked();
            ListItem item = ActionListItemBinding.this.mItem;
            boolean itemJavaLangObjectNull = false;
            itemJavaLangObjectNull = (item) != (null);
            if (itemJavaLangObjectNull) {
                item.setExpanded(checked);
            }
        }
    };
    /**
     * Starts as -1 (every bit set) until the constructor's invalidateAll replaces it with 0x80.
     * Bit map: 0x1 item, 0x2 longClickListener, 0x4 itemLongClickListener, 0x8 touchListener, 0x10
     * itemClickListener, 0x20 clickListener, 0x40 item field 6, 0x80 full rebind. Bits from 0x100
     * upward are set only on the local copy inside executeBindings.
     */
    public long dirtyFlags = -1L;

    public ActionListItemBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings returns the twelve views ordered by slot index, and the next constructor
        // casts each slot to a fixed type.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includes, viewIds));
    }

    public ActionListItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: for example leftIcon comes from slot 11 and the
        // check box from slot 9, so a layout change that renumbers slots must be mirrored here.
        // The 1 registers one observable field, the item.
        super(bindingComponent, root, 1
                , (android.widget.ImageView) bindings[11]
                , (android.widget.ImageView) bindings[7]
                , (android.widget.CheckBox) bindings[9]
                , (android.widget.TextView) bindings[6]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[5]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.TextView) bindings[8]
        );
        // mapBindings finds views by their tags, so each tag is cleared once the view has been
        // captured.
        this.leftIcon.setTag(null);
        this.rightIcon.setTag(null);
        this.checkBox.setTag(null);
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        this.valueView.setTag(null);
        this.actionIcon.setTag(null);
        this.statusView.setTag(null);
        this.layoutStart = (android.widget.LinearLayout) bindings[0];
        this.layoutStart.setTag(null);
        this.layoutEnd = (android.widget.LinearLayout) bindings[1];
        this.layoutEnd.setTag(null);
        this.layoutIcon = (android.widget.FrameLayout) bindings[10];
        this.layoutIcon.setTag(null);
        this.layoutAction = (android.widget.LinearLayout) bindings[3];
        this.layoutAction.setTag(null);
        // invalidateAll must run last, after every view field is assigned, because the full rebind
        // it schedules touches all of them.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (5 == variableId) {
            setLongClickListener((android.view.View.OnLongClickListener) variable);
        }
        else if (8 == variableId) {
            setItemLongClickListener((android.view.View.OnLongClickListener) variable);
        }
        else if (3 == variableId) {
            setItem((ListItem) variable);
        }
        else if (9 == variableId) {
            setTouchListener((android.view.View.OnTouchListener) variable);
        }
        else if (7 == variableId) {
            setItemClickListener((android.view.View.OnClickListener) variable);
        }
        else if (4 == variableId) {
            setClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x80 alone is enough for a full rebind, because every mask tested in executeBindings
            // includes 0x80.
            dirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit remains, including the -1 start value before the constructor has
        // finished.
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
        // Field id 0 means the whole item changed and refreshes every item-derived view. Field 6
        // sets only 0x40, which rebinds just the check box's checked state. Any other id is
        // ignored and returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    public void setItem(ListItem item) {
        // updateRegistration observes the new item and drops the old registration, so the item's
        // change notifications arrive in onFieldChange as slot 0.
        updateRegistration(0, item);
        this.mItem = item;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // The id matches the one setVariable maps to setItem, so observers of this binding learn
        // that the item variable changed.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setClickListener(android.view.View.OnClickListener clickListener) {
        // Each listener setter follows the same pattern with its own bit: store the listener, mark
        // its bit under the lock, notify with its setVariable id, request a rebind. Here 0x20
        // re-applies only layoutAction's click listener.
        this.mClickListener = clickListener;
        synchronized(this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void setLongClickListener(android.view.View.OnLongClickListener longClickListener) {
        this.mLongClickListener = longClickListener;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    public void setItemClickListener(android.view.View.OnClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
        synchronized(this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    public void setItemLongClickListener(android.view.View.OnLongClickListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public void setTouchListener(android.view.View.OnTouchListener touchListener) {
        this.mTouchListener = touchListener;
        synchronized(this) {
            dirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        // Flags are copied and cleared under the lock, so a setter that runs during the bind sets
        // fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Variables are copied into locals, so the whole pass works from one set of values even if
        // a setter replaces one midway.
        android.view.View.OnLongClickListener longClickListener = this.mLongClickListener;
        android.view.View.OnLongClickListener itemLongClickListener = this.mItemLongClickListener;
        ListItem item = this.mItem;
        android.view.View.OnTouchListener touchListener = this.mTouchListener;
        android.view.View.OnClickListener itemClickListener = this.mItemClickListener;
        android.view.View.OnClickListener clickListener = this.mClickListener;
        int itemOrder = 0;
        int itemIconRes = 0;
        int itemCount = 0;
        java.lang.String itemIconDescription = null;
        java.lang.String itemTag = null;
        boolean itemFlagged = false;
        boolean itemOn = false;
        int itemBadgeRes = 0;
        boolean itemChecked = false;
        java.lang.String itemTitle = null;
        java.lang.String itemSubtitle = null;
        boolean itemSelected = false;
        java.lang.String itemDetail = null;
        boolean itemToggled = false;
        boolean booleanItemExpanded = false;
        boolean detailEqualsEmptyString = false;
        int booleanItemFlaggedViewVISIBLEViewGONE = 0;
        int booleanItemCheckedViewVISIBLEViewGONE = 0;
        int booleanItemSelectedAndroidViewViewVISIBLEAndroidViewViewGONE = 0;
        int detailEqualsViewGONEViewVISIBLE = 0;


        // 0xc1 covers item replaced, item field 6 and full rebind; the inner 0x81 test skips
        // re-reading every property when only field 6 changed.
        if ((dirtyFlags & 0xc1L) != 0) {
            if ((dirtyFlags & 0x81L) != 0) {


                // With a null item every value keeps its default (0, null, false). The flagged,
                // checked and selected views and the check box then become GONE, while titleView
                // stays VISIBLE.
                if (item != null) {
                    // read item.order
                    itemOrder = item.getOrder();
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
                    // read item.on
                    itemOn = item.getOn();
                    // read item.badge
                    itemBadgeRes = item.getBadge();
                    // read item.checked
                    itemChecked = item.getChecked();
                    // read item.title
                    itemTitle = item.getMTitle();
                    // read item.subtitle
                    itemSubtitle = item.getMAdditionalIconDescription();
                    // read item.selected
                    itemSelected = item.getSelected();
                    // read item.detail
                    itemDetail = item.getMDetail();
                    // read item.toggled
                    itemToggled = item.getToggled();
                }
                if((dirtyFlags & 0x81L) != 0) {
                    if(itemFlagged) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
                if((dirtyFlags & 0x81L) != 0) {
                    if(itemOn) {
                            dirtyFlags |= 0x200L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                    }
                }
                if((dirtyFlags & 0x800L) != 0) {
                    if(itemChecked) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }
                if((dirtyFlags & 0x81L) != 0) {
                    if(itemChecked) {
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L;
                    }
                }
                if((dirtyFlags & 0x81L) != 0) {
                    if(itemSelected) {
                            dirtyFlags |= 0x200000L;
                    }
                    else {
                            dirtyFlags |= 0x100000L;
                    }
                }
                // Setting 0x800 for toggled items lets the checkBoxVisibility expression further
                // down see the checked state; the bit exists only in this local copy.
                if((dirtyFlags & 0x81L) != 0) {
                    if(itemToggled) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }


                // read item.flagged ? View.VISIBLE : View.GONE
                booleanItemFlaggedViewVISIBLEViewGONE = (itemFlagged) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // read item.checked ? View.VISIBLE : View.GONE
                booleanItemCheckedViewVISIBLEViewGONE = (itemChecked) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // read item.selected ? View.VISIBLE : View.GONE
                booleanItemSelectedAndroidViewViewVISIBLEAndroidViewViewGONE = (itemSelected) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // A null detail skips the comparison and leaves detailEqualsEmptyString false, so
                // titleView stays VISIBLE. A detail equal to the empty_string resource, loaded
                // through titleView's resources, hides titleView.
                if(itemDetail != null) {
                    // read item.detail.equals(titleView.getResources().getString(R.string.empty_string))
                    detailEqualsEmptyString = itemDetail.equals(this.titleView.getResources().getString(com.slv.smarthome.R.string.empty_string));
                }

                if((dirtyFlags & 0x81L) != 0) {
                    if(detailEqualsEmptyString) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }


                // read item.detail is empty ? View.GONE : View.VISIBLE
                detailEqualsViewGONEViewVISIBLE = detailEqualsEmptyString ? android.view.View.GONE : android.view.View.VISIBLE;
            }
            // Expanded is read for field 6 changes as well, because 0x40 on its own skips the
            // block above.
            if (item != null) {
                // read item.expanded
                booleanItemExpanded = item.getExpanded();
            }
        }
        // The check box is only shown for toggled items that are not checked
        int checkBoxVisibility = ((dirtyFlags & 0x81L) != 0)
                ? (itemToggled ? ((((dirtyFlags & 0x800L) != 0) && itemChecked) ? android.view.View.GONE : android.view.View.VISIBLE) : android.view.View.GONE)
                : 0;
        // 0x88 means the touch listener changed or a full rebind is due.
        if ((dirtyFlags & 0x88L) != 0) {
            this.leftIcon.setOnTouchListener(touchListener);
        }
        // Every item-derived view is refreshed together, while changing only a listener leaves
        // these views untouched.
        if ((dirtyFlags & 0x81L) != 0) {
            // Content descriptions are applied only when the build SDK level is at least 4.
            if (ViewDataBinding.getBuildSdkInt() >= 4) {
                this.rightIcon.setContentDescription(itemSubtitle);
                this.actionIcon.setContentDescription(itemIconDescription);
            }
            TextBindings.setImageRes(this.rightIcon, itemOrder);
            // checkBoxVisibility gives GONE for a toggled and checked item, VISIBLE for a toggled
            // but unchecked item, and GONE for an item that is not toggled; for example
            // toggled=true and checked=false shows the box. Its 0 fallback for a clear 0x81 is
            // never applied, because this block requires 0x81.
            this.checkBox.setVisibility(checkBoxVisibility);
            this.checkBox.setEnabled(itemOn);
            TextViewBindingAdapter.setText(this.titleView, itemDetail);
            this.titleView.setVisibility(detailEqualsViewGONEViewVISIBLE);
            this.subtitleView.setText(itemCount);
            TextBindings.setTextOrDefault(this.valueView, itemTitle);
            TextBindings.setImageRes(this.actionIcon, itemIconRes);
            TextViewBindingAdapter.setText(this.statusView, itemTag);
            ViewBackgrounds.setBackgroundRes(this.statusView, itemBadgeRes);
            this.statusView.setVisibility(booleanItemFlaggedViewVISIBLEViewGONE);
            this.layoutEnd.setVisibility(booleanItemSelectedAndroidViewViewVISIBLEAndroidViewViewGONE);
            this.layoutIcon.setVisibility(booleanItemCheckedViewVISIBLEViewGONE);
        }
        // CompoundButtonBindingAdapter.setChecked calls setChecked only when the state differs, so
        // restoring the expanded value does not loop back through checkedListener.
        if ((dirtyFlags & 0xc1L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.checkBox, booleanItemExpanded);
        }
        // The inverse listener is installed only on a full rebind; it reads mItem when the event
        // fires, so it never needs replacing.
        if ((dirtyFlags & 0x80L) != 0) {
            CompoundButtonBindingAdapter.setListeners(this.checkBox, null, this.checkedListener);
        }
        // Each listener mask pairs its own bit with 0x80: 0x90 itemClickListener and 0x84
        // itemLongClickListener on valueView, 0xa0 clickListener and 0x82 longClickListener on
        // layoutAction. A null listener removes the previous one.
        if ((dirtyFlags & 0x90L) != 0) {
            this.valueView.setOnClickListener(itemClickListener);
        }
        if ((dirtyFlags & 0x84L) != 0) {
            this.valueView.setOnLongClickListener(itemLongClickListener);
        }
        if ((dirtyFlags & 0xa0L) != 0) {
            this.layoutAction.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x82L) != 0) {
            this.layoutAction.setOnLongClickListener(longClickListener);
        }
    }
}
