/*
 * Exposes the item factory's alarm action items as LiveData, loaded once at construction and again
 * on each call to loadItems.
 */
package app.alarm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.device2.ServiceLocator
import app.model.ListItem

class ItemsViewModel : ViewModel() {

    private var items = MutableLiveData<List<ListItem>>()

    init {
        loadItems()
    }

    fun getItems(): LiveData<List<ListItem>> = items

    fun loadItems() {
        items.value = ServiceLocator.itemFactory.alarmActionItems()
    }
}
