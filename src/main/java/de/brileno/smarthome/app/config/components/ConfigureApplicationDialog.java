/*
 * Lets the user enter a name and pick one category from a list, then reports both to the hosting
 * activity. newInstance packs a ConfigureArguments into the fragment's argument bundle. onAttach
 * binds the activity as listener and creates an empty CategoryAdapter, onCreate unpacks the
 * arguments and adds one row per category, and onCreateDialog inflates the layout, wires the
 * adapter and preselects the initial category and name. OK reads the checked row and the text
 * through submitSelection before dismissing, and every dismissal, whether by OK or Cancel, ends in
 * onDismissed2.
 */
package de.brileno.smarthome.app.config.components;

import android.app.Activity;
import android.app.AlertDialog;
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

import app.inventory2.Inventory;

import java.util.LinkedList;
import java.util.List;

/**
 * Dialog for setting application function details
 */
public class ConfigureApplicationDialog extends DialogFragment {

    /**
     * Parsed from the argument bundle in onCreate; onCreateDialog reads it for the initial
     * selection and name.
     */
    public ConfigureArguments args;

    public CategoryAdapter adapter;

    /**
     * Set in onCreateDialog, as is nameView; submitSelection reads both, so it works only after
     * the dialog has been built.
     */
    public ListView listView;

    public TextView nameView;

    /**
     * Taken from the activity in onAttach and used by onCreateDialog to inflate the dialog layout.
     */
    public LayoutInflater inflater;

    // a category entry of the dialog with its icon and name
    public static class CategoryItem {

        /**
         * Resolved once when the category is added, so getView only has to set an already loaded
         * drawable.
         */
        public final Drawable icon;

        public final int nameRes;

        /**
         * The raw category value given to addCategory; it also serves as the row id and is what
         * onConfigured reports.
         */
        public final int category;

        public CategoryItem(Drawable icon, int nameRes, int category) {
            this.icon = icon;
            this.nameRes = nameRes;
            this.category = category;
        }
    }

    public static class CategoryAdapter extends BaseAdapter {

        public List<CategoryItem> items = new LinkedList<>();

        public LayoutInflater inflater;

        public Context context;

        public CategoryAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        /**
         * Resolves icon and name resource ids for the category through Inventory.LoadTypes and
         * appends a row, so rows keep the order in which categories are added.
         */
        public void addCategory(int category) {
            int icon = Inventory.LoadTypes.getIconForLoad(category);
            int nameRes = Inventory.LoadTypes.getNameForLoad(category);
            Drawable iconD = context.getResources().getDrawable(icon);
            items.add(new CategoryItem(iconD, nameRes, category));
            notifyDataSetChanged();
        }

        @Override
        public CategoryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the category value rather than the position, so two equal categories would
            // share an id.
            return getItem(position).category;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;

            // Recycled rows reuse the holder from their tag; new rows are inflated without being
            // attached and get a fresh holder.
            if (convertView != null) {
                holder = (CategoryViewHolder) convertView.getTag();
            } else {
                ViewGroup view = (ViewGroup) inflater.inflate(R.layout.listentry_category, parent, false);

                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                TextView label = (TextView) view.findViewById(R.id.name);

                holder = new CategoryViewHolder(icon, label);

                view.setTag(holder);
                convertView = view;
            }

            CategoryItem item = getItem(i);
            holder.label.setText(item.nameRes);
            holder.icon.setImageDrawable(item.icon);

            return convertView;
        }

        public static class CategoryViewHolder {
            public final ImageView icon;
            public final TextView label;

            public CategoryViewHolder(ImageView icon, TextView label) {
                this.icon = icon;
                this.label = label;
            }
        }
    }

    /**
     * Callback for confirmed dialog
     */
    public interface ConfigureApplicationListener {
        /**
         * Called when the user has confirmed the selection
         * @param name the name the user entered
         * @param category the category the user selected, or NULL if none is selected
         */
        void onConfigured(String name, Integer category);

        /**
         * Called when the dialog was dismissed / cancelled
         */
        void onDismissed2();
    }

    /**
     * The Activity the dialog is attached to
     */
    public ConfigureApplicationListener listener;

    /**
     * The arguments travel in the fragment's bundle, so the framework can recreate the dialog with
     * the same initial values.
     */
    public static ConfigureApplicationDialog newInstance(ConfigureArguments args) {
        ConfigureApplicationDialog dialog = new ConfigureApplicationDialog();
        Bundle bundle = new Bundle();
        args.toBundle(bundle);
        dialog.setArguments(bundle);
        return dialog;
    }

    public final void submitSelection() {
        // Relies on the list tracking a checked row; when nothing is checked the position is
        // INVALID_POSITION.
        int position = listView.getCheckedItemPosition();

        // No checked row maps to a null category, which matches the contract of onConfigured.
        CategoryItem categoryItem = position == AdapterView.INVALID_POSITION ? null : (CategoryItem) listView.getItemAtPosition(position);
        Integer category = categoryItem == null ? null : categoryItem.category;
        // The name is passed exactly as typed and may be empty.
        String text = nameView.getEditableText().toString();

        listener.onConfigured(text, category);
    }

    /**
     * Arguments of the dialog, stored in a bundle
     * @see #toBundle(Bundle)
     */
    public static class ConfigureArguments {

        /**
         * Gets the initial category
         */
        public Integer category;

        /**
         * Gets the initial name
         */
        public String name;

        /**
         * Creates instance from bundle
         * @return the instance
         */
        public static ConfigureArguments fromBundle(Bundle bundle) {
            ConfigureArguments instance = new ConfigureArguments();
            instance.name = bundle.getString("name");
            // An absent key means no initial category. toBundle writes the key only for a non-null
            // category, so a null value survives the round trip.
            instance.category = bundle.containsKey("category") ? bundle.getInt("category") : null;
            instance.categories = bundle.getIntArray("categories");
            return instance;
        }

        /**
         * The category stays null until setCategory is called, and setCategory returns this for
         * chaining.
         */
        public ConfigureArguments(String name, int[] categories) {
            this.name = name;
            this.categories = categories;
        }

        /**
         * Sets the initial category
         * @param category the new category
         * @return this instance
         */
        public ConfigureArguments setCategory(int category) {
            this.category = category;
            return this;
        }

        /**
         * Gets the list of categories to show
         */
        public int[] categories;

        public ConfigureArguments() {
        }

        /**
         * Stores attributes into bundle
         */
        public void toBundle(Bundle bundle) {
            if (name != null) {
                bundle.putString("name", name);
            }

            if (category != null) {
                bundle.putInt("category", category);
            }

            // Written even when null; fromBundle then reads null back, and onCreate adds no rows.
            bundle.putIntArray("categories", categories);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checked explicitly, so a host that does not implement the listener fails here with a
        // RuntimeException naming the activity class.
        if (activity instanceof ConfigureApplicationListener) {
            listener = (ConfigureApplicationListener) activity;
        } else {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement interface SelectLoadTypeDialog.Listener");
        }

        // Created empty here and filled from the arguments in onCreate.
        adapter = new CategoryAdapter(activity);
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance always sets arguments; a fragment built with the bare constructor fails here
        // instead.
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("ConfigureApplicationDialog must be created with attribute set");
        }

        this.args = ConfigureArguments.fromBundle(args);
        int[] categories = this.args.categories;
        // A null array leaves the list empty, and values are added in array order, so {4, 1} gives
        // the row for 4 followed by the row for 1.
        if (categories != null) {
            for (int cat : categories) {
                adapter.addCategory(cat);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // Inflated with a null parent because AlertDialog.Builder hosts the view through setView.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_configure_application, null);
        listView = (ListView) root.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        nameView = (TextView) root.findViewById(R.id.name);

        builder.setView(root);

        builder.setTitle(R.string.configure);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitSelection();
                // dismiss runs after onConfigured, so the listener sees onConfigured and then
                // onDismissed2.
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses, so the listener receives onDismissed2 without
                // onConfigured.
                dismiss();
            }
        });

        // Checks the first row whose category equals the initial one, unboxing args.category for
        // the comparison; if no row matches, nothing is checked and OK reports a null category.
        if (args.category != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).category == args.category) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }

        // A null name leaves the field as the layout defines it.
        if (args.name != null) {
            nameView.setText(args.name);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for both OK and Cancel, after any onConfigured call.
        listener.onDismissed2();
    }
}
