/*
 * Holds the pickable scene rows and a live count of the selected ones. The view reports each
 * changed row through updateItem, which copies its enabled flag into the held row and then
 * recounts.
 */
package scenemodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.device2.ServiceLocator
import app.model.ListItem

/**
 * The scenes that can still be picked (those not in the blacklist) and how many of them are
 * selected; a row's selection is its enabled flag.
 */
class SceneSelectionViewModel(blacklist: IntArray) : ViewModel() {
    val items: LiveData<List<ListItem>> = MutableLiveData(ServiceLocator.itemFactory.sceneItems(blacklist))
    val selectedCount = MutableLiveData(0)

    fun updateItem(position: Int, item: ListItem) {
        // The held row is changed in place, so items itself does not emit; only selectedCount
        // notifies observers. A position outside the list throws, and a null list gives a count of
        // 0.
        items.value?.get(position)?.enabled = item.enabled
        selectedCount.value = items.value?.count { it.enabled } ?: 0
    }

    class Factory(private val blacklist: IntArray) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SceneSelectionViewModel(blacklist) as T
        }
    }
}
