/*
 * Lists applications of one type from the content provider in a ListView. The adapter is created
 * in onCreateView, and the loader is started in onActivityCreated, which runs later, so every
 * delivered cursor reaches an existing adapter. Each finished load swaps the cursor in and scrolls
 * to a saved position, and a loader reset swaps in null. selectedPosition is only read from saved
 * state here, and it is written back only when it is valid.
 */
package de.brileno.smarthome.alarm;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import alarmlist.AlarmDeviceAdapter;

import androidx.loader.app.LoaderManager;

import com.slv.smarthome.R;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.brileno.smarthome.data.SmartHomeContract;

public class AlarmListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String[] PROJECTION = { "application._id", "description" };

    public ListView listView;
    public AlarmDeviceAdapter adapter;

    /**
     * INVALID_POSITION means there is no position to restore; onSaveInstanceState then stores
     * nothing, and onLoadFinished does not scroll.
     */
    public int selectedPosition = ListView.INVALID_POSITION;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with no arguments; initLoader reuses an existing loader with that id and
        // redelivers its last cursor instead of querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new AlarmDeviceAdapter(requireContext());

        View main = inflater.inflate(R.layout.fragment_alarm_devices_list_main, container, false);

        listView = (ListView) main.findViewById(R.id.listview_main_alarm_devices);
        listView.setAdapter(adapter);

        if (savedInstanceState != null && savedInstanceState.containsKey("alarm_item_selected_position"))
            selectedPosition = savedInstanceState.getInt("alarm_item_selected_position");

        return main;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Filters on application.type equal to 1026, passed as a string selection argument; the
        // sort order is empty.
        String[] selectionArgs = new String[] { String.valueOf(1026) };
        return new CursorLoader(requireContext(), SmartHomeContract.Application2.CONTENT_URI,
                PROJECTION,
                "application.type = ? ",
                selectionArgs,
                "");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Runs on every finished load, including reloads after data changes, as long as a position
        // was restored.
        if (selectedPosition != ListView.INVALID_POSITION)
            listView.smoothScrollToPosition(selectedPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedPosition != ListView.INVALID_POSITION) outState.putInt("alarm_item_selected_position", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader resets, so the adapter no longer reads a cursor the
        // loader is releasing.
        adapter.swapCursor(null);
    }
}
