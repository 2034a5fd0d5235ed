/*
 * Shows a list of icon-and-label rows whose disabled entries are greyed out, and leaves item
 * selection and optional per-row tweaks to subclasses. setupList builds the layout, a
 * HeaderAdapter subclass and the click listener in one pass, and setItems later fills the adapter.
 * The adapter hides each row's description and drag handle once per holder, binds label and icon
 * per position, and then calls the onBindRow and onBindItem hooks. setItems depends on setupList
 * having run first, because the adapter field is only created there.
 */
package de.brileno.smarthome.activities;

import android.annotation.SuppressLint;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapters.HeaderAdapter;
import app.inventory.BaseActivity;

import com.slv.smarthome.R;

import java.util.List;

public abstract class BaseListActivity extends BaseActivity {

    /**
     * Row model; label is an int handed to the header's setText, and enabled drives both the
     * adapter's isItemEnabled and the dimmed look.
     */
    public static class ListItem {
        public final Drawable icon;
        public final boolean enabled;
        public int label;

        public ListItem(Drawable icon, int label, boolean enabled) {
            super();
            // mutate gives this item its own drawable state, so the color filter set in bindView
            // does not spread to other drawables loaded from the same resource; icon must be
            // non-null.
            this.icon = icon.mutate();
            this.label = label;
            this.enabled = enabled;
        }
    }

    private LightingColorFilter dimFilter;
    private HeaderAdapter<ListItem> adapter;

    private ListView list;

    protected void setupList(Bundle savedInstanceState, Drawable indicatorDrawable, int marginIndicator) {
        // super here is BaseActivity.onCreate, not this class's override, so there is no
        // recursion; subclasses call setupList in place of super.onCreate.
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.listview);

        final int defaultColor = getResources().getColor(R.color.defaultTextColor);
        final int disabledColor = getResources().getColor(R.color.textColorDisabledItem);

        // A LightingColorFilter with add 0 multiplies every icon pixel by the disabled color,
        // tinting the icon toward it.
        dimFilter = new LightingColorFilter(disabledColor, 0);

        adapter = new HeaderAdapter<ListItem>(this, indicatorDrawable, marginIndicator) {
            @Override
            public boolean isItemEnabled(int position) {
                return getItem(position).enabled;
            }

            @Override
            public void initHolder(ViewGroup parent, ViewHolder holder) {
                holder.description.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
                onBindRow(parent, holder);  // allows subclasses to modify the view
            }

            @Override
            public void bindView(int position, ListItem item, ViewHolder holder) {
                holder.header.setText(item.label);
                holder.icon.setImageDrawable(item.icon);
                // The filter is set or cleared on every bind, so an enabled item never keeps a
                // dimmed look on its drawable.
                item.icon.setColorFilter(item.enabled ? null : dimFilter);
                holder.header.setTextColor(item.enabled ? defaultColor : disabledColor);
                onBindItem(position, item, holder);     // allows subclasses to customize the view
            }
        };

        list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = adapter.getItem(position);
                onItemSelected(position, listItem);
            }
        });

        View emptyView = findViewById(android.R.id.empty);
        // The list shows this view while the adapter has no items, for example before setItems is
        // first called.
        list.setEmptyView(emptyView);
    }

    protected void onBindRow(ViewGroup parent, HeaderAdapter.ViewHolder holder) {
        /* empty */
    }

    protected abstract void onItemSelected(int position, ListItem listItem);

    protected void onBindItem(int position, ListItem item, HeaderAdapter.ViewHolder holder) {
        /* empty */
    }

    protected void setItems(List<ListItem> items) {
        adapter.setItems(items);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        // Default setup with no indicator drawable and a zero indicator margin.
        setupList(savedInstanceState, null, 0);
    }

    @Override
    public void onModelReady() {
        /* do nothing */
    }

}
