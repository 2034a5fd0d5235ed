/*
 * Runs the contextual action mode for selected messages. onCreateActionMode inflates the remove
 * menu, and onPrepareActionMode shows remove as an action when there is room. A click on remove
 * asks the list fragment to delete the selected messages. Ending the mode clears the adapter's
 * selection and tells the fragment.
 */
package app.messages;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.slv.smarthome.R;

import de.brileno.smarthome.messages.MessagesListFragment;

public class MessagesActionModeCallback implements ActionMode.Callback
{
	public static final String TAG = "c";

	public final MessagesAdapter adapter;
	public final Fragment fragment;

	// parent fragment should include methods:
	// - public void deleteSelectedMessages()
	// - public void clearActionMode()
	public MessagesActionModeCallback(Fragment fragment, MessagesAdapter adapter)
	{
		this.adapter = adapter;
		this.fragment = fragment;
	}

	@Override
	public boolean onActionItemClicked(ActionMode ActionMode, MenuItem item)
	{
		Log.d(TAG, ActionMode.toString());
		// The fragment is cast to MessagesListFragment, so any other Fragment type throws
		// ClassCastException here.
		if (item.getItemId() == R.id.menu_message_item_remove)
		{
			if (fragment != null)
			{
				((MessagesListFragment) fragment).deleteSelectedMessages();
			}
		}
		// Returns false for every item, remove included.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode ActionMode)
	{
		// Clearing the selection rebinds the rows without their highlight.
		adapter.clearSelection();
		if (fragment != null)
		{
			((MessagesListFragment) fragment).clearActionMode();
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode ActionMode, Menu menu)
	{
		menu.findItem(R.id.menu_message_item_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode ActionMode, Menu menu)
	{
		ActionMode.getMenuInflater().inflate(R.menu.menu_message_remove, menu);
		return true;
	}
}
