/*
 * Shows the devices that the item factory returns as unconfigured, passing it a blacklist of
 * ListItems. The list is built at construction with an empty blacklist. It is rebuilt from the
 * current valid inventory each time setBlacklist is called. The edit, delete and refresh hooks do
 * nothing.
 */
package app.viewmodel

import app.device2.ServiceLocator
import app.inventory2.Inventory
import app.model.ListItem
import viewmodel.ItemListViewModel

class BlacklistViewModel : ItemListViewModel() {

    private var blacklist: List<ListItem> = listOf()

    init {
        // A missing valid inventory or project passes null devices to the factory.
        setItems(ServiceLocator.getInventoryManager().getValidInventory()?.project?.devices)
    }

    private fun setItems(devices: List<Inventory.Device>?) {
        itemListData.setValue(ServiceLocator.getItemFactory().unconfiguredItems(devices, blacklist).toMutableList())
    }

    fun setBlacklist(blacklist : List<ListItem>) {
        this.blacklist = blacklist
        setItems(ServiceLocator.getInventoryManager().getValidInventory()?.project?.devices)
    }

    override fun updateItemText(position: Int, title: String) {}
    override fun updateItemState(position: Int, state: Boolean) {}
    override fun deleteItem(position: Int) {}
    override fun refresh() {}
}
