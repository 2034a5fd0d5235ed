/*
 * Lists the actions of the schedule at the chosen index and removes scene actions from it on
 * delete.
 */
package app.schedule2

import app.device2.ServiceLocator
import app.inventory2.Inventory.Schedule
import viewmodel.ItemListViewModel

class EntryRemoveModel : ItemListViewModel() {
    private var entry: Schedule? = null
    var index = 0

    override fun updateItemText(index: Int, title: String) {}

    override fun updateItemState(index: Int, state: Boolean) {}

    /**
     * The argument is matched as a scene id, not a row position. Only the first SceneAction for
     * that scene is removed. When none matches, the entry is left untouched but notifyChanged
     * still runs.
     */
    override fun deleteItem(index: Int) {
        entry?.apply {
            removeAction(actions?.firstOrNull {
                it is Schedule.SceneAction && it.scene.id == index
            } ?: return@apply
            )
        }
        status.notifyChanged()
    }

    override fun refresh() {
        selectIndex(index)
    }

    fun selectIndex(n: Int) {
        index = n
        status.value?.inventory ?: return
        if (status.value?.inventory?.findSchedule(index) == null) {
            editable.value = true
        } else {
            setEntry(status.value?.inventory?.findSchedule(index))
        }
    }

    fun setEntry(newEntry: Schedule?) {
        newEntry?.apply {
            entry = newEntry
            itemListData.value = ServiceLocator.itemFactory.scheduleActionItems(entry!!).toMutableList()
            bindItems()
        }
    }
}
