/*
 * Runs the contextual action bar for alarm action selection. Creating the mode inflates a menu
 * with a remove item, and preparing it shows that item on the bar when there is room. Clicking
 * remove asks the fragment to finish editing. Destroying the mode deselects every item in the view
 * model, then calls clearActionMode on the fragment. When the fragment is null, only the view
 * model side runs.
 */
package app.alarm

import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.alarm.viewmodel.ItemSelectionViewModel
import com.slv.smarthome.R
import de.brileno.smarthome.app.config.alarm.AlarmConfigurationActionListFragment
import androidx.appcompat.view.ActionMode

class AlarmActionModeCallback(
    private val fragment: Fragment?,
    private val alarmConfigurationActionListViewModel: ItemSelectionViewModel
) : ActionMode.Callback
{
    companion object Defaults {
        /**
         * Used for logging only.
         */
        val LOG_TAG = AlarmActionModeCallback::class.java.simpleName
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val removeItem = menu.findItem(R.id.menu_scene_item_remove)

        removeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.menu_scene_remove, menu)

        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        Log.d(LOG_TAG, mode.toString())

        when (item.itemId) {
            // A non-null fragment must be an AlarmConfigurationActionListFragment, or the cast
            // throws.
            R.id.menu_scene_item_remove -> when (fragment) {
                null -> {
                }
                else -> (fragment as AlarmConfigurationActionListFragment).finishEditing()
            }
        }

        // Returning false reports the click as not handled by this callback.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        alarmConfigurationActionListViewModel.deselectAll()

        when (fragment) {
            null -> {
            }
            else -> (fragment as AlarmConfigurationActionListFragment).clearActionMode()
        }
    }
}
