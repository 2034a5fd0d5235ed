/*
 * Builds a two-entry settings menu for favorites and sites, each entry pairing an icon and text
 * with an activity class. Selecting an entry starts its activity with the "rt-cfg" extra set to
 * true. SettingsItem passes true as ListItem's third argument only when it has an activity class,
 * so the favorites entry, which has none, gets false.
 */
package de.brileno.smarthome.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class Settings extends BaseListActivity {

    @Override
    public void onItemSelected(final int position, final ListItem item) {
        final SettingsItem si = (SettingsItem) item;

        final Intent intent = new Intent(this, si.activity);
        // Every activity opened from this menu receives this flag set to true.
        intent.putExtra("rt-cfg", true);

        startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final Drawable divider = getResources().getDrawable(R.drawable.list_divider);
        super.setupList(savedInstanceState, divider, 2);

        // Sized for the two entries added below.
        final List<ListItem> items = new ArrayList<ListItem>(2);

        items.add(new SettingsItem(getResources().getDrawable(R.drawable.ic_favorites), R.string.favorites, null));
        items.add(new SettingsItem(getResources().getDrawable(R.drawable.ic_settings), R.string.sites, GatewaySelector.class));

        setItems(items);
    }

    public static class SettingsItem extends ListItem {

        public final Class<? extends Activity> activity;

        public SettingsItem(final Drawable icon, final int description, final Class<? extends Activity> activity) {
            // The flag is false for the favorites entry, whose activity is null, and true for the
            // sites entry.
            super(icon, description, activity != null);

            this.activity = activity;
        }
    }
}
