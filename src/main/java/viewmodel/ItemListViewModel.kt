/*
 * Holds an editable list of ListItem objects as LiveData, plus selection count, dirty, loading and
 * editable flags for a UI. Refresh, deletion and per-item updates are left to subclasses. Dirty
 * tracking compares two maps from id to expanded state. loadSavedValues copies the current list
 * into both maps, and the callbacks attached by bindItems update the current map on each property
 * change. Changes made in place on the list reach observers only after the LiveData value is
 * reassigned through notifyChanged.
 */
package viewmodel

import android.util.SparseBooleanArray
import androidx.core.util.Consumer
import androidx.databinding.Observable
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.configuration.InventoryState
import app.editor.ActionCallback
import app.editor.SessionController
import app.model.ListItem
import java.util.Collections

/**
 * ViewModel class which holds a LiveData object connected to an observing UI element.
 */
abstract class ItemListViewModel : ViewModel() {
    /**
     * Publishes the throwable's message as the error text; MutableLiveData.setValue must be called
     * on the main thread.
     */
    private val errorHandler = Consumer<Throwable> { throwable -> errorMessage.value = throwable.message }

    val errorMessage = MutableLiveData<String>()

    val itemListData = MutableLiveData<MutableList<ListItem>>()

    val itemList: LiveData<MutableList<ListItem>>
        get() = itemListData

    val selectedCountData = MutableLiveData<Int>()

    val dirtyData = MutableLiveData<Boolean>()

    val loading = MutableLiveData<Boolean>()

    val editable = MutableLiveData<Boolean>()

    private var items: List<ListItem>? = null

    val savedValues = SparseBooleanArray()

    val currentValues = SparseBooleanArray()

    val status = MutableLiveData<InventoryState>()

    init {
        selectedCountData.value = 0
        loading.value = false
        editable.value = false
    }

    abstract fun refresh()

    /**
     * Each item keeps its own callback in item.action, so unbindItems can later remove that same
     * instance.
     */
    open fun bindItems() {
        for (item in itemListData.value ?: emptyList()) {
            val callback = object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(observable: Observable, propertyId: Int) {
                    val listItem = observable as ListItem
                    currentValues.put(listItem.id, listItem.expanded)
                    // The list counts as dirty when the string forms of the two arrays differ. For
                    // example, current {3=true} against saved {3=false} gives true.
                    val state = currentValues.toString() != savedValues.toString()
                    dirtyData.value = state
                    updateItemState(listItem.id, listItem.expanded)
                }
            }
            item.action = callback
            item.addOnPropertyChangedCallback(callback)
        }
    }

    open fun unbindItems() {
        for (item in itemListData.value ?: emptyList()) {
            item.action?.let {
                item.removeOnPropertyChangedCallback(it)
            }
        }
    }

    /**
     * An empty list changes nothing. Otherwise the items are appended to the existing list, the
     * list is republished, and the model is marked dirty.
     */
    open fun addItems(newItems: List<ListItem>) {
        val list = newItems
        if (list.size > 0) {
            items = list
            val current = itemListData.value ?: mutableListOf<ListItem>()
            current.addAll(list)
            itemListData.value = current
            dirtyData.value = true
        }
    }

    /**
     * Swaps in place without notifying observers; an index out of range makes Collections.swap
     * throw.
     */
    fun swapItems(from: Int, to: Int): Boolean {
        Collections.swap(itemListData.value, from, to)
        return true
    }

    fun loadSavedValues() {
        for (item in itemListData.value ?: emptyList()) {
            savedValues.append(item.id, item.expanded)
            currentValues.append(item.id, item.expanded)
        }
        dirtyData.value = false
    }

    fun toggleSelection(item: ListItem) {
        // The count below reads item.enabled after this flip, so item is expected to be the
        // stored instance.
        itemListData.value?.firstOrNull { it.id == item.id }?.enabled = !item.enabled

        if (item.enabled) {
            selectedCountData.value = selectedCountData.value?.plus(1)
        } else {
            val count = selectedCountData.value
            // Deselecting at a count of zero leaves the count at 0 instead of going to -1.
            if (count != 0) {
                selectedCountData.value = selectedCountData.value?.minus(1)
            }
        }
    }

    /**
     * Throws for a position outside the list; notifyChanged then republishes the changed list.
     */
    fun removeItem(position: Int) {
        itemListData.value?.removeAt(position)
        itemListData.notifyChanged()
    }

    /**
     * Works over a filtered copy, in reverse list order, so deleteItem may change the underlying
     * list during the loop.
     */
    fun removeSelectedItems() {
        itemListData.value?.filter { it.enabled }?.let {
            for (item in it.reversed()) {
                deleteItem(item.id)
            }
        }
    }

    fun clearSelection() {
        for (item in itemListData.value ?: emptyList()) {
            item.enabled = false
        }
        selectedCountData.value = 0
    }

    abstract fun deleteItem(position: Int)

    fun setAllEditable(enabled: Boolean) {
        for (item in itemListData.value ?: emptyList()) {
            item.on = enabled
        }
        itemListData.notifyChanged()
    }

    abstract fun updateItemState(position: Int, isChecked: Boolean)

    abstract fun updateItemText(position: Int, text: String)

    /**
     * Refuses every offer. On any session update it makes all items editable and clears the dirty
     * flag, whatever hasSession says.
     */
    val sessionListener = object : SessionController.SessionOwner {
        override fun offer(lh: ActionCallback, lockedBy: String): Boolean {
            return false
        }

        override fun onSessionUpdate(job: SessionController, hasSession: Boolean, escalate: Boolean) {
            setAllEditable(true)
            dirtyData.value = false
            itemListData.value == itemListData.value
        }
    }

    /**
     * Sets the current value again, used after the list has been changed in place.
     */
    fun <T> MutableLiveData<T>.notifyChanged() {
        // Observers still fire although the reference is unchanged, because LiveData dispatches on
        // every setValue.
        value = value
    }
}
