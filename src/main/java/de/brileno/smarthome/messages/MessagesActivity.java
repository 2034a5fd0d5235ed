package de.brileno.smarthome.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.slv.smarthome.R;

import app.messages.MessageDetailFragment;

/**
 * Hosts the message list and shows a selected message either beside it or in MessageDetail,
 * depending on the layout.
 */
public class MessagesActivity extends AppCompatActivity implements MessagesListFragment.OnMessageSelectedListener
{
	/**
	 * Fixed in onCreate from the layout; onMessageSelected branches on it.
	 */
	public boolean twoPane;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_main);

		setTitle(R.string.title_notifications);

		MessagesListFragment messagesListFragment = (MessagesListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_messages_list);

		/*
		In single pane mode, the MessageDetailFragment appears in its own activity,
		whereas in two-pane mode, the MessageDetailFragment is shown in the same activity as the
		MessagesListFragment.
		 */
		if(findViewById(R.id.message_detail_container) != null)
		{
			// The detail container view is present, so the activity is in two-pane mode.
			twoPane = true;

			// In two-pane mode, show the detail view in this activity by
			// replacing the detail fragment using a fragment transaction.

			/*
			If savedInstanceState is non-null, then the fragment is being recreated from a previous
			state and we shouldn't add it.
			 */
			if(savedInstanceState == null)
			{
				// This first detail fragment gets no arguments, so no "URI" is set until a message
				// is selected.
				getSupportFragmentManager().beginTransaction().replace(R.id.message_detail_container, new MessageDetailFragment(), "MESSAGES_DETAIL_FRAGMENT_TAG").commit();
			}
		}
		else
		{
			// The detail container view is NOT present in the layout when
			// we are in single-pane mode.
			twoPane = false;
		}
	}

	/**
	 * Callback method invoked on a new message selection. Replaces the currently-displayed
	 * MessageDetailFragment with the fragment appropriate for the list item selection.
	 *
	 * @param uri The Uri of the selected message.
	 */
	@Override
	public void onMessageSelected(Uri uri)
	{
		if(twoPane) // In two-pane mode, the activity hosts the MessageDetailFragment
		{
			Bundle arguments = new Bundle();
			arguments.putParcelable("URI", uri);
			MessageDetailFragment fragment = new MessageDetailFragment();
			fragment.setArguments(arguments);
			// Uses the same "URI" key as MessageDetail and the same tag as the initial fragment;
			// replace keeps only one detail fragment in the container.
			getSupportFragmentManager().beginTransaction().replace(R.id.message_detail_container, fragment, "MESSAGES_DETAIL_FRAGMENT_TAG").commit();
		}
		else // In single pane mode, start the MessageDetail activity with the supplied URI
		{
			Intent launchMessageDetailIntent = new Intent(this, MessageDetail.class).setData(uri);
			startActivity(launchMessageDetailIntent);
		}
	}
}
