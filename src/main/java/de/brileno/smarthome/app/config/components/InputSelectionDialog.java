/*
 * Lists every pairing of a candidate endpoint with a set of free inputs and reports the pairing
 * the user taps. onAttach binds the hosting activity as InputSelectionListener, reads its
 * ComponentCandidate, sorts the input sets and the endpoints, and fills the adapter with their
 * cross product, all before onCreateView shows it in a ListView. A tap passes the item's inputs
 * and endpoint to onInputSelected and then dismisses the dialog.
 */
package de.brileno.smarthome.app.config.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import app.ui.adapters.HeaderAdapter;
import app.inventory2.Inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static util.Preconditions.checkArgument;
import static util.Preconditions.checkEquals;

/**
 * Dialog for selecting the target input
 */

public class InputSelectionDialog extends DialogFragment {

    /**
     * Built in onAttach from the candidate, so it exists before onCreateView attaches it.
     */
    public InputSelectionAdapter adapter;

    public InputSelectionListener listener;

    public interface InputSelectionListener {
        void onInputSelected(byte[] inputs, Inventory.Application2 endpoint);

        InputConfigUtils.ComponentCandidate getConfig();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement InputSelectionListener.
        this.listener = (InputSelectionListener) activity;

        InputConfigUtils.ComponentCandidate config = listener.getConfig();
        adapter = new InputSelectionAdapter(activity, config);

        // Copied before sorting, so the candidate's own list keeps its order.
        List<byte[]> inputSets = new ArrayList<>(config.inputSets);
        Collections.sort(inputSets, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] lhs, byte[] rhs) {
                // All sets of one candidate are expected to have the same length. They compare
                // element by element as signed bytes, so {0,2} sorts before {1,0}.
                checkEquals(lhs.length, rhs.length);

                for (int i = 0; i < lhs.length; i++) {
                    if (lhs[i] < rhs[i]) {
                        return -1;
                    } else if (lhs[i] > rhs[i]) {
                        return 1;
                    }
                }

                return 0;
            }
        });

        // Sorted by endpoint number, compared as signed bytes, so rows appear in ascending
        // endpoint order.
        List<Inventory.Application2> components = new ArrayList<>(config.components);
        Collections.sort(components, new Comparator<Inventory.Application2>() {
            @Override
            public int compare(Inventory.Application2 lhs, Inventory.Application2 rhs) {
                byte l = lhs.endpoint;
                byte r = rhs.endpoint;
                if (l < r) {
                    return -1;
                } else if (l > r) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // The cross product is grouped by endpoint: endpoints 1 and 2 with sets {0,1} and {1,0}
        // give the rows 1/{0,1}, 1/{1,0}, 2/{0,1} and 2/{1,0}.
        List<InputItem> items = new ArrayList<>(components.size() * inputSets.size());

        for (Inventory.Application2 component : components) {
            for (byte[] inputs : inputSets) {
                items.add(new InputItem(activity, component, inputs));
            }
        }

        adapter.setItems(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(inflater.getContext());
        view.setSelector(R.drawable.listselector);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputItem input = adapter.getItem(position);
                // Passes the item's inputs array itself along with its endpoint.
                listener.onInputSelected(input.inputs, input.function);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = requireDialog();
        dialog.setTitle(R.string.select_input);
        dialog.setCancelable(true);
    }

    public static class InputSelectionAdapter extends HeaderAdapter<InputItem> {

        public final InputConfigUtils.ComponentCandidate config;

        public InputSelectionAdapter(Context context, InputConfigUtils.ComponentCandidate config) {
            super(context, context.getResources().getDrawable(R.drawable.list_divider), 2);
            this.config = config;
        }

        /**
         * Every row gets the same header text and icon from the candidate's ActionSpec, and the
         * drag handle is hidden.
         */
        @Override
        public void initHolder(ViewGroup parent, HeaderAdapter.ViewHolder holder) {
            holder.header.setText(config.config.getCommandId());
            holder.description.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(config.config.getIcon());
            holder.dragHandle.setVisibility(View.GONE);
        }

        @Override
        public void bindView(int position, InputItem item, HeaderAdapter.ViewHolder holder) {
            // Only the description differs from row to row, and it is set to the InputItem label.
            holder.description.setText(item.toString());
        }
    }

    public static class InputItem {

        public final Inventory.Application2 function;

        public final byte[] inputs;

        public final String label;

        public InputItem(Context context, Inventory.Application2 function, byte[] inputs) {
            this.function = function;
            this.inputs = inputs;

            // Endpoint 3 with inputs {0,1} gives "#3 - " followed by the plural input word and "1
            // & 2", because describeInputs shows indexes one-based.
            label = String.format(Locale.ENGLISH, "#%d - %s", function.endpoint, InputConfigUtils.describeInputs(context, inputs));
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
