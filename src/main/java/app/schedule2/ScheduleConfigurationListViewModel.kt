/*
 * Lists the inventory's schedules and merges them with entries read back from the device. refresh
 * launches loadSchedules, whose callback onScheduleListLoaded rebuilds the shared entries list,
 * publishes the id-sorted items and writes each Event schedule that has no entry. Each write's
 * callback, onScheduleResult, updates or adds that schedule's entry and publishes again. Actions
 * that change the inventory call status.notifyChanged afterwards, while enable switches take
 * effect only once status is loaded, or through EnableItemsAction when ensureOpened opens a
 * session.
 */
package app.schedule2

import android.util.SparseBooleanArray
import androidx.lifecycle.viewModelScope
import app.connection.RequestProcessor.RequestStatus
import app.device2.ServiceLocator
import app.editor.SessionController
import app.editor.SessionController.SessionOwner
import app.inventory2.Inventory
import app.inventory2.Inventory.Schedule
import app.schedule.ScheduleEntry
import net.renvatec.EmptyAck
import net.renvatec.IntValue
import net.renvatec.RecordList
import net.renvatec.XmlPayload
import java.util.Calendar
import kotlinx.coroutines.launch
import viewmodel.ItemListViewModel

class ScheduleConfigurationListViewModel : ItemListViewModel() {
    /**
     * Matched to schedules by key == schedule id; cleared and refilled by onScheduleListLoaded,
     * extended by onScheduleResult, and read by ScheduleSortJob when building items.
     */
    private var entries: MutableList<ScheduleEntry> = ArrayList()

    override fun refresh() {
        val schedules = status.value?.inventory?.schedules ?: emptyList()
        unbindItems()
        viewModelScope.launch {
            loadSchedules()
        }
        loadSavedValues()
    }

    private val schedules: List<Schedule> get() =
        status.value?.inventory?.schedules ?: emptyList()

    /**
     * Does nothing once status is loaded; otherwise turns editing off and opens an
     * EnableItemsAction session that applies the enable states in currentValues to the inventory.
     */
    fun ensureOpened() {
        if (status.value?.isLoaded == true) return
        setAllEditable(false)
        val action = EnableItemsAction(sessionListener, currentValues)
        action.open()
    }

    private inner class ScheduleIdComparator : Comparator<Schedule> {
        override fun compare(o1: Schedule, o2: Schedule): Int {
            return o1.id.compareTo(o2.id)
        }

    }

    /**
     * Sorts a copy, so the caller's list is left unchanged, then replaces itemListData with the
     * factory's items and rebinds.
     */
    private inner class ScheduleSortJob(private val mSchedules: List<Schedule>) {
        operator fun invoke() {
            val schedules: MutableList<Schedule> = ArrayList(mSchedules)
            if (schedules.size > 1) {
                schedules.sortWith(ScheduleIdComparator())
            }
            val items = ServiceLocator.getItemFactory().scheduleItems(schedules, entries)
            itemListData.value = items.toMutableList()
            bindItems()
        }
    }

    /**
     * Returns false only when no inventory is loaded; an unknown itemId creates nothing but still
     * notifies and returns true. EVERY_5_MIN passes 5 * 60 = 300 seconds as the interval.
     */
    fun performAction(itemId: Int, itemText: String): Boolean {
        val inventory = status.value?.inventory ?: return false
        when (itemId) {
            DAY_TIME -> Schedule.createDayTimeSchedule(inventory, itemText, 0)
            EVERY_5_MIN -> Schedule.createIntervalSchedule(inventory, itemText, 5 * 60)
            // A one-shot at epoch seconds one hour from now; for example, 1,700,000,000 + 3600
            // = 1,700,003,600.
            UNTIL -> Schedule.createSchedule(inventory, itemText).apply {
                setDateTime(currentTimeSeconds() + 3600)
                kind = Schedule.ScheduleKind.OneShot
            }
            AT_SUNRISE -> Schedule.createEventSchedule(inventory, itemText, Schedule.SunEvent.Sunrise)
            AT_SUNSET -> Schedule.createEventSchedule(inventory, itemText, Schedule.SunEvent.Sunset)
            else -> {}
        }
        status.notifyChanged()
        return true
    }

    private fun publishSchedules(configureSchedules: List<Schedule>) {
        viewModelScope.launch {
            ScheduleSortJob(configureSchedules)()
        }
    }

    private fun currentTimeSeconds(): Long {
        val c = Calendar.getInstance()
        // Integer division drops the milliseconds, e.g. 1,700,000,000,999 ms gives 1,700,000,000
        // s.
        return c.timeInMillis / 1000
    }

    override fun updateItemText(itemId: Int, updated: String) {
        status.value?.inventory?.findSchedule(itemId)?.setDescription(updated)
        status.notifyChanged()
    }

    override fun deleteItem(itemId: Int) {
        status.value?.inventory?.removeSchedule(itemId)
        status.notifyChanged()
    }

    override fun updateItemState(itemId: Int, state: Boolean) {
        // Switch changes are ignored until status is loaded, and an id with no schedule is
        // skipped.
        if (status.value?.isLoaded == true) {
            val schedule = status.value?.inventory?.findSchedule(itemId) ?: return
            schedule.setEnabled(state)
        }
    }

    fun loadSchedules() {
        // Sends an EmptyAck with no request key and hands the RecordList reply to
        // onScheduleListLoaded.
        ServiceLocator.getMainDispatcher().sendTyped(
            EmptyAck(), null, RecordList.PARSER
        ) { status, type, reqKey, result ->
            onScheduleListLoaded(status, type, reqKey, result)
        }
    }

    fun writeSchedule(schedule: Schedule) {
        // The schedule id travels as the request key, which onScheduleResult casts back to Int to
        // find the matching entry.
        ServiceLocator.getMainDispatcher().sendTyped(
            XmlPayload(schedule.elementNode), schedule.id, IntValue.CODEC) { status, type, reqKey, result ->
            onScheduleResult(schedule, status, type, reqKey, result)
        }
    }

    class EnableItemsAction(owner: SessionOwner, val enableItems: SparseBooleanArray)
        : SessionController(owner) {
        override fun accepts(inv: Inventory): Boolean {
            val n = enableItems.size()
            for (i in 0 until n) {
                val itemId = enableItems.keyAt(i)
                val state = enableItems.valueAt(i)
                // Returns false at the first id with no schedule; schedules visited before it keep
                // the state already set.
                val schedule = inv.findSchedule(itemId) ?: return false
                schedule.setEnabled(state)
            }
            return true
        }
    }

    fun onScheduleListLoaded(status: RequestStatus, type: Int, reqKey: Any?, schedules: RecordList?) {
            // Entries are cleared before the null check, so a null list leaves them empty and
            // publishes nothing.
            entries.clear()
            if (schedules != null) {
                schedules.records.forEach {
                    val entry = ScheduleEntry(it.address, it.size, it.flags)
                    entries.add(entry)
                }
                publishSchedules(this.schedules)
                // event schedules without a loaded entry are written to the device
                this.schedules.forEach { inventorySchedule ->
                    if (entries.none { item -> item.key == inventorySchedule.id } && inventorySchedule.kind ==
                        Schedule.ScheduleKind.Event) {
                        writeSchedule(inventorySchedule)
                    }
                }
            }
    }

    fun onScheduleResult(schedule: Schedule, status: RequestStatus, type: Int, reqKey: Any?, result: IntValue?) {
        val id = reqKey as Int
        if (result != null) {
            // apply returns the entry itself, so a non-null outcome means an existing entry took
            // the new value in place; a new entry is built only when none has this key.
            if (this.entries.firstOrNull { it.key == id }?.apply { update(result.value) } == null) {
                // result.value and ScheduleEntry.time are epoch seconds; getNextEventTime takes
                // and returns milliseconds.
                val nextDate = ServiceLocator.getScheduleTextFormatter().getNextEventTime(
                    result.value.toLong() * 1000, schedule.weekdaysByte, schedule.begin, schedule.end)
                // For example, 1,700,003,600,000 ms becomes 1,700,003,600 s.
                val next = (nextDate.time / 1000).toInt()
                val entry = ScheduleEntry(id, next, result.value)
                entries.add(entry)
            }
            // Runs on both the update and the add path; a null result changes and publishes
            // nothing.
            publishSchedules(schedules)
        }
    }

    companion object {
        const val DAY_TIME = 4096
        const val EVERY_5_MIN = 4097
        const val UNTIL = 4098
        const val AT_SUNRISE = 4099
        const val AT_SUNSET = 4100
    }

}
