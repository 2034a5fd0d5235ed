/*
 * Adapts groups to list rows that share one groups icon and hide the description and drag handle.
 * Each row's label comes from an optional LabelFormatter. Without one, the label falls back to the
 * group's description field.
 */
package de.brileno.smarthome.app.config.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.slv.smarthome.R;

import app.ui.adapters.HeaderAdapter;
import app.inventory2.Inventory.Group;

public class GroupAdapter extends HeaderAdapter<Group> {

    public interface LabelFormatter {
        String formatLabel(Context context, int position, Group item);
    }

    public final Drawable icon;
    public LabelFormatter labelFormatter;

    public GroupAdapter(Context context) {
        super(context);
        // Loaded once in the constructor and reused for every row rather than per bind.
        icon = context.getResources().getDrawable(R.drawable.ic_groups);
    }

    @Override
    public void initHolder(ViewGroup parent, ViewHolder holder) {
        holder.description.setVisibility(View.GONE);
        holder.dragHandle.setVisibility(View.GONE);
    }

    /**
     * Passes the row position through so that a formatter can base the label on it.
     */
    public final String labelFor(Context context, int pos, Group group) {
        if (labelFormatter != null) {
            return labelFormatter.formatLabel(context, pos, group);
        }
        return group.description;
    }

    @Override
    public void bindView(int position, Group group, ViewHolder holder) {
        holder.icon.setImageDrawable(icon);
        holder.header.setText(labelFor(holder.context, position, group));
    }

    public void setLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
    }
}
