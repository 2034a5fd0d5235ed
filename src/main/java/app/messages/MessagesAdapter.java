/*
 * Binds message rows from a cursor and tracks which row positions are selected. newView inflates a
 * row and stores a ViewHolder in its tag, and bindView fills those views and tints selected rows.
 * Selection is a SparseBooleanArray keyed by cursor position. Every change to it calls
 * notifyDataSetChanged so the visible rows rebind.
 */
package app.messages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.slv.smarthome.R;

import java.text.DateFormat;
import java.util.Date;

public class MessagesAdapter extends CursorAdapter
{
	public SparseBooleanArray selectedItems = new SparseBooleanArray();

	public MessagesAdapter(Context context)
	{
		// Starts with no cursor; flags 0 leave automatic requery and the content observer off.
		super(context, null, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Reads seen at 5, title at 2, message at 3 and timestamp at 4, one position later than in
		// MessageDetailFragment.PROJECTION.
		if (cursor.getInt(5) == 0)
		{
			viewHolder.icon.setImageResource(R.drawable.ic_notification);
		}
		else
		{
			viewHolder.icon.setImageResource(R.drawable.ic_notification_viewed);
		}
		String messageTitle = cursor.getString(2);
		viewHolder.title.setText(messageTitle);
		viewHolder.icon.setContentDescription(messageTitle);
		viewHolder.detail.setText(cursor.getString(3));
		int Time = cursor.getInt(4);
		Date date = new Date((long) Time * 1000);
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		DateFormat df2 = DateFormat.getDateInstance(DateFormat.SHORT);
		String timeString = df.format(date) + " - " + df2.format(date);
		viewHolder.time.setText(timeString);
		// The key is the cursor position, not a message id, so a new cursor with reordered rows
		// keeps the highlight on the same positions.
		int color = selectedItems.get(cursor.getPosition()) ? ContextCompat.getColor(context, R.color.listViewSelectedItem) : Color.TRANSPARENT;
		view.setBackgroundColor(color);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.listentry_message, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		// bindView reads the holder back from the tag, so findViewById runs once per inflated row.
		view.setTag(viewHolder);
		return view;
	}

	public SparseBooleanArray getSelectedItems()
	{
		return selectedItems;
	}

	public int getSelectedCount()
	{
		// Only true entries are stored, because setItemSelected deletes on false, so the size
		// equals the number of selected rows.
		return selectedItems.size();
	}

	public void clearSelection()
	{
		// Replaces the array instead of clearing it, so a reference taken earlier from
		// getSelectedItems keeps the old selection.
		selectedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public final void setItemSelected(int position, boolean selected)
	{
		if (selected)
		{
			selectedItems.put(position, true);
		}
		else
		{
			selectedItems.delete(position);
		}
		notifyDataSetChanged();
	}

	public void toggleSelection(int position)
	{
		// get returns false for a position that is absent, so the first toggle selects it.
		boolean currentStatus = selectedItems.get(position);
		setItemSelected(position, !currentStatus);
	}

	public static class ViewHolder
	{
		public final ImageView icon;
		public final TextView title;
		public final TextView detail;
		public final TextView time;

		public ViewHolder(View view)
		{
			icon = (ImageView) view.findViewById(R.id.list_item_message_icon);
			title = (TextView) view.findViewById(R.id.list_item_message_title);
			detail = (TextView) view.findViewById(R.id.list_item_message_detail);
			time = (TextView) view.findViewById(R.id.list_item_message_time);
		}
	}
}
