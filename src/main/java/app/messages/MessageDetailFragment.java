/*
 * Shows the details of one message read from the content provider. onCreateView reads the "URI"
 * argument into messageUri and looks up the views. onActivityCreated starts loader 0,
 * onCreateLoader queries by the message id taken from that URI, and onLoadFinished fills the views
 * from the first row. When that row's seen flag is 0, markAsSeen starts an asynchronous update
 * that sets seen to 1 for the same id. messageUri is the state these methods share.
 */
package app.messages;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.slv.smarthome.R;

import de.brileno.smarthome.data.SmartHomeContract;

import java.text.DateFormat;
import java.util.Date;

public class MessageDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Overrides no callbacks, so the update started by markAsSeen runs in the background and its
	 * result is never observed.
	 */
	public static class MarkSeenHandler extends AsyncQueryHandler
	{

		public MarkSeenHandler(ContentResolver cr)
		{
			super(cr);
		}
	}

	/**
	 * onLoadFinished reads by position: 1 title, 2 message, 3 timestamp, 4 seen, 5 source. Reordering this
	 * array breaks those reads.
	 */
	public static final String[] PROJECTION = new String[]{ "messages._id", "title", "message", "timestamp", "seen", "source", };
	public ImageView icon;
	public TextView title;
	public TextView location;
	public TextView detail;
	public TextView time;
	public Uri messageUri;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Loader id 0; onCreateLoader builds the loader and onLoadFinished receives its cursor.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String mId;

		if (messageUri != null)
		{
			mId = SmartHomeContract.Message2.getMessageIdFromUri(messageUri);
		}
		else
		{
			// Without a URI the query still runs, with "-1" as the message id.
			mId = "-1";
		}
		String SelectionClause = "messages.message_id = ? ";
		String[] SelectionArgs = new String[]{ mId };
		return new CursorLoader(getContext(), SmartHomeContract.Message2.CONTENT_URI, PROJECTION, SelectionClause, SelectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Only the first row is used; a null or empty cursor leaves the views as they were
		// inflated.
		if (data != null && data.moveToFirst())
		{
			// Column 4 is seen: 0 picks the unseen icon and any other value picks the viewed icon.
			if (data.getInt(4) == 0)
			{
				icon.setImageResource(R.drawable.ic_notification);
			}
			else
			{
				icon.setImageResource(R.drawable.ic_notification_viewed);
			}
			String messageTitle = data.getString(1);
			title.setText(messageTitle);
			icon.setContentDescription(messageTitle);
			// Column 5, the source, is placed into the message_location_description format string.
			location.setText(getResources().getString(R.string.message_location_description, data.getString(5)));
			detail.setText(data.getString(2));
			// The timestamp is read as an int of seconds and widened to long before the multiply,
			// so 1700000000 s becomes 1700000000000 ms without int overflow.
			int Time = data.getInt(3);
			Date date = new Date((long) Time * 1000);
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			DateFormat df2 = DateFormat.getDateInstance(DateFormat.LONG);
			// Medium time first, then the long date, joined by " - ".
			String timeString = df.format(date) + " - " + df2.format(date);
			time.setText(timeString);
			// if message was not seen yet
			if (data.getInt(4) == 0)
			{
				// The update writes seen=1 for this message; the check above used the value read
				// before that write.
				this.markAsSeen();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args)
	{
		Bundle arguments = getArguments();

		if (arguments != null)
		{
			// Set here because onCreateView runs before onActivityCreated starts the loader that
			// reads messageUri.
			messageUri = arguments.getParcelable("URI");
		}

		View view = inflater.inflate(R.layout.fragment_message_details, container, false);
		icon = (ImageView) view.findViewById(R.id.list_item_message_detail_icon);
		title = (TextView) view.findViewById(R.id.list_item_message_detail_title);
		location = (TextView) view.findViewById(R.id.list_item_message_detail_location);
		time = (TextView) view.findViewById(R.id.list_item_message_detail_time);
		detail = (TextView) view.findViewById(R.id.list_item_message_detail_detail);
		return view;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// nothing to do
	}

	public final void markAsSeen()
	{
		String mId;
		// Needs messageUri to be set, because this path has no "-1" fallback as onCreateLoader has.
		mId = SmartHomeContract.Message2.getMessageIdFromUri(messageUri);
		String SelectionClause = "messages.message_id = ? ";
		String[] SelectionArgs = new String[]{ mId };
		ContentValues msgduration;
		msgduration = new ContentValues();
		msgduration.put("seen", 1);
		MarkSeenHandler mark_seen_handler = new MarkSeenHandler(requireActivity().getContentResolver());
		// Token 1 and a null cookie; the selection matches rows by message_id, as the loader query
		// does.
		mark_seen_handler.startUpdate(1, null, SmartHomeContract.Message2.CONTENT_URI, msgduration, SelectionClause, SelectionArgs);
	}
}
