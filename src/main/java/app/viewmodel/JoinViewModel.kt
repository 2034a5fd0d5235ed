/*
 * Drives the main menu and a join toggle for the first Zigbee network in the inventory. refresh
 * records that network and rebuilds the menu. The group listener sets mJoinPermitted to whether
 * any join group exists and also rebuilds the menu. toggleJoin closes or opens joining on the
 * recorded network according to that flag. It does nothing until refresh has found a network.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.device.GroupMembershipManager
import app.device2.ServiceLocator
import app.inventory2.Inventory
import viewmodel.ItemListViewModel

class JoinViewModel : ItemListViewModel() {

    // The joinManager adds or removes a network as a join group.
    private val joinManager = ServiceLocator.getGroupMembershipManager()

    // Is join permitted?
    private var mJoinPermitted = MutableLiveData<Boolean>().apply { setValue(false) }

    // Update the join menu whenever the set of groups changes.
    private val joinListener = GroupMembershipManager.GroupListener {
        onJoinChanged(it)
    }

    init {
        // Registered at construction, so group changes reach onJoinChanged until onCleared.
        joinManager.addListener(joinListener)
    }

    private var mNetwork: Inventory.ZigbeeNetwork? = null

    override fun onCleared() {
        joinManager.listeners.remove(joinListener)
        super.onCleared()
    }

    private fun onJoinChanged(it: Set<Inventory.ZigbeeNetwork>?) {
        // A null or empty set means no network is a join group, so joining counts as closed.
        mJoinPermitted.setValue(it != null && it.isNotEmpty())
        // The value was set on the line above, so the non-null assertion holds.
        updateMenu(status.value?.inventory?.unconfiguredCount ?: 0,
            mJoinPermitted.value!!)
    }

    override fun updateItemText(position: Int, title: String) {}
    override fun updateItemState(position: Int, state: Boolean) {}
    override fun deleteItem(position: Int) {}

    override fun refresh() {
        val networks = status.value?.inventory?.zigbeeNetworks
        // mNetwork keeps its previous value when the inventory has no networks.
        if(!networks.isNullOrEmpty()) {
            mNetwork = networks[0]
        }
        updateMenu(status.value?.inventory?.unconfiguredCount ?: 0, mJoinPermitted.value!!)
    }

    private fun updateMenu(unconfiguredDeviceCount: Int, joinPermitted: Boolean) {
        itemListData.setValue(ServiceLocator.getItemFactory().mainMenuItems(
            unconfiguredDeviceCount, joinPermitted).toMutableList())
    }

    fun toggleJoin() {
        mNetwork?.let {
            // mJoinPermitted starts false and only the listener changes it, so the first toggle
            // opens joining.
            if(mJoinPermitted.value!!) {
                joinManager.closeJoin(it)
            } else {
                joinManager.openJoin(it)
            }
        }
    }
}
