/*
 * Publishes the item factory's gateway and device items as LiveData, loading them at construction
 * and again whenever the inventory manager reports a ready inventory. The observer is added in
 * init after the first load and removed in onCleared, so reloading stops once the view model is
 * cleared. Each load assigns a new list, which notifies observers.
 */
package app.alarm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.device2.ServiceLocator
import app.inventory2.InventoryManager
import app.inventory2.NetworkModel
import app.model.ListItem

class LatestItemsViewModel : ViewModel() {

    private var items = MutableLiveData<List<ListItem>>()
    private val inventoryListener = object : InventoryManager.InventoryObserver {
        override fun onInventoryReady(im: InventoryManager, timestamp: Long, inventory: NetworkModel) {
            loadItems()
        }

        override fun onAvailabilityChanged(im: InventoryManager, available: Boolean) {}
    }

    init {
        loadItems()
        ServiceLocator.getInventoryManager().getValidInventory()?.project
        ServiceLocator.getInventoryManager().addObserver(inventoryListener)
    }

    fun getItems(): LiveData<List<ListItem>> = items

    override fun onCleared() {
        ServiceLocator.getInventoryManager().removeObserver(inventoryListener)
        super.onCleared()
    }

    private fun loadItems() {
        items.value = ServiceLocator.itemFactory.gatewayAndDeviceItems()
    }
}
