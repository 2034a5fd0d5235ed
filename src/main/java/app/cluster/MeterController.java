/*
 * Shows one meter reading, power in watts or energy in Wh, in a compact row view and in standalone
 * text views. The constructor computes scale from two attributes of the device's input cluster,
 * then registers powerListener and energyListener and asks for cached values. Each result passes
 * through applyPower or applyEnergy, which store the value and its presence flag and refresh both
 * adapters. bindText then picks the text according to showPower, which tapping a row view flips.
 * onRecycle removes the listeners.
 */
package app.cluster;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.slv.smarthome.R;

import de.brileno.smarthome.gutil.OverflowLayout;

import datatypes.DataType;
import datatypes.Int24;
import datatypes.UInt24;
import datatypes.UInt48;
import logging.Log2;
import params.MeterParams;
import app.inventory2.Inventory.Cluster;
import app.inventory2.ResultCache;
import app.inventory2.ResultCache.CacheKey;
import app.inventory2.ResultCache.ResultListener;
import app.device2.ServiceLocator;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the power or energy reading of a metering cluster; tapping the row view toggles which
 * of the two is preferred.
 */
public class MeterController extends ControlItem {


	/**
	 * The row view is a single TextView used directly as its view holder; there is no per-row
	 * state, so createData returns null.
	 */
	public class MeterRowAdapter extends ControlHolder {

		public MeterRowAdapter() {
			super();
		}

		@Override
		public void bind(DialogOpener diag, Object viewHolder, Object itemState, ClickListener au, boolean enabled) {
			super.bind(diag, viewHolder, itemState, au, enabled);
			TextView tview = (TextView) viewHolder;
			bindText(tview);
		}

		@Override
		public Object createView(LayoutInflater inflater, OverflowLayout parent, ViewGroup outerParent) {
			final TextView tview = (TextView) inflater.inflate(R.layout.clustercontrol_meter, parent, false);

			// Width is fixed from a sample text so the view keeps one width while values change.
			tview.getLayoutParams().width = measureTextWidth(tview) + tview.getPaddingLeft() + tview.getPaddingRight();

			tview.setClickable(true);
			tview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// showPower belongs to the controller, but only this view is rebound right
					// away; other views pick up the change on their next bind.
					showPower = !showPower;
					bindText(tview);
				}

			});
			parent.addView(tview);
			return tview;
		}

		@Override
		public Object createData() {
			return null;
		}

		public void refreshDisplay() {
			fire();
		}

	}

	/**
	 * Standalone text views, kept in views so each new reading rewrites them all.
	 */
	public class MeterTextAdapter extends ControlViewFactory {

		public MeterTextAdapter() {
		}

		@Override
		public View createView(DialogOpener diag, LayoutInflater inflater, ViewGroup parent, ViewState state, boolean enabled) {
			TextView tview = (TextView) inflater.inflate(R.layout.clustercontrol_meter, parent, false);
			tview.getLayoutParams().width = measureTextWidth(tview) + tview.getPaddingLeft() + tview.getPaddingRight();
			bindText(tview);
			views.add(tview);
			state.selected = true;
			return tview;
		}

		@Override
		public void bindView(View v) {
			// Removes the view from views, undoing the add in createView.
			views.remove(v);
		}

		public void refreshViews() {
			for (TextView tview : views) {
				bindText(tview);
			}
		}

		public final List<TextView> views = new LinkedList<TextView>();

	}

	public final MeterRowAdapter meterRowAdapter = new MeterRowAdapter();
	public final MeterTextAdapter meterTextAdapter = new MeterTextAdapter();

	/**
	 * Set once from params; adds a prefix before both units and widens the measured width.
	 */
	public final boolean showPrefix;

	public MeterController(MeterParams params) {
		super(params.getDevice(), ServiceLocator.getAttributeReportHandler());
		this.showPrefix = params.isShowPrefix();
		// Scale ends as 1000 times numerator over denominator; e.g. numerator 1 and denominator
		// 1000 give scale 1.0, so raw 250 shows 250 W.
		this.scale = 1000.0f;

		Cluster c = device.getInputCluster((short) 0x0702);
		DataType attr;

		attr = c.getAttribute((short) 0x0302);
		int denominator;
		// The denominator falls back to 1 when absent, of a type id other than 34, or zero,
		// keeping the division defined.
		if (attr != null && attr.getTypeId() == 34 && ((UInt24) attr).getValue() > 0) {
			denominator = ((UInt24) attr).getValue();
		} else {
			denominator = 1;
		}

		attr = c.getAttribute((short) 0x0301);
		int numerator;
		// The numerator gets the same fallback to 1.
		if (attr != null && attr.getTypeId() == 34 && ((UInt24) attr).getValue() > 0) {
			numerator = ((UInt24) attr).getValue();
		} else {
			numerator = 1;
		}
		scale *= numerator;
		scale /= denominator;

		// Registered once the scale is set and before the cached value is delivered, so the current
		// reading shows immediately and scaled. onRecycle removes both listeners with equal keys.
		ResultCache.CacheKey powerKey = new CacheKey(device, (short) 0x0702, (short) 0x0400);
		controller.addListener(powerKey, powerListener);
		controller.deliverCached(powerKey, powerListener);

		ResultCache.CacheKey energyKey = new CacheKey(device, (short) 0x0702, (short) 0x0000);
		controller.addListener(energyKey, energyListener);
		controller.deliverCached(energyKey, energyListener);
	}

	@Override
	public void onRecycle() {
		super.onRecycle();
		ResultCache.CacheKey powerKey = new CacheKey(device, (short) 0x0702, (short) 0x0400);
		controller.removeListener(powerKey, powerListener);

		ResultCache.CacheKey energyKey = new CacheKey(device, (short) 0x0702, (short) 0x0000);
		controller.removeListener(energyKey, energyListener);
	}

	public final ResultListener energyListener = new ResultListener() {

		@Override
		public void onResult(CacheKey cacheKey, DataType data) {

			// Null passes through so applyEnergy clears the reading; type ids other than 37 are
			// logged and keep the last energy value.
			if (data != null && data.getTypeId() != 37) {
				Log2.warn("MeterController", "Received attribute of wrong type: ", data);
				return;
			}

			applyEnergy((UInt48) data);
		}

	};

	public float scale;
	public long energyWh;
	public boolean hasEnergy;

	public int powerWatts;
	public boolean hasPower;

	public boolean showPower = true;

	public final ResultListener powerListener = new ResultListener() {

		@Override
		public void onResult(CacheKey cacheKey, DataType data) {

			// Null passes through so applyPower clears the reading; type ids other than 42 are
			// logged and keep the last power value.
			if (data != null && data.getTypeId() != 42) {
				Log2.warn("MeterController", "Received attribute of wrong type: ", data);
				return;
			}
			applyPower((Int24) data);
		}

	};

	public final void applyPower(Int24 data) {
		if (data == null) {
			hasPower = false;
			powerWatts = 0;
		} else {
			int w = data.getValue();
			// Truncates after scaling and clamps below 0: raw -2 at scale 1000 becomes -2000,
			// shown as 0 W.
			w = (int) (w * scale);
			if (w < 0) {
				w = 0;
			}
			powerWatts = w;
			hasPower = true;
		}

		meterRowAdapter.refreshDisplay();
		meterTextAdapter.refreshViews();
	}

	public final void applyEnergy(UInt48 data) {

		if (data == null) {
			hasEnergy = false;
			energyWh = 0;
		} else {
			// Stored as received, without scale; negative values clamp to 0.
			long e = data.getValue();
			if (e < 0) {
				e = 0;
			}
			energyWh = e;
			hasEnergy = true;
		}

		meterRowAdapter.refreshDisplay();
		meterTextAdapter.refreshViews();
	}

	/**
	 * Net result: with showPower set, power if present, else energy, else "-"; with it cleared,
	 * energy first, then power, then "-".
	 */
	public void bindText(TextView vto) {
		if (hasPower) {
			vto.setText(String.format(Locale.ENGLISH, "%s%d W", showPrefix ? "(\u01a9) " : "", powerWatts));
		}
		if (hasEnergy && !showPower) {
			vto.setText(String.format(Locale.ENGLISH, "%s%d Wh", showPrefix ? "(\u01a9) " : "", energyWh));
		}
		if (showPower) { // prefer power, fall back to energy
			if (hasPower) {
				vto.setText(String.format(Locale.ENGLISH, "%s%d W", showPrefix ? "(\u01a9) " : "", powerWatts));
			} else if (hasEnergy) {
				vto.setText(String.format(Locale.ENGLISH, "%s%d Wh", showPrefix ? "(\u01a9) " : "", energyWh));
			} else {
				vto.setText("-");
			}
		} else if (hasEnergy) { // prefer energy, fall back to power
			vto.setText(String.format(Locale.ENGLISH, "%s%d Wh", showPrefix ? "(\u01a9) " : "", energyWh));
		} else if (hasPower) {
			vto.setText(String.format(Locale.ENGLISH, "%s%d W", showPrefix ? "(\u01a9) " : "", powerWatts));
		} else {
			vto.setText("-");
		}
	}

	/**
	 * Measures the prefix placeholder plus "5555 W" with the view's own typeface and text size,
	 * rounded up to whole pixels.
	 */
	public final int measureTextWidth(TextView tview) {
		Typeface tf = tview.getTypeface();
		float size = tview.getTextSize();
		Paint p = new Paint();
		p.setTypeface(tf);
		p.setTextSize(size);
		return (int) Math.ceil(p.measureText((this.showPrefix ? "(?) " : "") + "5555 W"));
	}

	@Override
	public short getType() {
		return 0x0702;
	}

	@Override
	public int getLayoutId() {
		return R.string.cluster_meter;
	}

	@Override
	public MeterTextAdapter getViewFactory() {
		return this.meterTextAdapter;
	}

	@Override
	public MeterRowAdapter getHolderFactory() {
		return this.meterRowAdapter;
	}

}
