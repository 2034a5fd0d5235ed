/*
 * Builds the configuration menu from the inventory held in status. On refresh, it passes the
 * unconfigured device count and a flag for whether any pending bindings exist to the item factory,
 * then publishes the result. The text, state and delete hooks do nothing.
 */
package app.viewmodel

import app.device2.ServiceLocator
import app.inventory2.Inventory
import viewmodel.ItemListViewModel

class HasDevicesViewModel : ItemListViewModel() {

    override fun updateItemText(position: Int, title: String) {}
    override fun updateItemState(position: Int, state: Boolean) {}
    override fun deleteItem(position: Int) {}

    override fun refresh() {
        val inventory = status.value?.inventory
        updateMenu(inventory?.unconfiguredCount ?: 0, hasDevices(inventory))
    }

    /**
     * True when at least one application of any device has a non-empty pendingBindings list. A
     * null inventory, device list or binding list counts as none.
     */
    private fun hasDevices(inventory: Inventory?): Boolean {
        var hasDevices = 0
        inventory?.devices?.forEach { device ->
            device.applications.forEach { application ->
                if((application.pendingBindings?.size ?: 0) > 0) {
                    hasDevices++
                }
            }
        }
        return hasDevices > 0
    }

    private fun updateMenu(unconfiguredDeviceCount: Int, devices: Boolean) {
        itemListData.setValue(ServiceLocator.getItemFactory().configMenuItems(
            unconfiguredDeviceCount, devices).toMutableList())
    }
}
