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
 * This is a clone of {@link HeaderAdapter} which supports two indicator fields rather than one.
 */
public abstract class HeaderTwoIndicatorAdapter<T> extends BaseAdapter {

	/** A cheap view holder for widgets that are bound to a certain device entry. */
	public static class ViewHolder {
		public final ImageView icon;
		public final ImageView dragHandle;
		public final TextView header;
		public final TextView description;
		public final TextView indicator;
		public final TextView indicator2;

		private ViewHolder(Context context, ImageView dragHandle, ImageView icon,
				TextView header, TextView description, ImageView infoIcon,
				TextView indicator, TextView indicator2) {
			this.icon = icon;
			this.dragHandle = dragHandle;
			this.header = header;
			this.description = description;
			this.indicator = indicator;
			this.indicator2 = indicator2;
		}
	}

	protected final LayoutInflater inflater;
	/**
	 * Set only by the constructor, to null, so positions map one to one to items.
	 */
	private final Drawable separator;
	private final int separatorHeight;
	protected List<T> items;

	/**
	 * Create a simple header adapter that does not separate items with lines.
	 * @param context
	 */
	protected HeaderTwoIndicatorAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.separator = null;
		this.separatorHeight = 0;

	}

	private View obtainSeparatorView(View convertView, ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = new View(parent.getContext());
			v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight));
			v.setBackgroundDrawable(this.separator);
		}
		return v;
	}

	public void setItems(List<T> items) {
		// Held by reference; notifyDataSetChanged makes the list query count and views again.
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		if (items == null) {
			return 0;
		}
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
			return null;
		}
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Subclasses decide through isItemEnabled, which receives the raw position.
		if ((this.separator != null) && (position%2 == 1)) {
			return false;
		}
		return isItemEnabled(position);
	}

	protected boolean isItemEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// With no separator every position is type 0.
		return ((this.separator != null) && (position%2 != 0)) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Always 2, although only type 0 occurs while separator is null.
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
			// A recycled view comes from type 0 of this adapter, so its tag is the holder set on
			// inflation.
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			v = inflater.inflate(R.layout.listentry_drag_icon_header_description_two_indicators, parent, false);
			ImageView dragHandle = (ImageView) v.findViewById(R.id.list_item_drag_handle);
			ImageView icon = (ImageView) v.findViewById(R.id.list_item_icon);
			TextView header = (TextView) v.findViewById(R.id.list_item_header);
			TextView desc = (TextView) v.findViewById(R.id.list_item_description);
			TextView indicator = (TextView) v.findViewById(R.id.list_item_indicator);
			TextView indicator2 = (TextView) v.findViewById(R.id.list_item_indicator2);
			ImageView infoIcon = (ImageView) v.findViewById(R.id.list_item_info_icon);
			viewHolder = new ViewHolder(parent.getContext(), dragHandle, icon, header, desc, infoIcon, indicator, indicator2);
			v.setTag(viewHolder);
			// Runs after setTag and before the first bindView.
			initHolder((ViewGroup) v, viewHolder);
		}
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
