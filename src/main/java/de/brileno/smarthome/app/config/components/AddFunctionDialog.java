/*
 * Shows a cancelable list of function candidates supplied by the hosting activity and reports
 * which one the user taps. onAttach binds the activity as AddFunctionListener and loads its items
 * into the adapter, so the list is filled before onCreateView attaches the adapter to a plain
 * ListView. A tap hands the candidate to the listener and then dismisses. onDismiss notifies the
 * listener afterwards, so a selection is followed by onDismissed, while a cancel produces only
 * onDismissed.
 */
package de.brileno.smarthome.app.config.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.slv.smarthome.R;

import java.util.List;

/**
 * Dialog for selecting a function to add to a composite device
 */

public class AddFunctionDialog extends DialogFragment {

    /**
     * Created with the fragment and refilled on each attach, so a reattached dialog shows whatever
     * list the activity returns at that point.
     */
    public final FunctionListAdapter adapter = new FunctionListAdapter();

    public AddFunctionListener listener;

    /**
     * Implemented by the hosting activity; getItems is read once per attach, and the other two
     * methods are callbacks.
     */
    public interface AddFunctionListener {
        List<InputConfigUtils.ComponentCandidate> getItems();

        void onItemSelected(InputConfigUtils.ComponentCandidate function);

        void onDismissed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // AddFunctionListener, and the listener must be set before getItems is called on the next
        // line.
        this.listener = (AddFunctionListener) activity;
        adapter.setItems(listener.getItems());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(inflater.getContext());
        view.setSelector(R.drawable.listselector);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputConfigUtils.ComponentCandidate item = adapter.getItem(position);
                listener.onItemSelected(item);
                // Dismissing here triggers onDismiss, so the listener receives onItemSelected
                // first and onDismissed second.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = requireDialog();
        dialog.setTitle(R.string.add_function);
        dialog.setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismissed();
    }

    /**
     * Adapter over the candidate list; rows are recycled through a FunctionViewHolder stored as
     * each row view's tag.
     */
    public static class FunctionListAdapter extends BaseAdapter {

        public List<InputConfigUtils.ComponentCandidate> items;

        @Override
        public InputConfigUtils.ComponentCandidate getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not stay stable across setItems calls.
            return position;
        }

        public void setItems(List<InputConfigUtils.ComponentCandidate> items) {
            // The list is kept by reference, and notifyDataSetChanged makes an attached ListView
            // redraw its rows.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            FunctionViewHolder holder;

            // A recycled row already carries its holder in the tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (convertView != null) {
                holder = (FunctionViewHolder) convertView.getTag();
            } else {
                ViewGroup view = (ViewGroup) ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listentry_device_config_inputselection, parent, false);

                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                TextView label = (TextView) view.findViewById(R.id.desc);

                holder = new FunctionViewHolder(icon, label);

                view.setTag(holder);
                convertView = view;
            }

            InputConfigUtils.ComponentCandidate item = getItem(i);
            holder.getLabel().setText(item.config.getCommandId());
            // The ActionSpec's icon value is used as a drawable resource id and is loaded again
            // through the row's context each time the row is bound.
            Drawable icon = parent.getContext().getResources().getDrawable(item.config.getIcon());
            holder.getIcon().setImageDrawable(icon);

            return convertView;
        }

        public static class FunctionViewHolder {
            public final ImageView icon;
            public final TextView label;

            public FunctionViewHolder(ImageView icon, TextView label) {
                this.icon = icon;
                this.label = label;
            }

            public TextView getLabel() {
                return label;
            }

            public ImageView getIcon() {
                return icon;
            }
        }
    }
}
