/*
 * Shows a temperature reading. It listens on the result cache for the value keyed by the device,
 * 1026 and 0, keeps the signed 16-bit reading and repaints each text view as degrees Celsius. An
 * inline factory keeps the views it created for refreshing, and an overflow factory fills the
 * reading in bind. refreshViews drives both after each cache result, and onRecycle removes the
 * listener the constructor registered.
 */
package app.cluster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import app.device2.ServiceLocator;
import datatypes.DataType;
import datatypes.Int16;
import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;
import app.inventory2.ResultCache.CacheKey;
import app.inventory2.ResultCache.ResultListener;

import de.brileno.smarthome.gutil.OverflowLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TemperatureCluster extends ControlItem {
	/**
	 * False until an Int16 result arrives, and again after any null or other-typed result;
	 * bindTemperature then shows "?°C" on the unknown background.
	 */
	private boolean hasStatus;
	private short temperature;
	

	public TemperatureCluster(Application2 device, ResultCache controller) {
		super(device, controller);
		CacheKey key = newRequest();
		controller.addListener(key, temperatureListener);
		// Any value already cached is delivered at once to the listener just registered, so a new
		// view does not wait for the next update.
		controller.deliverCached(key, temperatureListener);
	}
	
	@Override
	public void onRecycle() {
		super.onRecycle();

		CacheKey key = newRequest();
		// Removes the listener using a key rebuilt from the same values as in the constructor.
		controller.removeListener(key, temperatureListener);
	}


	private CacheKey newRequest() {
		return new CacheKey(device, (short) 1026, (short) 0);
	}

    private final ResultListener temperatureListener = new ResultListener() {
		@Override
		public void onResult(CacheKey key, DataType result) {
			// measured value is delivered as a signed 16-bit integer (type id 41)
			if (result == null || result.getTypeId() != 41) {
				hasStatus = false;
			} else {
				hasStatus = true;
				Int16 value = (Int16)result;
				temperature = value.getValue();
			}
			refreshViews();
		}
	};
	
	
	private final TemperatureViewFactory viewFactory = new TemperatureViewFactory();

	@Override
	public TemperatureViewFactory getViewFactory() {
		return viewFactory;
	}

    private final TemperatureOverflowFactory overflowFactory = new TemperatureOverflowFactory();
	@Override
	public TemperatureOverflowFactory getHolderFactory() {
		return overflowFactory;
	}
	
	
	private class TemperatureViewFactory extends ControlViewFactory {
		/**
		 * Views made by createView and rebound after each result; bindView drops a view from this
		 * list.
		 */
		private final List<ViewGroup> views = new LinkedList<ViewGroup>();
		@Override
		public View createView(DialogOpener owner, LayoutInflater inflater, ViewGroup parent, ViewState state, boolean hasFocus) {
			ViewGroup result = (ViewGroup) inflater.inflate(R.layout.clustercontrol_temperature, parent, false);
			TemperatureViews viewHolder = new TemperatureViews(result);
			bindStaticIcon(viewHolder);
			bindTemperature(viewHolder);
			result.setTag(viewHolder);
			views.add(result);
			// Called after bindTemperature has already set the text.
			TextWidthUtil.fitWidthToText(viewHolder.temperatureText);
			return result;
		}

		@Override
		public void bindView(View view) {
			views.remove(view);
		}

		void refreshViews() {
			for (ViewGroup view : views) {
				TemperatureViews holder = (TemperatureViews) view.getTag();
				bindTemperature(holder);
			}
		}
	}

	private class TemperatureOverflowFactory extends ControlHolder {
		@Override
		public void bind(DialogOpener dialogOwner, Object holder, Object item, ClickListener selectionListener, boolean isVisible) {
			super.bind(dialogOwner, holder, item, selectionListener, isVisible);
			TemperatureViews viewHolder = (TemperatureViews)holder;
			bindTemperature(viewHolder);
		}

		@Override
		public Object createView(LayoutInflater inflater, OverflowLayout layout, ViewGroup parent) {
			ViewGroup container = (ViewGroup) inflater.inflate(R.layout.clustercontrol_temperature, layout, false);
			// Attached to the layout right away; the temperature itself is filled in later by
			// bind, not here.
			layout.addView(container);
			TemperatureViews viewHolder = new TemperatureViews(container);
			bindStaticIcon(viewHolder);
			container.setTag(viewHolder);
			TextWidthUtil.fitWidthToText(viewHolder.temperatureText);
			return viewHolder;
		}

		void refreshItems() {
			fire();
		}

		@Override
		public Object createData() {
			return null;
		}
	}

	private class TemperatureViews {
		public final ViewGroup container;
		public final ImageView icon;
		public final TextView temperatureText;
		
		public TemperatureViews (ViewGroup container) {
			this.container = container;
			icon = (ImageView)container.findViewById(R.id.icon);
			temperatureText = (TextView)container.findViewById(R.id.temperature);
		}
	}

	private void bindStaticIcon(TemperatureViews viewHolder) {
		viewHolder.icon.setImageResource(R.drawable.ic_temperature);
	}
	
	
	private void refreshViews() {
		overflowFactory.refreshItems();
		viewFactory.refreshViews();
	}


	private void bindTemperature(TemperatureViews viewHolder) {
		ColorBackgrounds loader = ServiceLocator.getColorBackgrounds();
		// With a reading, Locale.ENGLISH keeps a dot as separator, so 2156 shows "21.6°C" and -500
		// shows "-5.0°C". Without one, the unknown background and "?°C" are shown.
		if (hasStatus) {
			viewHolder.container.setBackgroundDrawable(loader.createTransparentDrawable());
			// value is in hundredths of a degree
			viewHolder.temperatureText.setText(String.format(Locale.ENGLISH,"%.1f°C", ((float)temperature / 100f)));
		} else {
			Context context = viewHolder.container.getContext();
			viewHolder.container.setBackgroundDrawable(loader.createUnknownDrawable());
			viewHolder.temperatureText.setText("?°C");
		}
	}
	
	@Override
	public short getType() {
		// Same 1026 value as in the cache key.
		return 1026;
	}
	@Override
	public int getLayoutId() {
		return R.string.cluster_temperature;
	}


	
}
