/*
 * Runs a contextual action mode for a fragment with one action. On creation it inflates the
 * configuration action menu and makes the save item visible when saveMode is true, otherwise the
 * delete item. On prepare it asks that same item to sit in the bar if room allows. Clicks on those
 * items are forwarded to ActionModeListener, and ending the mode tells the listener to dismiss and
 * then refresh; onDelete, onSave and onRefresh are only called while fragment is non-null.
 */
package app.actionmode

import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import com.slv.smarthome.R

public class ActionModeCallback constructor(val fragment:Fragment?, private val mCallerFragmentCallback:ActionModeListener, private val saveMode:Boolean) : ActionMode.Callback{

    companion object{
        private val TAG = ActionModeCallback::class.java.simpleName
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

        Log.d(TAG, mode.toString())
        when (item.itemId) {


            R.id.configuration_action_mode_delete_item -> {

                if(fragment != null){
                    mCallerFragmentCallback.onDelete()
                }

            }
            R.id.configuration_action_mode_save_item ->{

                if(fragment != null){
                    mCallerFragmentCallback.onSave()
                }
            }
        }

        // Returns false even after forwarding a click, so the click counts as unhandled here and
        // this callback does not finish the mode itself.
        return false

    }

    override fun onDestroyActionMode(mode: ActionMode) {

        mCallerFragmentCallback.onDismiss()
        if(fragment != null){
            mCallerFragmentCallback.onRefresh()
        }
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {

        if(saveMode){

            val item = menu.findItem(R.id.configuration_action_mode_save_item)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        else{

            val item = menu.findItem(R.id.configuration_action_mode_delete_item)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        return true

    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

        val inflater = mode.menuInflater
        inflater.inflate(R.menu.configuration_action_mode_menu, menu)

        if(saveMode){

            val item = menu.findItem(R.id.configuration_action_mode_save_item)
            item.isVisible = true
        }
        else{

            val item = menu.findItem(R.id.configuration_action_mode_delete_item)
            item.isVisible = true
        }

        return true

    }
}
