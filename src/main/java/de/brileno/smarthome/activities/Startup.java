/*
 * Opens the gateway selector once and then closes itself. The launched marker is kept across
 * configuration changes, so a recreated instance does not start the selector a second time.
 */
package de.brileno.smarthome.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Startup extends Activity {
    private Object launched;

    private void launchGatewaySelector() {
        if (launched == null) {
            launched = new Object();
            startActivity(new Intent(this, GatewaySelector.class));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result falls back to the gateway selector; any other result simply closes
        // this activity.
        if (resultCode == RESULT_CANCELED) {
            launchGatewaySelector();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launched = getLastNonConfigurationInstance();
        launchGatewaySelector();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return launched;
    }
}
