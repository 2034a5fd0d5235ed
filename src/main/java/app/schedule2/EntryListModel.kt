/*
 * Offers scenes as rows for one schedule, selected by index, and adds the enabled ones to it.
 * selectIndex needs a loaded and ready inventory, or it only makes the screen editable.
 * attachEntry builds the rows from the schedule and the inventory's scenes, and sendEntries then
 * adds each enabled row's scene.
 */
package app.schedule2

import app.device2.ServiceLocator
import app.inventory2.Inventory.Schedule
import app.model.ListItem
import viewmodel.ItemListViewModel

class EntryListModel : ItemListViewModel() {
    private var entry: Schedule? = null
    var index = 0

    override fun updateItemText(index: Int, title: String) {}

    override fun updateItemState(index: Int, state: Boolean) {}

    override fun deleteItem(index: Int) {}

    override fun refresh() {
        selectIndex(index)
    }

    fun sendEntries() {
        // Rows whose id matches no scene are skipped, and nothing is added while no entry is
        // attached.
        for (item in itemListData.value?.filter { it.enabled }
            ?: listOf<ListItem>()) {
            status.value?.inventory?.findScene(item.id)?.let {
                entry?.addScene(it)
            }
        }
    }

    fun selectIndex(n: Int) {
        index = n
        status.value?.inventory ?: return
        if (status.value?.inventory?.findSchedule(index) == null ||
            status.value?.isReady != true
        ) {
            editable.value = true
            return
        }
        attachEntry(status.value?.inventory?.findSchedule(index))
    }

    fun attachEntry(newEntry: Schedule?) {
        newEntry?.apply {
            entry = newEntry
            // The rows are rebuilt only when scenes are loaded, but bindItems still runs on the
            // existing rows.
            if (status.value?.inventory?.scenes != null) {
                itemListData.value = ServiceLocator.itemFactory.unscheduledSceneItems(
                    entry!!, status.value?.inventory?.scenes!!
                ).toMutableList()
            }
            bindItems()
        }
    }
}
