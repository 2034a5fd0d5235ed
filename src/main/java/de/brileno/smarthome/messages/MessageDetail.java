/*
 * Shows one message's details on its own screen, with a toolbar that offers up navigation. The
 * message URI arrives as the intent data and is handed to the fragment under the "URI" argument
 * key.
 */
package de.brileno.smarthome.messages;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.slv.smarthome.R;

import app.messages.MessageDetailFragment;

public class MessageDetail extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_details);

		// Setup Toolbar
		Toolbar toolbar = findViewById(R.id.message_details_toolbar);
		setSupportActionBar(toolbar);
		// Without an action bar the method returns early, so no detail fragment is added.
		if(getSupportActionBar() == null)
		{
			return;
		}
		getSupportActionBar().setTitle(R.string.title_notifications);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// On recreation the fragment manager restores the earlier fragment itself, so adding it
		// again would stack a second copy.
		if(savedInstanceState == null)
		{
			Bundle arguments = new Bundle();
			arguments.putParcelable("URI", getIntent().getData());
			MessageDetailFragment fragment = new MessageDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.message_detail_container, fragment).commit();
		}
	}
}
