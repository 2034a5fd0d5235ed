/*
 * Holds the data for one row of an item list as a data-binding observable. Every constructor value
 * is kept as a property. equals and hashCode cover all of these properties, so two rows match only
 * when each field matches. ItemDiffCallback relies on that to decide whether a row with the same
 * id must be redrawn. Only changes to expanded notify observers; writing any other var raises no
 * notification.
 */
package app.model

import androidx.databinding.BaseObservable
import androidx.databinding.Observable
import com.slv.smarthome.R

/**
 * Only id, locked and hidden are vals. expanded is a plain constructor parameter that seeds the
 * notifying property declared below.
 */
class ListItem(
    val id: Int,
    var type: Int = 0,
    var mTitle: String = "",
    var mDetail: String = "",
    var iconRes : Int = 0,
    var mIconDescription : String = "",
    var mSummary : String = "",
    var level : Int = 0,
    var checked : Boolean = false,
    val locked : Boolean = false,
    val hidden : Boolean = false,
    var active : Boolean = true,
    var pinned : Boolean = true,
    var dirty : Boolean = false,
    var enabled : Boolean = false,
    var visible : Boolean = false,
    var focusable : Boolean = false,
    var selected : Boolean = false,
    var count : Int = R.string.alarm_item_alert_group_header,
    var mTag: String = "",
    var flagged : Boolean = false,
    var badge : Int = R.drawable.indicator_blue,
    expanded : Boolean = false,
    var toggled : Boolean = false,
    var on : Boolean = true,
    var order : Int = 0,
    var mAdditionalIconDescription: String = "",
    var selectable : Boolean = false,
    var action : Observable.OnPropertyChangedCallback? = null,
) : BaseObservable() {
    /**
     * Checks identity first, then each field in declaration order, and returns false at the first
     * mismatch. action is compared with its own equals, so two items holding distinct callback
     * objects differ even when all other fields agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListItem) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (mTitle != other.mTitle) return false
        if (mDetail != other.mDetail) return false
        if (iconRes != other.iconRes) return false
        if (mIconDescription != other.mIconDescription) return false
        if (mSummary != other.mSummary) return false
        if (level != other.level) return false
        if (checked != other.checked) return false
        if (locked != other.locked) return false
        if (hidden != other.hidden) return false
        if (active != other.active) return false
        if (pinned != other.pinned) return false
        if (dirty != other.dirty) return false
        if (enabled != other.enabled) return false
        if (visible != other.visible) return false
        if (focusable != other.focusable) return false
        if (selected != other.selected) return false
        if (count != other.count) return false
        if (mTag != other.mTag) return false
        if (flagged != other.flagged) return false
        if (badge != other.badge) return false
        // Reads the expanded property declared below, so a value changed through its setter after
        // construction counts here.
        if (expanded != other.expanded) return false
        if (toggled != other.toggled) return false
        if (on != other.on) return false
        if (order != other.order) return false
        if (mAdditionalIconDescription != other.mAdditionalIconDescription) return false
        if (selectable != other.selectable) return false
        if (action != other.action) return false

        return true
    }

    /**
     * Folds each field into result with the multiply-by-31 step, in the same order as equals.
     * Booleans count as 1 or 0, a null action counts as 0, and Int overflow wraps. For id 1 and
     * type 2, the first two steps give 31*1+2 = 33.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + type
        result = 31 * result + mTitle.hashCode()
        result = 31 * result + mDetail.hashCode()
        result = 31 * result + iconRes
        result = 31 * result + mIconDescription.hashCode()
        result = 31 * result + mSummary.hashCode()
        result = 31 * result + level
        result = 31 * result + (if (checked) 1 else 0)
        result = 31 * result + (if (locked) 1 else 0)
        result = 31 * result + (if (hidden) 1 else 0)
        result = 31 * result + (if (active) 1 else 0)
        result = 31 * result + (if (pinned) 1 else 0)
        result = 31 * result + (if (dirty) 1 else 0)
        result = 31 * result + (if (enabled) 1 else 0)
        result = 31 * result + (if (visible) 1 else 0)
        result = 31 * result + (if (focusable) 1 else 0)
        result = 31 * result + (if (selected) 1 else 0)
        result = 31 * result + count
        result = 31 * result + mTag.hashCode()
        result = 31 * result + (if (flagged) 1 else 0)
        result = 31 * result + badge
        result = 31 * result + (if (expanded) 1 else 0)
        result = 31 * result + (if (toggled) 1 else 0)
        result = 31 * result + (if (on) 1 else 0)
        result = 31 * result + order
        result = 31 * result + mAdditionalIconDescription.hashCode()
        result = 31 * result + (if (selectable) 1 else 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        return result
    }

    /**
     * Initialized from the constructor argument. The setter passes field id 6 to
     * notifyPropertyChanged even when the new value equals the old one.
     */
    var expanded : Boolean = expanded
        set(value) {
            field = value
            // Notify bound views of the change
            notifyPropertyChanged(6)
        }

    /**
     * Returns only the title, so any string conversion of an item shows mTitle and none of the
     * other fields.
     */
    override fun toString(): String {
        return mTitle
    }
}
