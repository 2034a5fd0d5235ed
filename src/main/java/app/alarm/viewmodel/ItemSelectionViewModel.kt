/*
 * Keeps the action items for one group in LiveData, rebuilding the list from the item factory at
 * construction and whenever the inventory manager reports a ready inventory. The inventory
 * observer is added in init and removed in onCleared. Callers change the list in two ways:
 * updateItemSelection toggles an item and adjusts selectedCount, and addItems appends items and
 * sets dirty. submitActions copies every item id into an array and opens an ActionsJob, whose
 * accepts hands that array to the inventory's ias for the group.
 */
package app.alarm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.device2.ServiceLocator
import app.editor.ActionCallback
import app.editor.SessionController
import app.inventory2.Inventory
import app.inventory2.InventoryManager
import app.inventory2.NetworkModel
import app.model.ListItem

/**
 * Holds the action items for one group and the count of enabled ones. The list is reloaded from
 * the item factory on every inventory update.
 */
class ItemSelectionViewModel(
    private val groupId: Int
) : ViewModel() {

    /**
     * addItems and updateItemSelection change this list in place, which does not notify observers;
     * only loadItems and retainActive assign a new list.
     */
    private var items = MutableLiveData<MutableList<ListItem>>()
    val dirty = MutableLiveData<Boolean>()
    private val jobCallback = PassiveJobCallback()
    /**
     * Starts at 0 in init, and updateItemSelection never takes it below 0.
     */
    val selectedCount = MutableLiveData<Int>()

    private val inventoryListener = object : InventoryManager.InventoryObserver {
        override fun onInventoryReady(im: InventoryManager, timestamp: Long, inventory: NetworkModel) {
            loadItems()
        }

        override fun onAvailabilityChanged(im: InventoryManager, available: Boolean) {}
    }

    init {
        selectedCount.value = 0
        loadItems()
        ServiceLocator.getInventoryManager().getValidInventory()?.project
        ServiceLocator.getInventoryManager().addObserver(inventoryListener)
    }

    override fun onCleared() {
        ServiceLocator.getInventoryManager().removeObserver(inventoryListener)
        super.onCleared()
    }

    fun getItems(): LiveData<MutableList<ListItem>> = items

    private fun loadItems() {
        val mutableData = MutableLiveData<MutableList<ListItem>>()
        mutableData.value = ServiceLocator.itemFactory.sceneActionItems(groupId).toMutableList()

        // A new list is assigned, and dirty cleared, only when it is not equal to the current one,
        // so an update that yields an equal list leaves observers and dirty untouched.
        if (items.value != mutableData.value) {
            items.value = mutableData.value
            dirty.value = false
        }
    }

    /**
     * An out-of-range position throws from get, while a null list skips the update but still
     * changes the count.
     */
    fun updateItemSelection(position: Int, item: ListItem) {
        items.value?.get(position)?.enabled = item.enabled

        // The count follows the passed item's enabled flag, not whether the stored item actually
        // changed state.
        if (item.enabled) {
            selectedCount.value = selectedCount.value?.plus(1)
        } else {
            // At 0, disabling an item leaves the count at 0 instead of going to -1.
            if (selectedCount.value != 0) {
                selectedCount.value = selectedCount.value?.minus(1)
            }
        }
    }

    fun addItems(itemList: List<ListItem>) {
        // An empty list changes nothing, and dirty keeps its value.
        if (itemList.size > 0) {
            val decorated = ServiceLocator.itemFactory.withNewIndicators(itemList)
            items.value?.addAll(decorated)
            (itemList as? MutableList<ListItem>)?.clear()
            dirty.value = true
        }
    }

    fun submitActions() {
        // The array is sized to the current list and slot i receives item i's id via toInt, so an
        // absent list gives an empty array.
        val actions = items.value.let { actions ->
            val list = IntArray(actions?.size ?: 0)
            (items.value ?: listOf()).forEachIndexed { index, listItem ->

                val action = items.value?.get(index)?.id

                if (action == null) {} else {
                    list[index] = action.toInt()
                }
            }
            list
        }

        // The job's owner accepts every offer and ignores session updates.
        ActionsJob(jobCallback, groupId, actions).open()
    }

    /**
     * Collects the id of every item, whatever its enabled flag. With no list loaded, the result is a
     * one-element array holding 0.
     */
    fun getSelectedIds(): IntArray {
        return items.value?.let { list ->
            val ids = IntArray(list.size)

            for ((index, item) in list.withIndex()) {
                ids[index] = item.id
            }

            ids
        } ?: intArrayOf(0)
    }

    /**
     * Removes every enabled item and assigns the rest as a new list, which notifies observers;
     * selectedCount is not changed.
     */
    fun retainActive() {
        items.value = items.value?.filterNot {
            it.enabled
        }?.toMutableList()
    }

    /**
     * Flags are cleared in place without reassigning items, so list observers are not notified;
     * only selectedCount is reset.
     */
    fun deselectAll() {
        items.value?.forEach {
            it.enabled = false
        }

        selectedCount.value = 0
    }

    private class PassiveJobCallback : SessionController.SessionOwner {
        override fun onSessionUpdate(job: SessionController, opened: Boolean, opening: Boolean) {}

        override fun offer(callback: ActionCallback, lockedBy: String): Boolean = true
    }

    private class ActionsJob(
        callback: SessionController.SessionOwner,
        private val groupId: Int,
        private val actions: IntArray
    ) : SessionController(callback) {
        /**
         * Writes the action ids for the group into the inventory's ias and reports acceptance in
         * every case.
         */
        override fun accepts(inventory: Inventory): Boolean {
            val application = inventory.ias
            application.updateActions(groupId, actions)

            return true
        }
    }

    class ItemSelectionViewModelFactory(private val groupId: Int) :
        ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always builds an ItemSelectionViewModel for the stored group id.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ItemSelectionViewModel(groupId) as T
        }
    }
}
