/*
 * Splash activity that inflates the splash_screen layout after the BaseActivity setup in
 * super.onCreate, then sets the container view's background to black.
 */
package de.brileno.smarthome;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.slv.smarthome.R;

import app.inventory.BaseActivity;

public class SplashScreen extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        ImageView logo = (ImageView) this.findViewById(R.id.logo);
        View view = findViewById(R.id.container);
        view.setBackgroundColor(Color.BLACK);
    }
}
