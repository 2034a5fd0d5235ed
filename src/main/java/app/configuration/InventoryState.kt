/*
 * Combines an inventory, an edit flag and an id into one immutable value.
 */
package app.configuration

import app.inventory2.Inventory

/**
 * What a configuration screen shows: the inventory (null while none is available), whether an edit
 * session holds it, and the id it was issued under. The list models allow edits only while the
 * session is open (isLoaded / isReady).
 */
class InventoryState(val inventory: Inventory?, val isEditMode: Boolean, val id: Long) {

    /**
     * isLoaded and isReady both mirror isEditMode. Availability is separate, so a state can be in
     * edit mode with a null inventory.
     */
    val isLoaded: Boolean get() = isEditMode

    val isReady: Boolean get() = isEditMode

    fun isAvailable(): Boolean = inventory != null
}
