/*
 * Shows a button that starts a network search through the OnOffManager taken from ServiceLocator,
 * plus a text line reporting the search state. State changes reach the screen through
 * discoveryListener, which calls showDiscoveryState. The listener is added in onResume and removed
 * in onPause, so the text only updates while the screen is in the foreground. The button only
 * starts a search, and the text changes only when the manager reports a new state.
 */
package de.brileno.smarthome.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.inventory.BaseActivity;
import app.device.OnOffManager;
import app.device2.ServiceLocator;

import com.slv.smarthome.R;

public class NetworkDiscovery extends BaseActivity {

    public Button triggerButton;
    public TextView stateText;

    public final void initViews() {
        setLayout(R.layout.network_discovery);

        triggerButton = (Button) findViewById(R.id.trigger);
        triggerButton.setOnClickListener(triggerClickListener);

        stateText = (TextView) findViewById(R.id.state);
    }

    public View.OnClickListener triggerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            startDiscovery();
        }
    };

    /**
     * Forwards each reported state unchanged to showDiscoveryState.
     */
    public OnOffManager.OnOffListener discoveryListener = new OnOffManager.OnOffListener() {
    	
    	@Override
    	public void onStateChanged(final Boolean active) {
    		showDiscoveryState(active);
    	}
    };

    public final void startDiscovery() {
        discoveryManager.startSearch();
    }

    public final void showDiscoveryState(final Boolean active) {

        // The state has three values: null shows the unknown text, false shows idle and true shows
        // that a search is running.
        if (active == null) {
            stateText.setText(R.string.network_discovery_unknown);
        } else if (!active) {
            stateText.setText(R.string.network_discovery_idle);
        } else {
            stateText.setText(R.string.network_discovery_ongoing);
        }
    }
    
    public OnOffManager discoveryManager;
 
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		
		// Assigned after initViews, so the button's listener exists before the manager it calls is
		// set.
		discoveryManager = ServiceLocator.getOnOffManager();
	}
    
    @Override
    public void onPause() {
    	// Paired with addListener in onResume, so the manager holds this listener only while the
    	// screen is resumed.
    	discoveryManager.removeListener(discoveryListener);
    	
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	discoveryManager.addListener(discoveryListener);
    }
}
