/*
 * Shows the items for one location. loadDevice looks the address up in the current valid
 * inventory's project. If a location is found, it publishes the factory's location items;
 * otherwise the previous list stays. The other hooks do nothing.
 */
package app.viewmodel

import app.device2.ServiceLocator
import app.inventory2.Inventory
import viewmodel.ItemListViewModel

class NetworkDetailViewModel : ItemListViewModel() {

    fun loadDevice(address: Short) {
        setDevice(ServiceLocator.getInventoryManager().getValidInventory()?.project?.findLocationByAddress(address))
    }

    private fun setDevice(device: Inventory.Location?) {
        device?.let {
            itemListData.setValue(ServiceLocator.getItemFactory().locationItems(device).toMutableList())
        }
    }

    override fun updateItemText(position: Int, title: String) {}
    override fun updateItemState(position: Int, state: Boolean) {}
    override fun deleteItem(position: Int) {}
    override fun refresh() {}
}
