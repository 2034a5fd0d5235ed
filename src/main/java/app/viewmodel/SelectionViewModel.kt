/*
 * Keeps the selected ListItems in a LiveData list. toggleItem adds an item whose enabled flag is
 * set and otherwise removes it by equals.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.model.ListItem

class SelectionViewModel : ViewModel() {
    val items = MutableLiveData<MutableList<ListItem>>().also { it.value = mutableListOf() }

    fun toggleItem(item: ListItem) {
        if(item.enabled) {
            items.value?.add(item)
        } else {
            items.value?.remove(item)
        }
    }
}
