package de.brileno.smarthome.messages;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;

import de.brileno.smarthome.data.SmartHomeContract;
import app.messages.MessagesActionModeCallback;
import app.messages.MessagesAdapter;

/**
 * Lists messages newest first through a CursorLoader and handles taps, multi-selection and bulk
 * actions.
 */
public class MessagesListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Column order matters: the click handler reads message_id with cursor.getLong(1).
	 */
	public static final String[] PROJECTION = {
	        "messages._id",
	        "message_id",
					"title",
					"message",
					"timestamp",
					"seen"};

	public Fragment fragment;
	public MessagesAdapter adapter;
	public ActionMode actionMode;
	public ListView listView;
	/**
	 * -1 equals ListView.INVALID_POSITION and means nothing is selected; in that case the position
	 * is neither saved nor scrolled to.
	 */
	public int selectedPosition = -1;

	public interface OnMessageSelectedListener
	{
		/**
		 * Called when the user selects a message in the list.
		 *
		 * @param uri The Uri of the selected message.
		 */
		void onMessageSelected(Uri uri);
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MessagesListFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 is the only loader this fragment uses; its results arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_messages, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create the Adapter to use to display the Messages
		adapter = new MessagesAdapter(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
		// Reference the ListView and plug in the adapter.
		listView = rootView.findViewById(R.id.listview_messages);
		listView.setAdapter(adapter);
		// setupListeners uses listView, so it has to run after the lookup above.
		setupListeners();
		// Restore the selected position so that onLoadFinished can scroll back to it.
		if((savedInstanceState != null) && savedInstanceState.containsKey("message_item_selected_position"))
		{
			selectedPosition = savedInstanceState.getInt("message_item_selected_position");
		}
		// Passed to the action mode callback
		fragment  = this;
		return rootView;
	}

	/**
	 * Handle clicks on the relevant menu items.
	 *
	 * @param menuItem The menu item that was clicked.
	 * @return boolean Return true when the menu item events have been handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Handle item selection
		int itemId = menuItem.getItemId();
		if(itemId == R.id.menu_messages_mark_all_as_read)
		{
			markAllAsRead();
			return true;
		}
		else if(itemId == R.id.menu_messages_remove_all)
		{
			deleteAllMessages();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save the selected position so that we
		// can scroll to it after the state is restored.
		if(selectedPosition != ListView.INVALID_POSITION)
		{
			// Skipped when nothing is selected, so the key is absent and onCreateView keeps -1.
			outState.putInt("message_item_selected_position", selectedPosition);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		return new CursorLoader(
				// Pass in the fragment's Context
				getActivity(),
				// Pass in the messages URI to query
				SmartHomeContract.Message2.CONTENT_URI,
				// Pass in the projection array columns
				PROJECTION,
				// No WHERE clause
				null,
				// No selection arguments
				null,
				// Pass in your sort by column
				"timestamp DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Swap the new cursor in.
		adapter.swapCursor(data);

		// If we have an active position, scroll to it
		if(selectedPosition != ListView.INVALID_POSITION)
		{
			// This scrolls after every load, not just after a restore, as long as a position is
			// set.
			listView.smoothScrollToPosition(selectedPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This callback is called when the last Cursor provided
		// to onLoadFinished() above is about to be closed. We
		// need to make sure we are no longer using it.
		adapter.swapCursor(null);
	}

	public final void deleteAllMessages()
	{
		MessageQueryHandler messageQueryHandler = new MessageQueryHandler(requireActivity().getContentResolver());
		// Token -2 marks delete-all; MessageQueryHandler overrides no completion callback, so none
		// of these tokens are read.
		messageQueryHandler.startDelete(-2, null, SmartHomeContract.Message2.CONTENT_URI, null, null);
	}

	public final void deleteMessages(String[] messagesToDelete)
	{
		// The ids are written into the SQL text, e.g. {"4","9"} gives messages._id IN (4,9); an
		// empty array would give IN (), so callers pass at least one id.
		String selection = "messages._id IN (" + TextUtils.join(",", messagesToDelete)  + ")";
		MessageQueryHandler messageQueryHandler = new MessageQueryHandler(requireActivity().getContentResolver());
		// Token -1; no selection arguments are passed because the ids are already part of the
		// selection.
		messageQueryHandler.startDelete(-1, null, SmartHomeContract.Message2.CONTENT_URI, selection, null);
	}

	public static class MessageQueryHandler extends AsyncQueryHandler
	{
		public MessageQueryHandler(ContentResolver contentResolver)
		{
			super(contentResolver);
		}
	}

	public final void markAllAsRead()
	{
		// Only unseen rows are updated; rows already at 1 are left untouched.
		String selection = "messages.seen = ? ";
		String[] selectionArgs = {String.valueOf(0)}; // 0 meaning not seen
		ContentValues contentValues = new ContentValues();
		contentValues.put("seen", 1);
		MessageQueryHandler messageQueryHandler = new MessageQueryHandler(requireActivity().getContentResolver());
		// Token -3, which is not read, like the other tokens.
		messageQueryHandler.startUpdate(-3, null, SmartHomeContract.Message2.CONTENT_URI, contentValues, selection, selectionArgs);
	}

	public void deleteSelectedMessages()
	{
		// Called only while an action mode is active, because actionMode.finish() at the end needs
		// it to be non-null.
		SparseBooleanArray selected = adapter.getSelectedItems();
		List<String> selectedMessageIds = new ArrayList<String>();

		// Captures all selected ids with a loop
		// iterating from the end of the SparseBooleanArray
		for(int i = (selected.size() - 1); i >= 0; i--)
		{
			// Only entries that are still true count; keys are list positions, which getItemId
			// maps to row ids.
			if(selected.valueAt(i))
			{
				selectedMessageIds.add(String.valueOf(adapter.getItemId(selected.keyAt(i))));
			}
		}
		// Check that there is at least 1 item to delete
		if(selectedMessageIds.size() > 0)
		{
			String[] itemsToDelete = new String[selectedMessageIds.size()];
			selectedMessageIds.toArray(itemsToDelete);
			deleteMessages(itemsToDelete);
			// Notify the user
			if(selected.size() > 1)
			{
				Toast.makeText(getActivity(), selected.size() + " items deleted.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), selected.size() + " item deleted.", Toast.LENGTH_SHORT).show();
			}
		}
		// Close the ActionMode
		actionMode.finish();
	}

	public final void setupListeners()
	{
		// Setup a ListView click listener
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						// While an action mode is active, a tap toggles the selection instead of
						// opening the message.
						if(getActionMode(MessagesListFragment.this) != null)
						{
							toggleSelection(MessagesListFragment.this, position);
						}
						else
						{
							// The host activity must implement OnMessageSelectedListener; any
							// other host fails the cast below with ClassCastException.
							Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
							if(cursor != null)
							{
								// Notify the parent activity of selected item
								((OnMessageSelectedListener) getActivity()).onMessageSelected(SmartHomeContract.Message2.buildUri(cursor.getLong(1)));
							}
							// Recorded even when the cursor is null, so the list scrolls back to
							// this position after a reload.
							setSelectedPosition(MessagesListFragment.this, position);
						}
					}
				});

		// Setup a ListView Long click listener
		listView.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
					{
						toggleSelection(MessagesListFragment.this, position);
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});
	}

	public static int setSelectedPosition(MessagesListFragment instance, int position)
	{
		instance.selectedPosition = position;
		return position;
	}

	public static ActionMode getActionMode(MessagesListFragment instance)
	{
		return instance.actionMode;
	}

	public static void toggleSelection(MessagesListFragment instance, int position)
	{
		instance.updateSelection(position);
	}

	/**
	 * Detects a selection on a list item and makes the appropriate updates
	 * to handle single and multi-selection of items.
	 *
	 * @param position position of the selected list item
	 */
	public final void updateSelection(int position)
	{
		adapter.toggleSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;
		// The action mode starts on the first selection only; later toggles reuse it. finish()
		// below does not null actionMode, only clearActionMode() does.
		if(hasCheckedItems && actionMode == null)
		{
			// There are some selected items, start the actionMode
			actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new MessagesActionModeCallback(fragment, adapter));
		}
		else if(!hasCheckedItems && actionMode != null)
		{
			// There no selected items, finish the actionMode
			actionMode.finish();
		}
		// The title shows the count, e.g. three selected rows give "3 selected".
		if(actionMode != null)
		{
			actionMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " selected");
		}
	}

	/**
	 * Clears this fragment's reference to the ActionMode.
	 */
	public void clearActionMode()
	{
		// Until this runs, actionMode stays non-null even after finish(), so updateSelection will
		// not start a new action mode.
		actionMode = null;
	}

}
