/*
 * Lets the user pick one component from the current inventory. Only configured components that
 * have input cluster 0x0004 and are not on the host activity's exclusion list are offered.
 * onAttach takes the activity as Listener, and onCreate builds the filtered list into the adapter.
 * onCreateDialog wraps the list in an AlertDialog with a cancel button. A click hands the chosen
 * component to the listener and then dismisses.
 */
package de.brileno.smarthome.app.config.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Device;
import selectcomp.ComponentListAdapter;

import java.util.LinkedList;
import java.util.List;

public class ComponentPickerDialog extends DialogFragment {

    public interface Listener {
        List<Application2> getExcludedComponents();

        void onComponentPicked(Application2 component);
    }

    public Listener listener;

    public ComponentListAdapter adapter;

    public ComponentPickerDialog() {}

    public static ComponentPickerDialog newInstance() {
        return new ComponentPickerDialog();
    }

    public View createContentView(LayoutInflater inflater) {
        // Inflated without a parent because the AlertDialog builder attaches the view.
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.listview, null);

        ListView listview = (ListView) vg.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComponentPickerDialog.this.onItemClick(position, id);
            }
        });

        // The empty view shows a message when no component passed the filter.
        TextView empty_msg = (TextView) vg.findViewById(android.R.id.empty);
        empty_msg.setText(R.string.listview_no_components);
        listview.setEmptyView(empty_msg);
        return vg;
    }

    /**
     * Only position is used to look up the component; id is not read.
     */
    public final void onItemClick(int position, long id) {
        Application2 comp = adapter.getItem(position);
        listener.onComponentPicked(comp);
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (Listener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ComponentListAdapter(getContext());

        Inventory inventory = ServiceLocator.getInventoryManager().getCurrentInventory();

        // With no current inventory the dialog dismisses itself and the adapter stays empty.
        if (inventory == null) {
            dismiss();
            return;
        }

        // Relies on onAttach having already set listener. Exclusion uses contains, so matching
        // depends on how Application2 defines equality.
        List<Application2> exclusions = listener.getExcludedComponents();
        // Entries keep device order, then component order within each device.
        List<Application2> entries = new LinkedList<>();

        // offer configured, not yet excluded components that have input cluster 0x0004
        for (Device device : inventory.devices) {
            for (Application2 component : device.applications) {
                if (component.isConfigured() && !exclusions.contains(component)) {
                    if (component.getInputCluster((short) 0x04) != null) {
                        entries.add(component);
                    }
                }
            }
        }

        adapter.setItems(entries);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(createContentView(inflater));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.choose_component);
        return builder.create();
    }
}
