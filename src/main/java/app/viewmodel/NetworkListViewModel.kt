/*
 * Lists the inventory's groups as room items. The list is built once at construction from the
 * current valid inventory, or from an empty list when there is none. collectIds copies the current
 * items' ids into a local array and neither returns nor publishes it.
 */
package app.viewmodel

import app.device2.ServiceLocator
import app.inventory2.InventoryLocation
import viewmodel.ItemListViewModel

class NetworkListViewModel : ItemListViewModel() {
    init {
        setNetworks(ServiceLocator.getInventoryManager().getValidInventory()?.groups.orEmpty())
    }
    private fun setNetworks(networks: List<InventoryLocation>?) {
        itemListData.setValue(ServiceLocator.getItemFactory().roomItems(networks.orEmpty()).toMutableList())
    }

    fun collectIds() {
        val items = itemListData.value
        // The array is sized to the item count, and is zero-length when the list is null.
        val ids = IntArray(items?.size ?: 0)
        var index = 0
        itemListData.value?.forEach { item ->
            val id = itemListData.value?.get(index)?.id
            if(id != null) {
                ids[index++] = id
            }
        }
    }

    override fun updateItemText(position: Int, title: String) {}
    override fun updateItemState(position: Int, state: Boolean) {}
    override fun deleteItem(position: Int) {}
    override fun refresh() {}
}
