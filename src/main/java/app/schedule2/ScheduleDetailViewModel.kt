/*
 * Shows the weekday items of one schedule, chosen by id, and edits that schedule's weekday bit
 * mask. selectSchedule stores the id for refresh to reuse, then rebuilds the items through the
 * item factory. Weekday switches take effect only once status is loaded.
 */
package app.schedule2

import app.device2.ServiceLocator
import app.inventory2.Inventory.Schedule
import viewmodel.ItemListViewModel

class ScheduleDetailViewModel : ItemListViewModel() {
    private var position = 0
    var schedule: Schedule? = null

    override fun refresh() {
        selectSchedule(position)
    }

    fun publishSchedule(schedule: Schedule?) {
        if (schedule == null) return
        itemListData.value = ServiceLocator.getItemFactory().weekdayItems(schedule, status.value?.isLoaded == true).toMutableList()
        bindItems()
    }

    fun dismiss() {
        setAllEditable(false)
    }

    fun selectSchedule(position: Int) {
        this.position = position
        val inv = status.value?.inventory ?: return
        val schedule = inv.findSchedule(position)
        // With no schedule for this id the view turns editable, and any schedule held from an
        // earlier selection stays set.
        if (schedule == null) {
            editable.value = true
            return
        }
        this@ScheduleDetailViewModel.schedule = schedule
        unbindItems()
        publishSchedule(schedule)
        bindItems()
        loadSavedValues()
    }

    override fun updateItemText(itemId: Int, updated: String) {
    }

    override fun deleteItem(itemId: Int) {
    }

    override fun updateItemState(itemId: Int, state: Boolean) {
        if (status.value?.isLoaded == true) {
            val wd = (schedule?.weekdaysByte ?: 0).toInt()
            val id = itemId.toByte()
            // itemId acts as a bit mask. With weekdays 5 (0b101), switching id 2 on gives 7 and
            // switching id 4 off gives 1; a null schedule leaves nothing to change.
            schedule?.setWeekdays(if (state) (wd or id.toInt()).toByte() else (wd and id.toInt().inv()).toByte())
        }
    }

}
