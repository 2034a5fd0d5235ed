package app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import java.util.List;

/**
 * The BaseAdapter using a title, a description and an icon.
 * This adapter additionally allows rendering a separator line below each item.
 */
public abstract class HeaderAdapter<T> extends BaseAdapter {

	/** A cheap view holder for widgets that are bound to a certain device entry. */
	public static class ViewHolder {
		public final ImageView dragHandle;
		public final ImageView icon;
		public final ImageView infoIcon;
		public final TextView indicator;
		public final TextView description;
		public final TextView header;
		public final Context context;

		public ViewHolder(Context context, ImageView dragHandle, ImageView iconView, TextView headerView,
				TextView descriptionView, ImageView infoIconView, TextView indicatorView) {
			this.context = context;
			this.dragHandle = dragHandle;
			this.icon = iconView;
			this.header = headerView;
			this.description = descriptionView;
			this.infoIcon = infoIconView;
			this.indicator = indicatorView;
		}
	}

	protected final LayoutInflater inflater;
	protected final Drawable separator;
	protected final int separatorHeight;
	/**
	 * Held by reference, not copied; null counts as an empty list.
	 */
	protected List<T> items;
	protected Context context;

	/**
	 * Create a simple header adapter that does not separate items with lines.
	 * @param context
	 */
	protected HeaderAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.separator = null;
		this.separatorHeight = 0;
		this.context = context;
	}

	protected HeaderAdapter(Context context, Drawable separatorLine,
			int separatorHeight) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.separator = separatorLine;
		this.separatorHeight = separatorHeight;
		this.context = context;
	}

	private View obtainSeparatorView(View convertView, ViewGroup parent) {
		View v;
		// Only type 1 views reach here, so a recycled view is already a separator.
		if (convertView != null) {
			v = convertView;
		} else {
			v = new View(parent.getContext());
			v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight));
			v.setBackgroundDrawable(this.separator);
		}
		return v;
	}

	protected boolean isItemEnabled(int position) {
		return true;
	}

	public void setItems(List<T> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		// With separators, items and separators alternate and each item is followed by one.
		// Example: 3 items give 6 positions; 0, 2, 4 are items 0, 1, 2 and 1, 3, 5 are separators.
		return (separator == null)
				? items.size()
					: (items.size() * 2);
	}

	@Override
	public T getItem(int pos) {
		if (separator != null) {
			if (pos % 2 == 0) {
				return items.get(pos/2);
			}
			// Separator positions have no item.
			return null;
		}
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/** Separators are never enabled; all other positions are decided by {@link #isItemEnabled(int)}. */
	@Override
	public final boolean isEnabled(int position) {
		if ((this.separator != null) && (position%2 == 1)) {
			return false;
		}
		// Receives the raw list position, which with separators is twice the item index.
		return isItemEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is used only for separators, so a recycled separator is offered back only for a
		// separator position.
		return ((this.separator != null) && (position%2 != 0)) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Always 2, even without separators, when type 1 never occurs.
		return 2;
	}

	/**
	 * Called once for each newly inflated <code>view</code>, after <code>viewHolder</code>
	 * has been attached to it as tag.
	 * @param view
	 * @param viewHolder
	 */
	public abstract void initHolder(ViewGroup view, ViewHolder viewHolder);

	/**
	 * Returns a separator view for odd positions when separators are used; otherwise reuses or inflates
	 * the entry view and binds the item to it in the <code>bindView</code> method.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if ((this.separator != null) && (pos%2 != 0)) {
			return obtainSeparatorView(convertView, parent);
		}
		View v;
		T obj = getItem(pos);

		ViewHolder viewHolder;

		if (convertView != null) {
			v = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			v = inflater.inflate(R.layout.listentry_drag_icon_header_description_indicator, parent, false);
			ImageView dragHandle = (ImageView) v.findViewById(R.id.list_item_drag_handle);
			ImageView icon = (ImageView) v.findViewById(R.id.list_item_icon);
			TextView header = (TextView) v.findViewById(R.id.list_item_header);
			TextView desc = (TextView) v.findViewById(R.id.list_item_description);
			TextView indicator = (TextView) v.findViewById(R.id.list_item_indicator);
			ImageView infoIcon = (ImageView) v.findViewById(R.id.list_item_info_icon);
			viewHolder = new ViewHolder(parent.getContext(), dragHandle, icon, header, desc, infoIcon, indicator);
			v.setTag(viewHolder);
			// Runs after setTag, so the subclass can already read the holder from the view, and
			// before the first bindView.
			initHolder((ViewGroup) v, viewHolder);
		}
		// With separators, pos is the list position, not the item index.
		bindView(pos, obj, viewHolder) ;
		return v;
	}

	/**
	 * Bind <code>element</code> at <code>pos</code> to the views of <code>viewHolder</code>.
	 * @param viewHolder The holder of this binding.
	 *
	 */
	protected abstract void bindView(int pos, T element, ViewHolder viewHolder);

}
