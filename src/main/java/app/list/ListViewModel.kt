/*
 * Fills the device list screen from the inventory in the current status and renames devices when
 * an item title is edited. refresh detaches the old items and rebuilds them through applyItems,
 * which sorts devices by default name and turns them into items with the service locator's
 * factory; it then binds the items and restores saved values.
 */
package app.list

import app.device2.ServiceLocator
import app.inventory2.Inventory
import viewmodel.ItemListViewModel

class ListViewModel : ItemListViewModel() {

    override fun refresh() {
        unbindItems()
        val inventory = status.value?.inventory?.devices?: listOf()
        applyItems(inventory)
        bindItems()
        loadSavedValues()
    }

    fun refresh2() {
    }

    fun applyItems (xitems: List<Inventory.Device>){
        val items = xitems.toMutableList()
        if (items.size > 1) items.sortWith(
            TimeStampComparator())
        itemListData.value = ServiceLocator.itemFactory.deviceItems(items).toMutableList()
        bindItems()
    }
    override fun deleteItem(index: Int) {

    }

    override fun updateItemState(index: Int, checked: Boolean) {

    }

    /**
     * notifyChanged runs even when no device matches the index.
     */
    override fun updateItemText(index: Int, title: String) {
        status.value?.inventory?.findDevice(index)?.let { it.name = title }
        status.notifyChanged()
    }

    /**
     * Orders devices by defaultName(); any element that is not an Inventory.Device throws a
     * ClassCastException.
     */
    class TimeStampComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as Inventory.Device).defaultName(), (o2 as Inventory.Device).defaultName())
        }
    }
}
