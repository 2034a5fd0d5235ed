/*
 * Keeps the gateway list items and their selection state for the gateway list screen. Items are
 * rebuilt from the discovered services whenever setServices is called. Selecting and deselecting
 * goes through updateItemSelected, which keeps selectedCount in step. removeSelectedItems and
 * clearSelection both reset the count to zero.
 */
package app.servicelist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.device2.ServiceLocator
import app.model.ListItem
import nsd.DiscoveredService

/**
 * enabled marks an item as selected, and selectedCount tracks how many items are marked.
 */
class ServiceListViewModel : ViewModel() {

    private var _items = MutableLiveData<List<ListItem>>()
    val items: LiveData<List<ListItem>>
        get() = _items
    val services = MutableLiveData<List<DiscoveredService>>()
    /**
     * Starts at zero; updateItemSelected raises or lowers it by one per change.
     */
    var selectedCount = MutableLiveData<Int>(0)
    var editMode = MutableLiveData<Boolean>()

    init {
        reloadItems()
    }

    fun setServices(services: List<DiscoveredService>) {
        this.services.value = services
        reloadItems()
    }

    fun removeSelectedItems() {
        // The stored gateways of the selected items (item id = serial) are removed with their files.
        val store = ServiceLocator.getStorageManager()
        _items.value?.filter { it.enabled }?.forEach { item ->
            store.getGateways().firstOrNull { it.serial.toInt() == item.id }
                ?.let { store.removeGatewayFrom(store.directory, it) }
        }
        // Keeps only unselected items, so after removal nothing is marked and the zero count below
        // matches.
        val currentItems = _items.value?.filter { !it.enabled }?.toList()
        _items.value = currentItems
        selectedCount.value = 0
    }

    fun clearSelection() {
        _items.value?.forEach { it.enabled = false }

        selectedCount.value = 0
    }

    private fun reloadItems() {
        // Before the first setServices call, services is null, so the items are built from an
        // empty list.
        _items.value = ServiceLocator.getItemFactory().gatewayItems(services.value?: emptyList())
    }

    fun updateItemSelected(pos: Int, item: ListItem) {
        _items.value?.get(pos)?.enabled = item.enabled

        if (item.enabled)
            // With a count of 2, selecting one more item makes it 3.
            selectedCount.value = selectedCount.value?.plus(1)
        else if (selectedCount.value != 0)
            selectedCount.value = selectedCount.value?.minus(1)
    }
}
