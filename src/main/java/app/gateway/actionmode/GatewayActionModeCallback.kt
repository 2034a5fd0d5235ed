/*
 * Drives the contextual action bar for removing selected gateways. It inflates the remove menu,
 * and a remove click deletes the selected items through the view model and then leaves selection
 * mode. When the mode ends, it clears the selection and resets the fragment's action mode.
 */
package app.gateway.actionmode

import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import app.servicelist.ServiceListViewModel
import com.slv.smarthome.R
import de.brileno.smarthome.app.settings.gateway.GatewayListFragment

class GatewayActionModeCallback(
    private val fragment: Fragment?,
    private val viewModel: ServiceListViewModel
    ) : ActionMode.Callback {

    companion object {
        val TAG = GatewayActionModeCallback::class.java.simpleName
    }

    /**
     * Returns false even after handling the remove action.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        Log.d(TAG, "$mode")

        when (item.itemId) {
            R.id.menu_scene_item_remove -> {
                viewModel.removeSelectedItems()
                // The fragment is cast to GatewayListFragment, so a fragment of another type would
                // throw ClassCastException here.
                fragment?.let { (it as GatewayListFragment).exitSelectionMode() }
            }
        }

        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // This also runs when the mode is left after a removal; by then selectedCount was already
        // set to zero.
        viewModel.clearSelection()
        fragment?.let { (it as GatewayListFragment).resetActionMode() }
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.findItem(R.id.menu_scene_item_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.menu_scene_remove, menu)
        return true
    }
}
