package app.ui.adapters;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import de.brileno.smarthome.gutil.OverflowLayout;

import app.cluster.ControlItem;
import app.cluster.ControlItem.ClickListener;
import app.cluster.ControlItem.ControlHolder;
import app.cluster.ControlItem.DialogOpener;
import events.Device;
import app.device2.ServiceLocator;
import drawable.EmptyDrawable;
import app.inventory2.Inventory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * An adapter displaying cluster control objects for multiple devices.
 * It passes the given <code>DialogOpener</code> to every bound control.
 */
public class DeviceEntryAdapter extends BaseAdapter {

	/** A listener that receives a single message for a click on a device entry. */
	public static interface EntryClickListener {

		public abstract void onEntryClick(DeviceEntryAdapter adapter,
				Device device);
	}

	/** A view holder for quickly accessing cluster control views. */
	protected static class ViewHolder {
		public final ImageView icon;
		public final TextView label;
		public final Object[] entryViews;
		public final Object infoControl;
		public final ImageView overflowButton;

		private ViewHolder(ImageView icon, TextView label,
				Object[] entryViews, Object infoControl, ImageView overflowButton) {
			this.icon = icon;
			this.label = label;
			this.entryViews = entryViews;
			this.infoControl = infoControl;
			this.overflowButton = overflowButton;
		}
	}

	/** The static tint filter to be used when coloring the device icons. */
	private final ColorFilter tintFilter;

	private final LayoutInflater inflater;

	private final EntryClickListener clickListener;

	private boolean overflowVisible = true;

	private boolean interactive = true;

	private boolean shortNames = false;

	/** The data source for this adapter: a list with all entries that are shown in this adapter. */
	private final List<Device> items;

	/** A map of all bindings for the current views. */
	private final Map<ControlHolder, Object> bindings = new HashMap<ControlHolder, Object>();

	/**
	 * A listener that forwards change events from the cluster model to the adapter, resulting in the whole list being refreshed.
	 */
	private final ClickListener changeListener = new ClickListener() {
		@Override
		public void onClick(Inventory.Application2 app, ControlItem item) {
			// Any click in a bound control rebinds every visible row.
			notifyDataSetChanged();
		}
	};

	private final ControlItem.DialogOpener bindContext;

	/**
	 * One slot per list position, filled lazily by getView; the item list must not grow after
	 * construction, or new positions have no slot.
	 */
	private final Object[][] valueCache;

	/**
	 * Maps each distinct set of control ids to a view type, so a recycled row always holds the
	 * same control views as the device it is rebound to.
	 */
	private final Map<Set<Short>, Integer> viewTypes;

	/**
	 * Initialize this adapter by setting up data structures.
	 */
	public DeviceEntryAdapter(Context context, List<Device> items,
			EntryClickListener clickListener, DialogOpener bindContext) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tintFilter = ServiceLocator.getColorFilter();
		this.clickListener = clickListener;
		this.bindContext = bindContext;
		this.items = items;
		// we do not know anything about the number or layout of childviews for a device, so create an empty array.
		this.valueCache = new Object[items.size()][];
		// Type numbers are handed out from 0 in list order, one per new set. Example: devices with
		// sets {a}, {a,b}, {a} get types 0, 1, 0, and getViewTypeCount returns 2.
		this.viewTypes = new HashMap<Set<Short>, Integer>();
		int viewTypeNr = 0;
		for (Device entry : items) {
			Set<Short> deviceControlNames = new HashSet<Short>(entry.getControlIds());
			if (entry.getDefaultControl() != null) {
				// add an identifier for the default control
				deviceControlNames.add((short) 1794);
			}
			// Duplicate sets keep the type of their first occurrence.
			if (!viewTypes.containsKey(deviceControlNames)) {
				viewTypes.put(deviceControlNames, viewTypeNr++);
			}
		}
	}

	@Override
	public Device getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Unbind all bound control items. Call this method once the views managed
	 * by this adapter are not in use anymore.
	 */
	public void unbindAll() {
		// Releases every binding made in getView and empties the map, so a second call does
		// nothing.
		for (Entry<ControlHolder, Object> binding : bindings.entrySet()) {
			binding.getKey().unbind(binding.getValue());
		}
		bindings.clear();
	}

	/**
	 * Each setter rebinds the visible rows so the new flag reaches every control.
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
		notifyDataSetChanged();
	}

	public void setShortNames(boolean shortNames) {
		this.shortNames = shortNames;
		notifyDataSetChanged();
	}

	public void setOverflowVisible(boolean visible) {
		this.overflowVisible = visible;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		Device item = getItem(position);
		Set<Short> deviceControlNames;
		if (item.getDefaultControl() != null) {
			// add an identifier for the default control
			deviceControlNames = new HashSet<Short>(item.getControlIds());
			// Must add the same marker as the constructor; otherwise the set matches no key, get
			// returns null and unboxing it throws.
			deviceControlNames.add((short) 1794);
		} else {
			// Used as is because set equality compares elements only, so any Set with the same ids
			// finds the constructor's key.
			deviceControlNames = item.getControlIds();
		}
		return viewTypes.get(deviceControlNames);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// cache the data objects of all controls of this entry
		Device item = getItem(position);
		Set<Short> controls = item.getControlIds();
		// Data objects are created once per position and outlive view recycling, so control state
		// survives scrolling.
		if (valueCache[position] == null) {
			valueCache[position] = new Object[controls.size()];
			// Assumes getControl(i) runs from 0 to size-1 in the same order as values and
			// entryViews.
			for (int i = 0; i < controls.size(); ++i) {
				ControlHolder holder = item.getControl(i).getHolderFactory();
				valueCache[position][i] = holder.createData();
			}
		}
		Object[] values = valueCache[position];
		ControlItem overflow = overflowVisible ? item.getOverflowControl() : null;

		// finding existing / creating new view and view holder
		ViewHolder viewHolder;
		View retval;
		// A reused view has the same view type, hence one entry view per control of this device.
		if (convertView != null) {
			retval = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			// handling of header with all device's controls
			ViewGroup v = (ViewGroup) this.inflater.inflate(
					R.layout.listentry_devicecontrol, parent, false);
			retval = v;
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView label = (TextView) v.findViewById(R.id.name);
			Object[] entryViews = new Object[controls.size()];
			OverflowLayout entries = (OverflowLayout) v
					.findViewById(R.id.entries);
			// create a controller for each of the controls
			for (int i = 0; i < controls.size(); ++i) {
				entryViews[i] = item.getControl(i).getHolderFactory().createView(this.inflater, entries, v);
			}
			// add a line below all controls
			View line = new View(this.inflater.getContext());
			// Full-width divider, 2 pixels tall.
			line.setLayoutParams(new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2));
			line.setBackgroundDrawable(this.inflater.getContext()
					.getResources().getDrawable(R.drawable.list_divider));
			v.addView(line);
			// add the overflow control and the overflow button
			Object infoControl = (overflow != null)
					? overflow.getHolderFactory().createView(this.inflater, entries, v)
					: null;
			Context c = parent.getContext();
			View filler = new View(c);
			filler.setId(R.id.filler);
			filler.setBackgroundDrawable(new EmptyDrawable());
			entries.addView(filler);
			// Marks the filler, at this point the last child of entries, as not overflowable.
			entries.setOverflowable(entries.getChildCount() - 1, false);
			int overflowButtonWidth = c.getResources().
					getDimensionPixelSize(R.dimen.cc_overflow_width);
			ImageView overflowButton = new ImageView(c);
			overflowButton.setLayoutParams(new OverflowLayout.LayoutParams(
					overflowButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			overflowButton.setImageResource(R.drawable.dots);
			overflowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			overflowButton.setId(R.id.overflow);
			overflowButton.setOnClickListener(overflowClickListener);
			overflowButton.setBackgroundDrawable(new EmptyDrawable());
			entries.addView(overflowButton);
			// set up the view holder
			viewHolder = new ViewHolder(icon, label, entryViews, infoControl, overflowButton);
			v.setTag(viewHolder);
		}
		// Retagged on every bind so the overflow click reports the device now shown, not the one
		// the view was created for.
		viewHolder.overflowButton.setTag(item);

		// handling of icon (affecting all views)
		Drawable icon = parent.getContext().getResources()
				.getDrawable(item.getIconResource());
		boolean enabled = item.isEnabled();
		if (enabled && (icon != null)) {
			// mutate keeps the tint off the drawable state shared with other uses of the same
			// resource; disabled devices keep the untinted icon.
			icon = icon.mutate();
			icon.setColorFilter(this.tintFilter);
		}
		viewHolder.icon.setImageDrawable(icon);

		viewHolder.label.setText(shortNames ? item.getShortName() : item.getName());
		viewHolder.label.setEnabled(enabled);
		viewHolder.label.setEllipsize(shortNames
				? TruncateAt.END
				: TruncateAt.MIDDLE);

		// handling of each of the controls
		for (int i = 0; i < controls.size(); ++i) {
			ControlHolder cHolder = item.getControl(i).getHolderFactory();
			// A holder is bound to at most one view: its previous binding, possibly on another
			// row, is released before binding again.
			Object oldBinding = this.bindings.get(cHolder);
			if (oldBinding != null) {
				this.bindings.remove(cHolder);
				cHolder.unbind(oldBinding);
			}
			cHolder.bind(this.bindContext, viewHolder.entryViews[i],
					values[i], this.changeListener, this.interactive);
			this.bindings.put(cHolder, viewHolder.entryViews[i]);
		}

		// handling of the overflow control
		if (overflow != null) {
			ControlHolder binding = overflow.getHolderFactory();
			Object oldInfoControlBinding = this.bindings.get(binding);
			if (oldInfoControlBinding != null) {
				this.bindings.remove(binding);
				binding.unbind(oldInfoControlBinding);
			}
			// The overflow control gets no cached data object.
			binding.bind(this.bindContext, viewHolder.infoControl, null, this.changeListener, this.interactive);
			this.bindings.put(binding, viewHolder.infoControl);
		}

		return retval;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are never selectable as a whole; input goes through the controls and the overflow
		// button.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// ListView needs at least one view type, so an empty list still reports 1.
		if (viewTypes.isEmpty()) {
			return 1;
		} else {
			return viewTypes.size();
		}
	}

	private final View.OnClickListener overflowClickListener = new View.OnClickListener() {

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			Device deviceEntry = (Device) v.getTag();
			if (clickListener != null) {
				clickListener.onEntryClick(DeviceEntryAdapter.this,deviceEntry);
			}
		}
	};
}
