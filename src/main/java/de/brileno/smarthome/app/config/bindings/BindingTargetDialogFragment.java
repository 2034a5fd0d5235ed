/*
 * Lets the user pick a binding target from a dialog that lists applications and groups supplied by
 * the hosting activity. onAttach casts the activity to BindingTargetsHost, asks it to fill two
 * lists, and merges them into one adapter with the applications first. onCreateDialog then builds
 * an AlertDialog around a ListView on that adapter. A tap reports the chosen item back to the
 * host, according to its type, and dismisses the dialog.
 */
package de.brileno.smarthome.app.config.bindings;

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

import app.inventory2.Inventory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BindingTargetDialogFragment extends DialogFragment {

    public ConfigureBindings.DestinationAdapter adapter;
    public BindingTargetsHost host;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        adapter = new ConfigureBindings.DestinationAdapter(activity);
        // The host activity must implement BindingTargetsHost, otherwise this cast throws
        // ClassCastException during attach.
        host = (BindingTargetsHost) activity;

        List<Inventory.Application2> bindings = new LinkedList<>();
        List<Inventory.Group> groups = new LinkedList<>();
        // The host fills the two empty lists in place.
        host.loadTargets(bindings, groups);

        // Sized to the exact total; all applications come before all groups, which sets the order
        // of the list.
        List<Object> destinations = new ArrayList<>(bindings.size() + groups.size());
        destinations.addAll(bindings);
        destinations.addAll(groups);

        adapter.setItems(destinations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ListView listView;

    public final View createListView(LayoutInflater inflater) {
        // Inflated with a null parent because AlertDialog.setView attaches the view to the dialog.
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.listview, null);
        this.listView = (ListView) content.findViewById(android.R.id.list);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object item = adapter.getItem(i);
                // Dispatches by runtime type: applications go to onBindingSelected and groups to
                // onDeviceSelected. Any other item is not reported, but it still closes the
                // dialog.
                if (item instanceof Inventory.Application2) {
                    Inventory.Application2 binding = (Inventory.Application2) item;
                    host.onBindingSelected(binding);
                }

                if (item instanceof Inventory.Group) {
                    Inventory.Group group = (Inventory.Group) item;
                    host.onDeviceSelected(group);
                }
                dismiss();
            }
        });

        TextView emptyView = (TextView) content.findViewById(android.R.id.empty);
        emptyView.setText(R.string.listview_no_binding_targets);
        // Shows the no-targets text when the host supplied neither applications nor groups.
        this.listView.setEmptyView(emptyView);
        return content;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
        dialog.setView(createListView(inflater));
        // With a null listener, the cancel button closes the dialog without notifying the host.
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setTitle(R.string.select_target);
        return dialog.create();
    }

    /**
     * loadTargets receives empty lists to fill. Selected groups are reported through
     * onDeviceSelected.
     */
    public interface BindingTargetsHost {
        void loadTargets(List<Inventory.Application2> applications, List<Inventory.Group> groups);
        void onBindingSelected(final Inventory.Application2 binding);
        void onDeviceSelected(final Inventory.Group binding);
    }
}
