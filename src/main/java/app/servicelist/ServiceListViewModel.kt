package app.servicelist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.device2.helper
import app.model.ListItem
import app.service.Service

/**
 * isEnabled marks an item as selected, and selectedCount tracks how many items are marked.
 */
class ServiceListViewModel : ViewModel() {

    private var _items = MutableLiveData<List<ListItem>>()
    val items: LiveData<List<ListItem>>
        get() = _items
    val services = MutableLiveData<List<Service>>()
    var selectedCount = MutableLiveData<Int>()
    var editMode = MutableLiveData<Boolean>()

    init {
        reloadItems()
    }

    fun setServices(services: List<Service>) {
        this.services.value = services
        reloadItems()
    }

    fun removeSelectedItems() {
        // Only unselected items are kept. If no list has been loaded yet, the list stays null.
        val currentItems = _items.value?.filter { !it.isEnabled }?.toList()
        _items.value = currentItems
    }

    fun clearSelection() {
        // The flags are cleared on the existing item objects, so no new list is posted to
        // observers of items.
        _items.value?.forEach { it.isEnabled = false }

        selectedCount.value = 0
    }

    private fun reloadItems() {
        _items.value = helper.gatewayItems(services.value?: emptyList())
    }

    fun updateItemSelected(pos: Int, item: ListItem) {
        // pos must lie inside the current list, or get throws.
        _items.value?.get(pos)?.isEnabled = item.isEnabled

        if (item.isEnabled)
            selectedCount.value = selectedCount.value?.plus(1)
        else if (selectedCount.value != 0)
            selectedCount.value = selectedCount.value?.minus(1)
    }
}
