/*
 * Tracks the inventory and the editing session for the UI, publishing an InventoryState to
 * statusData and lock events to lockEvents. At construction it seeds statusData from the inventory
 * manager's current valid inventory. It also registers an observer that replaces that state when a
 * new inventory is ready, and onCleared unregisters it. removeListener starts editing with
 * lockListener. lockListener's onEdit stores the session that releaseSession and closeSession
 * later act on.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.configuration.BreakLock
import app.configuration.InventoryState
import app.device2.ServiceLocator
import app.editor.ActionCallback
import app.editor.EditorBackend
import app.editor.EditorSession
import app.editor.EditorListener
import app.inventory2.Inventory
import app.inventory2.InventoryManager
import app.inventory2.NetworkModel

class SessionViewModel : ViewModel() {

    val statusData = MutableLiveData<InventoryState>()

    val lockEvents = MutableLiveData<BreakLock>()

    private val inventoryData = MutableLiveData<Inventory>()

    private val editorBackend: EditorBackend = ServiceLocator.getEditorBackend()

    private var session: EditorSession? = null

    /**
     * Stays 0 until onInventoryReady supplies an id, so states built before that carry 0.
     */
    private var id: Long = 0

    private val inventoryListener = object : InventoryManager.InventoryObserver {
        override fun onInventoryReady(
            im: InventoryManager, inventoryId: Long,
            inventory: NetworkModel
        ) {
            inventoryData.value = inventory.project
            statusData.value = InventoryState(inventoryData.value, false, inventoryId)
            id = inventoryId
        }

        override fun onAvailabilityChanged(
            im: InventoryManager,
            isDataAvailable: Boolean
        ) {
        }
    }

    init {
        val checkInventory = ServiceLocator.getInventoryManager().getValidInventory()
        // Both branches publish a state, so observers get an initial value even when there is no
        // project.
        if (checkInventory?.project != null) {
            inventoryData.value = ServiceLocator.getInventoryManager().getValidInventory()?.project
            statusData.value = InventoryState(inventoryData.value, false, id)
        } else {
            statusData.value = InventoryState(null, false, id)
        }
        ServiceLocator.getInventoryManager().addObserver(inventoryListener)
    }

    override fun onCleared() {
        ServiceLocator.getInventoryManager().removeObserver(inventoryListener)
        super.onCleared()
    }

    fun removeListener() {
        editorBackend.beginEditing(lockListener)
    }

    /**
     * Uploads changes when the inventory reports dirty and restores it otherwise. Both do nothing
     * until onEdit has supplied a session.
     */
    fun releaseSession() {
        val status = statusData.value?.inventory
        if (status?.isDirty() == true) {
            session?.uploadChanges(null)
        } else {
            closeSession()
        }
    }

    fun closeSession() {
        session?.restore(null)
    }

    private val lockListener = object : EditorListener {
        override fun onEdit(session: EditorSession, inv: Inventory, cause: Any?) {
            this@SessionViewModel.session = session
            statusData.value = InventoryState(inv, true, id)
        }

        override fun onOpened(inventory: Inventory, cause: Any?) {
        }

        override fun onReady(inventory: Inventory) {
        }

        // Dropping the session makes later release or close calls do nothing; the state goes back
        // to not editing.
        override fun onCancelled() {
            session = null
            statusData.value = InventoryState(inventoryData.value, false, id)
        }

        override fun onChanged(inventory: Inventory, successfulSave: Boolean) {
        }

        override fun onAborted() {}

        override fun onFinished(aBoolean: Boolean, inventory: Inventory, value: Any?) {}

        // Publishes a QueryBreakLock event carrying the lock and its holder's name for the UI, and
        // accepts the offer by returning true.
        override fun tryOffer(lock: ActionCallback, lockedBy: String): Boolean {
            val eventName = BreakLock(
                BreakLock.LockState.QueryBreakLock,
                lock,
                lockedBy
            )
            lockEvents.value = eventName
            return true
        }

        // Reports a broken lock, naming the device; the id bytes are not used.
        override fun onData(abDeviceID: ByteArray, deviceName: String) {
            lockEvents.value = BreakLock(BreakLock.LockState.LockBroken, null, deviceName)
        }

        // Runs the value only when it is a Runnable; any other value is ignored.
        override fun onError(value: Any?) {
            if(value is Runnable){
                value.run()
            }
        }
    }
}
