/*
 * Tracks one group's keypad configuration: the items from the item factory, a bit mask built from
 * the type of every expanded item, and a pin code held in the device-code item's title. loadGroup
 * runs in init and on each ready inventory. It detaches the property callbacks from the old items,
 * loads the new list, attaches fresh callbacks and recomputes both masks. Each callback sets or
 * clears its item's type bit in currentFlags, and dirty reports whether currentFlags differs from
 * originalFlags. submitPinCode opens an ApplyPinJob, which passes the mask and pin to the
 * qualifying applications of the group's device.
 */
package app.alarm.viewmodel

import androidx.databinding.Observable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.slv.smarthome.R
import app.device2.ServiceLocator
import app.editor.ActionCallback
import app.editor.SessionController
import app.inventory2.Inventory
import app.inventory2.InventoryManager
import app.inventory2.NetworkModel
import app.model.ListItem
import app.diff.ItemFactory.IasCieFlag

class KeypadConfigViewModel(
    private val groupId: Int
) : ViewModel() {

    /**
     * originalFlags is the mask as loaded and currentFlags the mask as edited; dirty is true
     * exactly when they differ.
     */
    private var originalFlags = 0
    private var currentFlags = 0
    /**
     * originalPin comes from the device-code item's title at load time, and pinCode holds the
     * edited value.
     */
    private var originalPin: String? = null
    private var pinCode: String? = null
    private var items = MutableLiveData<List<ListItem>>()
    val dirty = MutableLiveData<Boolean>()
    private val jobCallback = KeypadJobCallback()
    private val inventoryListener = object : InventoryManager.InventoryObserver {
        override fun onInventoryReady(im: InventoryManager, timestamp: Long, inventory: NetworkModel) {
            loadGroup(groupId)
        }

        override fun onAvailabilityChanged(im: InventoryManager, available: Boolean) {}
    }

    init {
        loadGroup(groupId)
        ServiceLocator.getInventoryManager().addObserver(inventoryListener)
        attachItemBindings()
    }

    override fun onCleared() {
        ServiceLocator.getInventoryManager().removeObserver(inventoryListener)
        super.onCleared()
    }

    fun getItems(): LiveData<List<ListItem>> = items

    private fun loadGroup(groupId: Int) {
        // Callbacks are removed before the list is replaced, so the old items stop changing
        // currentFlags.
        detachItemBindings()

        items.value = ServiceLocator.itemFactory.alarmItems(groupId)
        attachItemBindings()
        computeFlags()
    }

    /**
     * Assigning the same value again makes LiveData notify observers after an item was changed in
     * place.
     */
    private fun <T> MutableLiveData<T>.refreshLiveData() {
        value = value
    }

    private fun detachItemBindings() {
        items.value?.forEach {
            // Items with no stored callback are skipped.
            val callback = it.action ?: return@forEach
            it.removeOnPropertyChangedCallback(callback)
        }
    }

    /**
     * Example: if items of types 1 and 4 are expanded, originalFlags becomes 1 or 4 = 5. The
     * device-code item never adds its bit here; it only supplies the pin.
     */
    private fun computeFlags() {
        originalFlags = 0
        items.value?.forEach {
            when (it.type) {
                IasCieFlag.IASCIEDeviceCode.code -> {
                    originalPin = it.mTitle
                    pinCode = originalPin
                }
                else -> {
                    if (it.expanded) {
                        originalFlags = originalFlags or it.type
                    }
                }
            }
        }

        // Reloading discards edits: currentFlags returns to originalFlags and dirty becomes false.
        currentFlags = originalFlags
        dirty.value = false
    }

    private fun attachItemBindings() {
        items.value?.forEach { item ->
            val callback = object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(observable: Observable, propertyId: Int) {
                    val listItem = observable as ListItem

                    // The bit is recomputed from expanded on any property change. Example: with
                    // currentFlags 5, collapsing a type-4 item gives 5 and not 4 = 1, and
                    // expanding it again gives 5.
                    currentFlags = when (listItem.expanded) {
                        true -> {
                            currentFlags.or(listItem.type)
                        }
                        false -> {
                            currentFlags.and(listItem.type.inv())
                        }
                    }

                    dirty.value = currentFlags != originalFlags
                }
            }

            // The callback is kept on the item so detachItemBindings can remove it later.
            item.action = callback
            item.addOnPropertyChangedCallback(callback)
        }
    }

    fun setPinCode(pinCode: String) {
        this.pinCode = pinCode
        items.value?.forEach {
            when (it.type) {
                IasCieFlag.IASCIEDeviceCode.code -> {
                    it.mTitle = pinCode
                    // Typing the original pin back clears the device-code bit, so dirty returns to
                    // false if no other bit changed.
                    currentFlags = when (pinCode) {
                        originalPin -> currentFlags.and(IasCieFlag.IASCIEDeviceCode.code.inv())
                        else -> currentFlags.or(IasCieFlag.IASCIEDeviceCode.code)
                    }

                    dirty.value = currentFlags != originalFlags
                    // The title was changed in place, so the list is re-posted to reach observers.
                    items.refreshLiveData()

                    // Only the first device-code item is updated.
                    return@setPinCode
                }
            }
        }
    }

    fun submitPinCode() {
        val data = when (pinCode) {
            // A pin equal to this string resource is sent as an empty string.
            ServiceLocator.resources.getString(R.string.alarm_configuration_details_keypad_pincode) -> ""
            else -> pinCode
        }

        // currentFlags is sent whether or not dirty is true.
        ApplyPinJob(jobCallback, groupId, currentFlags, data).open()
    }

    private class KeypadJobCallback : SessionController.SessionOwner {
        override fun onSessionUpdate(job: SessionController, opened: Boolean, opening: Boolean) {}

        override fun offer(callback: ActionCallback, lockedBy: String): Boolean = true
    }

    private class ApplyPinJob(
        callback: SessionController.SessionOwner,
        private val groupId: Int,
        private val flags: Int,
        private val pinCode: String?
    ) : SessionController(callback) {
        override fun accepts(inventory: Inventory): Boolean {
            // Returns false when no device matches groupId, and true otherwise, even if no
            // application qualified.
            val device = inventory.findDevice(groupId) ?: return false
            device.applications.forEach {
                // applications with clusters or with input cluster 1280 take the pin code
                var groupAttributes = it.data.actions.size > 0
                groupAttributes = when {
                    it.getInputCluster(1280.toShort()) != null -> true
                    else -> groupAttributes
                }

                // A qualifying application receives the whole flag mask along with the pin, not
                // just the device-code bit.
                when (groupAttributes) {
                    true -> {
                        it.data.configureWarnings(flags, pinCode)
                    }
                    else -> {}
                }
            }

            return true
        }
    }

    class KeypadConfigViewModelFactory(
        private val groupId: Int
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always builds a KeypadConfigViewModel for the stored group id.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return KeypadConfigViewModel(groupId) as T
        }
    }
}
