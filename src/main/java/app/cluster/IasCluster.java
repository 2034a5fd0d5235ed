/*
 * Shows a security zone's status as icons. It listens on the result cache for the value keyed by
 * the device, 1280 and 2, keeps the 16-bit bitmap delivered there and repaints the primary, tamper
 * and battery icons. Views come from two factories: an inline one that keeps a list of created
 * views to rebind, and an overflow one that rebinds items in bind. refreshViews triggers both
 * after each result, and onRecycle removes the cache listener.
 */
package app.cluster;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.slv.smarthome.R;

import app.device2.ServiceLocator;
import datatypes.Bitmap16;
import datatypes.DataType;
import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;
import app.inventory2.ResultCache.CacheKey;
import app.inventory2.ResultCache.ResultListener;

import de.brileno.smarthome.gutil.OverflowLayout;

import java.util.LinkedList;
import java.util.List;

public class IasCluster extends ControlItem {
	/**
	 * False until a bitmap result arrives, and again after any null or non-bitmap result;
	 * bindZoneState then shows the invalid icon.
	 */
	private boolean hasStatus;
	private short zoneStatus;

	public IasCluster(Application2 device, ResultCache controller) {
		super(device, controller);
		CacheKey key = newRequest();
		// Registers for updates, then deliverCached passes any value already held to the same
		// listener so the icons show it at once.
		controller.addListener(key, zoneListener);
		controller.deliverCached(key, zoneListener);
	}

	private final ResultListener zoneListener = new ResultListener() {
		@Override
		public void onResult(CacheKey key, DataType result) {
			// zone status is delivered as a 16-bit bitmap (type id 25)
			if (result == null || result.getTypeId() != 25) {
				hasStatus = false;
			} else {
				hasStatus = true;
				zoneStatus = ((Bitmap16)result).getValue();
			}
			refreshViews();
		}
	};
	
	@Override
	public void onRecycle() {
		super.onRecycle();

		CacheKey key = newRequest();
		// Removes the listener with a fresh key built from the same values as in the constructor.
		controller.removeListener(key, zoneListener);
	}


	private CacheKey newRequest() {
		return new CacheKey(device, (short) 1280, (short) 2);
	}
	
	
	private final IasViewFactory viewFactory = new IasViewFactory();

	@Override
	public IasViewFactory getViewFactory() {
		return viewFactory;
	}

	private final IasOverflowFactory overflowFactory = new IasOverflowFactory();
	@Override
	public IasOverflowFactory getHolderFactory() {
		return overflowFactory;
	}


	private class IasViewFactory extends ControlViewFactory {
		/**
		 * Views made by createView that refreshViews rebinds. bindView takes a view out of this
		 * list, after which cache results no longer repaint it.
		 */
		private final List<View> views = new LinkedList<View>();
		@Override
		public View createView(DialogOpener owner, LayoutInflater inflater, ViewGroup parent, ViewState state, boolean hasFocus) {
			ViewGroup result = (ViewGroup) inflater.inflate(R.layout.clustercontrol_ias, parent, false);
			IasViews viewHolder = new IasViews(result);
			// Static icons are set once per view; only the zone state changes on refresh.
			bindStaticIcons(viewHolder);
			bindZoneState(viewHolder);
			result.setTag(viewHolder);

			views.add(result);
			return result;
		}

		@Override
		public void bindView(View view) {
			views.remove(view);
		}
		
		public void refreshViews () {
			for (View view : views) {
				IasViews holder = (IasViews) view.getTag();
				bindZoneState(holder);
			}
		}
	}

	private class IasOverflowFactory  extends ControlHolder {

		@Override
		public Object createData() {
			return null;
		}

		@Override
		public void bind(DialogOpener dialogOwner, Object holder, Object item, ClickListener selectionListener, boolean isVisible) {
			super.bind(dialogOwner, holder, item, selectionListener, isVisible);
			IasViews viewHolder = (IasViews)holder;
			bindZoneState(viewHolder);
		}


		@Override
		public Object createView(LayoutInflater inflater, OverflowLayout layout, ViewGroup parent) {
			// Inflated with layout as parent but not attached, then added to layout explicitly.
			// The returned holder is what bind later receives.
			ViewGroup container = (ViewGroup) inflater.inflate(R.layout.clustercontrol_ias, layout, false);
			IasViews viewHolder = new IasViews(container);
			container.setTag(viewHolder);
			bindStaticIcons(viewHolder);
			layout.addView(container);
			return viewHolder;
		}

		public void refreshItems () {
			// Delegates to the inherited fire() rather than walking a list of its own like
			// IasViewFactory.
			fire();
		}
	}

	private static class IasViews {
		private final View divider1;
		private final View divider2;
		private final ImageView primaryIcon;
		private final ImageView tamperIcon;
		private final ImageView batteryIcon;

		public IasViews (ViewGroup container) {
			primaryIcon = (ImageView) container.findViewById(R.id.primary);
			tamperIcon = (ImageView) container.findViewById(R.id.tamper);
			batteryIcon = (ImageView) container.findViewById(R.id.battery);
			divider1 = container.findViewById(R.id.divider1);
			divider2 = container.findViewById(R.id.divider2);
		}
	}
	
	private void bindStaticIcons(IasViews viewHolder) {
		// One transparent background instance is shared by both icons of the holder.
		Drawable background = ServiceLocator.getColorBackgrounds().createTransparentDrawable();
		viewHolder.tamperIcon.setBackgroundDrawable(background);
		viewHolder.batteryIcon.setBackgroundDrawable(background);
		viewHolder.tamperIcon.setImageResource(R.drawable.ic_security_zone_tampered);
		viewHolder.batteryIcon.setImageResource(R.drawable.ic_security_zone_battery_low);
	}
	
	
	private void refreshViews() {
		overflowFactory.refreshItems();
		viewFactory.refreshViews();
	}


	private void bindZoneState(IasViews holder) {
		Context context = holder.primaryIcon.getContext();
		ColorBackgrounds loader = ServiceLocator.getColorBackgrounds();
		// The unknown background marks a view whose zone has no status yet.
		holder.primaryIcon.setBackgroundDrawable(hasStatus ? loader.createTransparentDrawable() : loader.createUnknownDrawable());
		if (hasStatus) {
			// bit 0: alarm 1, bit 1: alarm 2, bit 2: tamper, bit 3: battery low
			if ((zoneStatus & 1) != 0) {
				holder.primaryIcon.setImageResource(R.drawable.ic_security_zone_warning);
			} else if ((zoneStatus & 2) != 0) {
				holder.primaryIcon.setImageResource(R.drawable.ic_security_zone_warning2);

			} else {
				holder.primaryIcon.setImageResource(R.drawable.ic_security_zone_all_clear);
			}
			
			boolean tamperVisible = (zoneStatus & 4) != 0;
			holder.tamperIcon.setVisibility(tamperVisible ? View.VISIBLE : View.GONE);
			// Each divider is shown and hidden with its icon, so no divider is left standing
			// beside a hidden icon.
			getDivider1(holder).setVisibility(tamperVisible ? View.VISIBLE : View.GONE);

			boolean batteryVisible = (zoneStatus & 8) != 0;
			holder.batteryIcon.setVisibility(batteryVisible ? View.VISIBLE : View.GONE);
			getDivider2(holder).setVisibility(batteryVisible ? View.VISIBLE : View.GONE);
		} else {
			holder.primaryIcon.setImageResource(R.drawable.ic_security_zone_invalid);
			holder.tamperIcon.setVisibility(View.GONE);
			holder.batteryIcon.setVisibility(View.GONE);
			getDivider1(holder).setVisibility(View.GONE);
			getDivider2(holder).setVisibility(View.GONE);
		}
	}


	private static View getDivider1(IasViews holder) {
		return holder.divider1;
	}
	private static View getDivider2(IasViews holder) {
		return holder.divider2;
	}


	@Override
	public short getType() {
		return 1280;
	}
	@Override
	public int getLayoutId() {
		return R.string.cluster_ias;
	}

}
