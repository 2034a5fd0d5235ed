package app.alarm

import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.alarm.viewmodel.ItemSelectionViewModel
import com.slv.smarthome.R
import de.brileno.smarthome.app.config.alarm.AlarmConfigurationActionListFragment
import i.b_2

class AlarmActionModeCallback(
    private val fragment: Fragment?,
    private val alarmConfigurationActionListViewModel: ItemSelectionViewModel
) : b_2.a_2
{
    companion object Defaults {
        /**
         * Used for logging only.
         */
        val LOG_TAG = AlarmActionModeCallback::class.java.simpleName
    }

    override fun c(mode: b_2, menu: Menu): Boolean {
        val removeItem = menu.findItem(R.id.menu_scene_item_remove)

        // Shows remove as an action button when there is room, otherwise in the overflow.
        removeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return true
    }

    override fun d(mode: b_2, menu: Menu): Boolean {
        // Must inflate the menu that holds menu_scene_item_remove, or the findItem lookup above
        // returns null.
        mode.f().inflate(R.menu.menu_scene_remove, menu)

        return true
    }

    override fun a(mode: b_2, item: MenuItem): Boolean {
        Log.d(LOG_TAG, mode.toString())

        when (item.itemId) {
            // With no fragment, remove is ignored. Otherwise the fragment must be an
            // AlarmConfigurationActionListFragment, or the cast throws.
            R.id.menu_scene_item_remove -> when (fragment) {
                null -> {
                }
                else -> (fragment as AlarmConfigurationActionListFragment).p()
            }
        }

        // Returns false for every item, including remove.
        return false
    }

    override fun b(mode: b_2) {
        // Selection is cleared whether or not a fragment is present.
        alarmConfigurationActionListViewModel.deselectAll()

        when (fragment) {
            null -> {
            }
            else -> (fragment as AlarmConfigurationActionListFragment).A2()
        }
    }
}
