/*
 * Lists the host activity's devices in a ComponentListAdapter and lets the user pick either a
 * device row or a component row. onAttach takes the activity as Listener, and onCreate fills the
 * adapter from getDevices. The click handler selectItem inspects the raw row object and sends it
 * to onDeviceSelected or onComponentSelected before dismissing.
 */
package de.brileno.smarthome.app.config.rooms;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.adapters.ComponentListAdapter;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Device;

import java.util.List;

public class RoomSelectionFragment extends DialogFragment {

    public interface Listener {
        List<Inventory.Device> getDevices();
        void onDeviceSelected(Device room);
        void onComponentSelected(Application2 component);
    }

    public Listener listener;

    public ComponentListAdapter adapter;

    public static RoomSelectionFragment newInstance() {
        return new RoomSelectionFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (Listener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the listener set in onAttach, which must run before onCreate.
        adapter = new ComponentListAdapter(getContext());
        adapter.setItems(listener.getDevices());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the adapter has no rows, the empty view shows the no-components message.
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.listview, container, false);

        ListView listview = (ListView) vg.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoomSelectionFragment.this.selectItem(position, id);
            }
        });

        TextView empty_msg = (TextView) vg.findViewById(android.R.id.empty);
        empty_msg.setText(R.string.listview_no_components);
        listview.setEmptyView(empty_msg);

        return vg;
    }

    /**
     * Reads the raw row object, so both device rows and component rows can be told apart. A null
     * item returns early and leaves the dialog open. An object of any other type dismisses without
     * a callback.
     */
    public final void selectItem(int position, long id) {
        Object item = adapter.getRawItem(position);

        if (item == null) {
            return;
        }

        if (item instanceof Device) {
            Device room = (Device) item;
            listener.onDeviceSelected(room);
        } else if (item instanceof Application2) {
            Application2 component = (Application2) item;
            listener.onComponentSelected(component);
        }

        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog d = getDialog();
        d.setTitle(R.string.choose_component);
    }
}
