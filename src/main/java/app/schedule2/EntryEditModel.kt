/*
 * Backs a screen that edits one schedule, picked by index from the inventory held in status.
 * selectIndex looks the schedule up, and attachEntry builds its detail rows. The other methods
 * read or change that entry through shared integer field codes: 1 begin, 2 end, 3 offset, 4
 * randomize, 5 earliest time, 6 latest time, 7 weekdays, 4096 date-time, 4097 interval and 4098
 * time. Updates apply only while status reports ready, but each update and delete method calls
 * status.notifyChanged().
 */
package app.schedule2

import android.util.SparseBooleanArray
import androidx.lifecycle.MutableLiveData
import app.device2.ServiceLocator
import app.editor.SessionController
import app.inventory2.Inventory
import app.inventory2.Inventory.Schedule
import app.inventory2.Inventory.Schedule.RandomizeWindow
import app.inventory2.Inventory.Schedule.ScheduleKind
import java.util.Calendar
import java.util.TimeZone
import viewmodel.ItemListViewModel

class EntryEditModel : ItemListViewModel() {
    private var entry: Schedule? = null
    var index = 0

    val enabled = MutableLiveData<Boolean>()

    override fun updateItemText(index: Int, title: String) {}

    override fun updateItemState(index: Int, state: Boolean) {}

    /**
     * Clears the field named by the code with no readiness check; a code outside 1–7 changes
     * nothing but still sets enabled and notifies.
     */
    override fun deleteItem(index: Int) {
        when (index) {
            3 -> entry?.setOffset(null)
            7 -> entry?.setWeekdays(null)
            1 -> entry?.setBegin(null)
            2 -> entry?.setEnd(null)
            4 -> entry?.setRandomize(null)
            5 -> entry?.setEarliestTime(null)
            6 -> entry?.setLatestTime(null)
        }
        enabled.value = true
        status.notifyChanged()
    }

    override fun refresh() {
        selectIndex(index)
    }

    /**
     * The index is stored even when no inventory is loaded, so refresh retries it later; if no
     * schedule has that index the screen turns editable and the previous entry stays attached.
     */
    fun selectIndex(n: Int) {
        index = n
        status.value?.inventory ?: return
        if (status.value?.inventory?.findSchedule(index) == null) {
            editable.value = true
        } else {
            entry = status.value?.inventory?.findSchedule(index)
            attachEntry(entry)
        }
    }

    fun getSpan() = entry?.randomize ?: RandomizeWindow(0, 0)

    /**
     * Lists the codes of null fields that the entry's kind uses. Weekdays, begin and end count for
     * all kinds but OneShot; earliest, latest and offset count only for Event; randomize counts
     * for every kind. An Event with all of them null yields [7, 5, 6, 3, 4, 1, 2], a OneShot with
     * only randomize null yields [4], and no entry yields an empty list.
     */
    fun getMissingFieldCodes() =
        mutableListOf<Int>().apply {
            if (entry == null) return@apply
            val kind = entry!!.kind
            if (entry!!.weekdaysByte == null && kind != ScheduleKind.OneShot) {
                this.add(7)
            }
            if (entry!!.earliestTime == null && kind == ScheduleKind.Event) {
                this.add(5)
            }
            if (entry!!.latestTime == null && kind == ScheduleKind.Event) {
                this.add(6)
            }
            if (entry!!.offset == null && kind == ScheduleKind.Event) {
                this.add(3)
            }
            if (entry!!.randomize == null) {
                this.add(4)
            }
            if (entry!!.begin == null &&
                kind != ScheduleKind.OneShot
            ) {
                this.add(1)
            }
            if (entry!!.end == null &&
                kind != ScheduleKind.OneShot
            ) {
                this.add(2)
            }
        }

    /**
     * Codes 4096, 1 and 2 keep the Long, while 4098, 4097, 5 and 6 narrow it to Int; unknown codes
     * are ignored.
     */
    fun updateField(code: Int, value: Long) {
        if (status.value?.isReady == true) {
            when (code) {
                4096 -> entry?.setDateTime(value)
                4098 -> entry?.setTime(value.toInt())
                4097 -> {
                    val i = value.toInt()
                    // a zero interval falls back to 60
                    entry?.setInterval(if (i != 0) i else 60)
                }
                1 -> entry?.setBegin(value)
                2 -> entry?.setEnd(value)
                5 -> entry?.setEarliestTime(value.toInt())
                6 -> entry?.setLatestTime(value.toInt())
            }
        }
        status.notifyChanged()
    }

    fun updateFlag(code: Int) {
        if (status.value?.isReady == true) {
            entry?.setOffset(code)
        }
        status.notifyChanged()
    }

    fun updateSpan(span: RandomizeWindow) {
        if (status.value?.isReady == true) {
            entry?.setRandomize(span)
        }
        status.notifyChanged()
    }

    class SelectionUpdateAction(
        owner: SessionController.SessionOwner,
        private val items: SparseBooleanArray,
    ) :
        SessionController(owner) {

        /**
         * Sets flags key by key and returns false at the first key with no schedule, leaving flags
         * already set on earlier keys in place.
         */
        override fun accepts(inv: Inventory): Boolean {
            for (index in 0 until items.size()) {
                val key = items.keyAt(index)
                val value = items.valueAt(index)
                inv.findSchedule(key)?.setEnabled(value) ?: return false
            }
            return true
        }
    }

    /**
     * Leaves edit mode, then opens an update only when the current selection differs from the
     * saved one.
     */
    fun refreshSelection() {
        setAllEditable(false)
        if (currentValues != savedValues) {
            SelectionUpdateAction(
                sessionListener,
                currentValues
            ).open()
        }
    }

    fun attachEntry(newEntry: Schedule?) {
        newEntry?.apply {
            entry = newEntry
            itemListData.value = ServiceLocator.itemFactory.scheduleDetailItems(entry!!).toMutableList()
            bindItems()
        }
    }

    fun getSavedValue() = entry?.offset ?: 0

    // Stored values are in seconds; time-of-day fields are shifted back by the zone's raw offset
    fun createCalendar(field: Int): Calendar {
        val calendar = Calendar.getInstance()
        val entry = entry ?: return calendar
        // rawOffset leaves out daylight saving. With rawOffset 3,600,000 ms, an earliestTime of
        // 3600 s becomes 3,600,000 ms and then 0 after the shift. With no entry the current time
        // is returned unshifted. If the chosen value is null the current time stays, and for 4098,
        // 5 and 6 it is still shifted.
        val adj = TimeZone.getDefault().rawOffset
        when (field) {
            1 -> {
                entry.begin?.let { calendar.timeInMillis = it * 1000 }
            }
            2 -> {
                entry.end?.let { calendar.timeInMillis = it * 1000 }
            }
            4096 -> {
                entry.dateTime?.let { calendar.timeInMillis = it * 1000 }
            }
            4097 -> {
                entry.interval?.let { calendar.timeInMillis = it.toLong() * 1000 }
            }
            4098 -> {
                entry.time2?.let { calendar.timeInMillis = it.toLong() * 1000 }
                calendar.add(Calendar.MILLISECOND, -adj)
            }
            5 -> {
                entry.earliestTime?.let { calendar.timeInMillis = it.toLong() * 1000 }
                calendar.add(Calendar.MILLISECOND, -adj)
            }
            6 -> {
                entry.latestTime?.let { calendar.timeInMillis = it.toLong() * 1000 }
                calendar.add(Calendar.MILLISECOND, -adj)
            }
        }
        return calendar
    }
}
