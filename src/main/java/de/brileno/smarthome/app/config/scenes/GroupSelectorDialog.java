/*
 * Shows a dialog listing the groups of the current inventory and passes the tapped group back to
 * the hosting activity. onAttach stores the activity as the Host, onCreate fills a GroupAdapter
 * from the inventory manager, and onCreateView puts that adapter into a ListView whose click
 * listener calls the host. The adapter and host fields carry state between these lifecycle steps,
 * so the listener depends on both having been set in the earlier callbacks.
 */
package de.brileno.smarthome.app.config.scenes;

import android.app.Activity;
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
import de.brileno.smarthome.app.config.groups.GroupAdapter;
import app.inventory2.Inventory;

import java.util.List;

public class GroupSelectorDialog extends DialogFragment {
    public GroupAdapter adapter;
    public Host host;

    public interface Host {
        void onGroupSelected(Inventory.Group group);
    }

    public static DialogFragment newInstance() {
        return new GroupSelectorDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement Host fails here, at attach time, with a
        // RuntimeException naming its class, rather than later on the first tap.
        try {
            host = (Host)activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement the interface GroupSelectorDialog.Host");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new GroupAdapter(requireActivity());
        Inventory inventory = ServiceLocator.getInventoryManager().getCurrentInventory();
        // With no inventory, dismiss() is called and setItems is skipped, so the adapter keeps its
        // initial contents.
        if (inventory == null) {
            dismiss();
            return;
        }
        List<Inventory.Group> groups = inventory.getGroups();
        adapter.setItems(groups);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.listview, container, false);
        // The inflated layout must contain views with the platform ids list and empty; if either
        // is absent, findViewById returns null and the following call on it throws.
        ListView list = (ListView)view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into the adapter, so the group handed on is the one
                // drawn in that row.
                final Inventory.Group group = getGroupAdapter(GroupSelectorDialog.this).getItem(position);
                getHost(GroupSelectorDialog.this).onGroupSelected(group);
                // dismiss() runs only after the host has been handed the selected group.
                GroupSelectorDialog.this.dismiss();
            }
        });
        TextView empty = (TextView)view.findViewById(android.R.id.empty);
        empty.setText(R.string.listview_no_groups);
        // While the adapter holds no groups, the ListView hides itself and shows this text in its
        // place.
        list.setEmptyView(empty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.choose_group);
    }

    /**
     * These static accessors read the given dialog's fields; the anonymous click listener uses
     * them to reach the adapter and host.
     */
    public static GroupAdapter getGroupAdapter(GroupSelectorDialog self) {
        return self.adapter;
    }

    public static Host getHost(GroupSelectorDialog self) {
        return self.host;
    }
}
