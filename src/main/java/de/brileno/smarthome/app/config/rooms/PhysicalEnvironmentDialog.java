/*
 * Shows a grid of physical environment types and returns the chosen type byte with the caller's
 * tag and id, so the host activity can match the answer to its request. newInstance stores tag and
 * id as arguments. onCreate reads them back and builds the fixed list of items for the adapter. A
 * grid click reports the item's iconId through onSelectionMade. onDismiss reports
 * onSelectionCancelled unless selectionMade was set first, so a dismissal after a pick does not
 * also report a cancel.
 */
package de.brileno.smarthome.app.config.rooms;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.adapters.GridIconAdapter;
import app.ui.adapters.GridIconAdapter.GridItem;

import java.util.LinkedList;
import java.util.List;

public class PhysicalEnvironmentDialog extends DialogFragment {

    public interface SelectionListener {
        void onSelectionMade(int tag, int id, byte type);
        void onSelectionCancelled(int tag, int id);
    }

    public GridIconAdapter adapter;
    public List<GridItem> types;
    public SelectionListener listener;
    public boolean selectionMade;
    public int tag;
    public int id;

    public static PhysicalEnvironmentDialog newInstance(int tag, int id) {
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putInt("id", id);

        PhysicalEnvironmentDialog dialog = new PhysicalEnvironmentDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The order of this list is the order of the grid. Each item pairs a type byte with its label
     * string, and the last entry uses the "other" label.
     */
    public final List<GridItem> buildTypes() {
        List<GridItem> types = new LinkedList<>();
        types.add(new GridItem((byte) 0x04, R.string.pe_04));
        types.add(new GridItem((byte) 0x05, R.string.pe_05));
        types.add(new GridItem((byte) 0x08, R.string.pe_08));
        types.add(new GridItem((byte) 0x0b, R.string.pe_0b));
        types.add(new GridItem((byte) 0x0e, R.string.pe_0e));
        types.add(new GridItem((byte) 0x11, R.string.pe_11));
        types.add(new GridItem((byte) 0x19, R.string.pe_19));
        types.add(new GridItem((byte) 0x1b, R.string.pe_1b));
        types.add(new GridItem((byte) 0x1d, R.string.pe_1d));
        types.add(new GridItem((byte) 0x22, R.string.pe_22));
        types.add(new GridItem((byte) 0x23, R.string.pe_23));
        types.add(new GridItem((byte) 0x31, R.string.pe_31));
        types.add(new GridItem((byte) 0x39, R.string.pe_39));

        types.add(new GridItem((byte) 0x25, R.string.pe_25));
        types.add(new GridItem((byte) 0x3d, R.string.pe_3d));
        types.add(new GridItem((byte) 0x3e, R.string.pe_3e));

        types.add(new GridItem((byte) 0x09, R.string.pe_09));

        types.add(new GridItem((byte) 0x2a, R.string.pe_2a));
        types.add(new GridItem((byte) 0x26, R.string.pe_26));
        types.add(new GridItem((byte) 0x49, R.string.pe_49));
        types.add(new GridItem((byte) 0x55, R.string.pe_other));

        return types;
    }

    public void onTypeSelected(int index, long id) {
        GridItem item = adapter.getItem(index);
        // this.id is needed because the parameter id shadows the field. The reported type is the
        // item's iconId.
        listener.onSelectionMade(tag, this.id, item.iconId);
        // Set before dismiss, so that onDismiss sees the pick and skips the cancel callback.
        selectionMade = true;
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        // Rethrows a failed cast as a RuntimeException whose message names the activity class.
        try {
            this.listener = (SelectionListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Activity " + activity.getClass().getName()
                    + " must implement interface PhysicalEnvironmentSelector.SelectionListener");
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        types = buildTypes();
        adapter = new GridIconAdapter(getContext(), types);

        Bundle args = getArguments();
        // Without arguments, tag and id stay 0.
        if (args != null) {
            tag = args.getInt("tag");
            id = args.getInt("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.gridview_iconselection, container, false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhysicalEnvironmentDialog.this.onTypeSelected(position, id);
            }
        });
        return grid;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal without a pick, such as back or tapping outside the cancelable dialog,
        // counts as a cancel.
        if (!selectionMade) {
            listener.onSelectionCancelled(tag, id);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog d = getDialog();
        d.setTitle(R.string.dialog_title_choose_pe);
        d.setCancelable(true);
    }
}
