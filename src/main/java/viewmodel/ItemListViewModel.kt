package viewmodel

import android.util.SparseBooleanArray
import androidx.databinding.Observable
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.s_2
import androidx.lifecycle.u_2
import app.configuration.InventoryState
import app.editor.ActionCallback
import app.editor.SessionController
import app.model.ListItem
import java.util.Collections

/**
 * ViewModel class which holds a LiveData object connected to an observing UI element.
 */
abstract class ItemListViewModel : ViewModel() {
    private val errorHandler = k0.a_2<Throwable> { throwable -> errorMessage.o(throwable.message) }

    val errorMessage = s_2<String>()

    val itemListData = u_2<MutableList<ListItem>>()

    val itemList: LiveData<MutableList<ListItem>>
        get() = itemListData

    val selectedCountData = u_2<Int>()

    val dirtyData = u_2<Boolean>()

    val loading = u_2<Boolean>()

    val editable = u_2<Boolean>()

    private var items: List<ListItem>? = null

    val savedValues = SparseBooleanArray()

    val currentValues = SparseBooleanArray()

    val status = u_2<InventoryState>()

    init {
        selectedCountData.o(0)
        loading.o(false)
        editable.o(false)
    }

    abstract fun refresh()

    open fun bindItems() {
        // Each call adds another callback, so pair it with unbindItems to avoid duplicate
        // notifications.
        for (item in itemListData.f() ?: emptyList()) {
            val callback = object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(observable: Observable, propertyId: Int) {
                    val listItem = observable as ListItem
                    currentValues.put(listItem.id, listItem.isExpanded)
                    // Dirty when any id's expanded flag differs from the saved snapshot, compared
                    // through the arrays' string form.
                    val state = currentValues.toString() != savedValues.toString()
                    dirtyData.o(state)
                    updateItemState(listItem.id, listItem.isExpanded)
                }
            }
            // Kept on the item so unbindItems can remove this exact callback.
            item.action = callback
            item.addOnPropertyChangedCallback(callback)
        }
    }

    open fun unbindItems() {
        for (item in itemListData.f() ?: emptyList()) {
            item.action?.let {
                item.removeOnPropertyChangedCallback(it)
            }
        }
    }

    open fun addItems(newItems: List<ListItem>) {
        val list = newItems
        // An empty list changes nothing and leaves the dirty flag untouched.
        if (list.size > 0) {
            items = list
            itemListData.f()?.addAll(list)
            dirtyData.o(true)
        }
    }

    fun swapItems(from: Int, to: Int): Boolean {
        // Throws for an index out of range, and observers are not notified of the swap.
        Collections.swap(itemListData.f(), from, to)
        return true
    }

    fun loadSavedValues() {
        for (item in itemListData.f() ?: emptyList()) {
            // Both snapshots start identical, so the list is clean right after loading.
            savedValues.append(item.id, item.isExpanded)
            currentValues.append(item.id, item.isExpanded)
        }
        dirtyData.o(false)
    }

    fun toggleSelection(item: ListItem) {
        // The count below reads item.isEnabled after this flip, so item is expected to be the
        // stored instance.
        itemListData.f()?.firstOrNull { it.id == item.id }?.isEnabled = !item.isEnabled

        if (item.isEnabled) {
            selectedCountData.o(selectedCountData.f()?.plus(1))
        } else {
            val count = selectedCountData.f()
            // Keeps the count from going below zero.
            if (count != 0) {
                selectedCountData.o(selectedCountData.f()?.minus(1))
            }
        }
    }

    fun removeItem(position: Int) {
        itemListData.f()?.removeAt(position)
        itemListData.notifyChanged()
    }

    fun removeSelectedItems() {
        // filter copies the selection, so deleteItem may change the backing list during the loop.
        itemListData.f()?.filter { it.isEnabled }?.let {
            for (item in it.reversed()) {
                deleteItem(item.id)
            }
        }
    }

    fun clearSelection() {
        for (item in itemListData.f() ?: emptyList()) {
            item.isEnabled = false
        }
        // Zero matches every item having just been deselected.
        selectedCountData.o(0)
    }

    abstract fun deleteItem(position: Int)

    fun setAllEditable(enabled: Boolean) {
        for (item in itemListData.f() ?: emptyList()) {
            item.isOn = enabled
        }
        itemListData.notifyChanged()
    }

    abstract fun updateItemState(position: Int, isChecked: Boolean)

    abstract fun updateItemText(position: Int, text: String)

    val sessionListener = object : SessionController.SessionOwner {
        override fun offer(lh: ActionCallback, lockedBy: String): Boolean {
            // Always declines the offer.
            return false
        }

        override fun onSessionUpdate(job: SessionController, hasSession: Boolean, escalate: Boolean) {
            // Any session update makes all items editable and clears the dirty flag, whatever
            // hasSession is.
            setAllEditable(true)
            dirtyData.o(false)
            itemListData.f() == itemListData.f()
        }
    }

    /**
     * Passes the current value back to o, used after the list has been changed in place.
     */
    fun <T> u_2<T>.notifyChanged() {
        o(f())
    }
}
