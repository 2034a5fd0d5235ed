/*
 * Supplies grid cells that each show an environment icon and a label, one cell per GridItem in the
 * given list. getView reuses a recycled cell through the ViewHolder stored in its tag, or inflates
 * a new cell and attaches a fresh holder, then sets the icon and label for the item at that
 * position.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import color.EnvironmentIcons;
import util.Preconditions;

import java.util.List;

/**
 * A simple list adapter that renders an icon overlapped with a descriptive text.
 * This is intended for a selection of items.
 */
public class GridIconAdapter extends BaseAdapter {

	public static class GridItem {
		/**
		 * A byte key mapped to a drawable by EnvironmentIcons, not a drawable resource ID itself.
		 */
		public final byte iconId;
		public final int label;

		/**
		 * @param iconId The ID of the icon.
		 * @param label The resource ID of the string to display.
		 */
		public GridItem(byte iconId, int label) {
			this.iconId = iconId;
			this.label = label;
		}
	}

	protected class ViewHolder {
		public final ImageView icon;
		public final TextView name;

		/**
		 * Looks up both child views once per inflated cell, so rebinding a recycled cell skips
		 * findViewById.
		 */
		public ViewHolder(ViewGroup root) {
			this.icon = (ImageView) root.findViewById(R.id.icon);
			this.name = (TextView) root.findViewById(R.id.name);
		}
	}

	private final LayoutInflater inflater;
	private final List<GridItem> items;

	public GridIconAdapter(Context context, List<GridItem> items) {
		this.inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Stored as given, so getCount and getItem read the list's current contents.
		this.items = items;
	}

	@Override
	public GridItem getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup v;
		ViewHolder viewHolder;
		if (convertView != null) {
			v =  (ViewGroup) convertView;
			viewHolder = (ViewHolder) v.getTag();
			Preconditions.checkNotNull(viewHolder);
		} else {
			v = (ViewGroup) this.inflater.inflate(R.layout.grid_icon_entry, parent, false);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		}
		GridItem item = getItem(position);
		Drawable icon = parent.getContext().getResources()
				.getDrawable(EnvironmentIcons.iconResourceFor(item.iconId));
		viewHolder.icon.setImageDrawable(icon);
		// label is a string resource ID, so the int overload of setText resolves it.
		viewHolder.name.setText(item.label);
		return v;
	}
}
