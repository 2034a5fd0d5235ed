package de.brileno.smarthome.alarm;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import alarmlist.AlarmDeviceAdapter;

import c1.a_2;

import com.slv.smarthome.R;

import d1.b_2;
import d1.c_2;

import de.brileno.smarthome.data.SmartHomeContract;

/**
 * Lists applications of type 1026 from the content provider through a loader. It keeps the
 * selected position across recreation.
 */
public class AlarmListFragment extends Fragment implements a_2.a_3<Cursor> {
    public static final String[] PROJECTION = { "application._id", "description" };

    public ListView listView;
    public AlarmDeviceAdapter adapter;

    public int selectedPosition = ListView.INVALID_POSITION;

    @Override
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);
    }

    @Override
    public void Q0(Bundle savedInstanceState) {
        super.Q0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new AlarmDeviceAdapter(C());

        View main = inflater.inflate(R.layout.fragment_alarm_devices_list_main, container, false);

        listView = (ListView) main.findViewById(R.id.listview_main_alarm_devices);
        listView.setAdapter(adapter);

        // Restored only when it was saved. Otherwise it stays INVALID_POSITION.
        if (savedInstanceState != null && savedInstanceState.containsKey("alarm_item_selected_position"))
            selectedPosition = savedInstanceState.getInt("alarm_item_selected_position");

        return main;
    }

    @Override
    public c_2<Cursor> q(int id, Bundle args) {
        // The type is passed as a string selection argument, e.g. "1026".
        String[] selectionArgs = new String[] { String.valueOf(1026) };
        return new b_2(C(), SmartHomeContract.Application2.CONTENT_URI,
                PROJECTION,
                "application.type = ? ",
                selectionArgs,
                "");
    }

    @Override
    public void u(c_2<Cursor> loader, Cursor data) {
        adapter.setCursor(data);
        // Scrolls only after the cursor is in the adapter, so the target row exists.
        if (selectedPosition != ListView.INVALID_POSITION)
            listView.smoothScrollToPosition(selectedPosition);
    }

    @Override
    public void m1(Bundle outState) {
        // Nothing is saved while no row is selected, which matches the containsKey check on
        // restore.
        if (selectedPosition != ListView.INVALID_POSITION) outState.putInt("alarm_item_selected_position", selectedPosition);
        super.m1(outState);
    }

    @Override
    public void n(c_2<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads from it after the loader resets.
        adapter.setCursor(null);
    }
}
