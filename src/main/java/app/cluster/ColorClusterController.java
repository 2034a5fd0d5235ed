/*
 * Drives the user interface for a light's color-control cluster 0x300 in two forms: a compact
 * tinted icon with a collapsible row added to a dialog layout (ColorAdapter), and a full-size view
 * (ExtendedColorAdapter). The constructor registers ResultCache listeners for X, Y, temperature
 * and, when cluster 0x8 exists, level; onRecycle removes the same keys. Each listener stores its
 * value in shared fields and then refreshes both adapters. The adapters repaint the icon either
 * from XY chromaticity scaled by level or from color temperature, depending on the capability
 * bitmap. User actions go out through the main dispatcher: sendColor for preset taps and the
 * picker dialog, and sendColorTemp when the slider is released.
 */
package app.cluster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.slv.smarthome.R;

import de.brileno.seekbarhint.SeekBarHint;
import de.brileno.smarthome.gutil.OverflowLayout;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.ResultCache;
import app.ui.drawable.ColorUtils;
import drawable.EmptyDrawable;

import clusters.ColorControlAttributes;

import color.ColorMath;
import color.Vector2;

import datatypes.Bitmap16;
import datatypes.DataType;
import datatypes.UInt16;
import datatypes.UInt8;

import net.renvatec.BufferedCommand;
import net.renvatec.Command;
import net.renvatec.PacketFactory;

import logging.Log2;
import util.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Every adapter and listener reads and writes the fields declared here, so XY, temperature and
 * level values received from the cache are seen by both the compact view and the extended view.
 */
public class ColorClusterController extends ControlItem {
	/**
	 * Preset palette: a ramp converted from temperatures 2000 to 7000 followed by fixed RGB hues.
	 * The array is static, and openColorPicker overwrites entries in it, so an edit appears in the
	 * buttons of every controller instance once they are rebuilt.
	 */
	private static final int[] PRESET_COLORS = new int[] {
			ColorMath.toArgb(ColorMath.temperatureToRgb(2000)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(2200)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(2500)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(2700)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(3000)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(3500)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(4000)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(4500)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(5000)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(5500)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(6000)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(6500)),
			ColorMath.toArgb(ColorMath.temperatureToRgb(7000)),
			Color.rgb(192, 0, 0), Color.rgb(255, 0, 0),
			Color.rgb(255, 80, 0), Color.rgb(255, 144, 0),
			Color.rgb(255, 192, 0), Color.rgb(255, 224, 0), Color.rgb(255, 255, 0),
			Color.rgb(192, 255, 0), Color.rgb(128, 255, 0), Color.rgb(0, 255, 16),
			Color.rgb(0, 192, 16), Color.rgb(0, 112, 16), Color.rgb(32, 176, 128),
			Color.rgb(0, 255, 176), Color.rgb(0, 255, 255), Color.rgb(0, 192, 255),
			Color.rgb(0, 160, 255), Color.rgb(0, 112, 176), Color.rgb(0, 80, 255),
			Color.rgb(64, 0, 255), Color.rgb(128, 0, 255), Color.rgb(192, 0, 255),
			Color.rgb(255, 0, 255), Color.rgb(255, 0, 128),
			Color.rgb(192, 0, 96)

	};

    /**
     * Per-item data created by createData; expanded records whether toggleColorRow currently shows
     * the separator and the selection row.
     */
    private static class ColorState {
        boolean expanded = false;
    }

    /**
     * Groups the views of one compact or extended control so that listeners can reach them through
     * view tags. In the extended form, separator is null.
     */
    private static class ViewHolder {
		final ImageView colorView;
		final Drawable colorDrawable;
        final View separator;
		final HorizontalScrollView colorScroll;
		final ViewGroup tempGroup;
		final SeekBarHint tempSeekBar;
		final ColorTempThumbDrawable colorPicker;
		final ViewGroup colorButtons;

		public ViewHolder(ImageView colorView, Drawable colorDrawable,
				Drawable backgroundDrawable, View separator,
				HorizontalScrollView colorScroll, ViewGroup tempGroup,
				SeekBarHint tempSeekBar, ColorTempThumbDrawable colorPicker,
				ViewGroup colorButtons) {
			this.colorView = colorView;
			this.colorDrawable = colorDrawable;
            this.separator = separator;
			this.colorScroll = colorScroll;
			this.tempGroup = tempGroup;
			this.tempSeekBar = tempSeekBar;
			this.colorPicker = colorPicker;
			this.colorButtons = colorButtons;

			colorView.getContext().getResources().getColor(R.color.device_unknown_red);
		}
	}

	/**
	 * Set as the tag of the compact color icon so that colorClickListener can reach both the
	 * expand state and the views from the clicked view alone.
	 */
	private static class ColorTag {
		final ColorState state;
		final ViewHolder holder;

		public ColorTag(ColorState state, ViewHolder holder) {
			this.state = state;
			this.holder = holder;
		}
	}

	/**
	 * Mirrors the constructor's registrations. The keys are rebuilt with the same cluster and
	 * attribute numbers, so removal finds the listeners that were added there.
	 */
	@Override
	public void onRecycle() {
		super.onRecycle();

		ResultCache.CacheKey colorXKey = new ResultCache.CacheKey(device, (short) 0x300, (short) 3);
		controller.removeListener(colorXKey, colorXListener);

		ResultCache.CacheKey colorYKey = new ResultCache.CacheKey(device, (short) 0x300, (short) 4);
		controller.removeListener(colorYKey, colorYListener);

		ResultCache.CacheKey colorTempKey = new ResultCache.CacheKey(device, (short)0x300, (short)7);
		controller.removeListener(colorTempKey, colorTempListener);

		// The level listener was only added when cluster 0x8 exists, so removal uses the same
		// condition.
		if (levelAttributes != null) {
			ResultCache.CacheKey levelKey = new ResultCache.CacheKey(device, (short) 0x8, (short) 0x0);
			controller.removeListener(levelKey, levelListener);
		}
	}

	/**
	 * Input cluster 0x8 of the device, or null when it is absent. It decides whether a level
	 * listener is registered and whether sendColor also sends a level command.
	 */
	private final Inventory.Cluster levelAttributes;
	
	private final ColorAdapter colorAdapter;
	private final ExtendedColorAdapter extendedColorAdapter;

	/**
	 * Starts at 0xFE, the value applyLevel also uses for 0xFF, so the XY tint is drawn at full
	 * brightness (254 / 254 = 1.0) until a level arrives.
	 */
	private int level = 0xFE;
	private boolean hasColorX;
	/**
	 * hasColorX, hasColorY and hasColorTemp tell a received value apart from the default 0. The XY
	 * tint is drawn only when both X and Y have arrived; otherwise the unknown background is
	 * shown.
	 */
	private int colorX;
	private boolean hasColorY;
	private int colorY;
	private boolean hasColorTemp;
	private int colorTemp;

	/**
	 * Type id 0x21 is checked before the cast to UInt16. Null or mismatched values are logged and
	 * dropped, and the previously stored value is kept. The Y and temperature listeners below
	 * follow the same pattern.
	 */
	private final ResultCache.ResultListener colorXListener = new ResultCache.ResultListener() {
		@Override
		public void onResult(ResultCache.CacheKey key, DataType value) {
			if (value == null || value.getTypeId() != 0x21) {
				Log2.warn("ColorClusterController", "Received invalid attribute: %s", value);
				return;
			}

			setColorX((UInt16) value);
		}
	};

	private final ResultCache.ResultListener colorYListener = new ResultCache.ResultListener() {
		@Override
		public void onResult(ResultCache.CacheKey key, DataType value) {
			if (value == null || value.getTypeId() != 0x21) {
				Log2.warn("ColorClusterController", "Received invalid attribute: %s", value);
				return;
			}

			setColorY((UInt16) value);
		}
	};

	private final ResultCache.ResultListener colorTempListener = new ResultCache.ResultListener() {
		@Override
		public void onResult(ResultCache.CacheKey key, DataType value) {
			if (value == null || value.getTypeId() != 0x21) {
				Log2.warn("ColorClusterController", "Received invalid attribute: %s", value);
				return;
			}

			setColorTemp((UInt16) value);
		}
	};

	/**
	 * Same guard as the color listeners, but this one expects type id 0x20, which it casts to
	 * UInt8 for applyLevel.
	 */
	private final ResultCache.ResultListener levelListener = new ResultCache.ResultListener() {
		@Override
		public void onResult(ResultCache.CacheKey key, DataType value) {
			if (value == null || value.getTypeId() != 0x20) {
				Log2.warn("ColorClusterController", "Received invalid attribute: %s", value);
				return;
			}

			applyLevel((UInt8) value);
		}
	};

	/**
	 * Shared by all compact icons. The holder and state come from the ColorTag that bind puts on
	 * each icon.
	 */
	private final View.OnClickListener colorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ColorTag tag = (ColorTag) view.getTag();
			toggleColorRow(tag.state, tag.holder);
		}
	};
	private interface ColorSelectListener {
		void onColorSelected(int color, int position);
	}

    /**
     * Inclusive bounds read from attributes 0x400B and 0x400C. The slider works in offsets from
     * min, so the slider maximum is max - min.
     */
    public static final class ColorRange {
        public final int min;
        public final int max;

        public ColorRange(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

	/**
	 * Shared by every temperature slider. Each slider carries its ViewHolder as a tag, set in
	 * createView.
	 */
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			ViewHolder holder = (ViewHolder) seekBar.getTag();
			holder.colorPicker.setPressed(false);

			float localColorTemp = computeKelvin(seekBar.getProgress());
			sendColorTemp(localColorTemp);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			ViewHolder holder = (ViewHolder) seekBar.getTag();
			holder.colorPicker.setPressed(true);
		}

		// Moves only the thumb drawable during a drag, including programmatic setProgress calls
		// from bind. Nothing is sent here.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			ViewHolder holder = (ViewHolder) seekBar.getTag();

			float localColorTemp = computeKelvin(progress);
			holder.colorPicker.setPosition(ColorMath.toMired(localColorTemp));
		}
	};

	/**
	 * The listener fields are initialized before this body runs, so they exist when they are
	 * registered.
	 */
	public ColorClusterController(Inventory.Application2 device, ResultCache controller) {
		super(device, controller);

		this.levelAttributes = device.getInputCluster((short) 0x8);

		// The adapters are created before any listener is registered. deliverCached may call a
		// listener right away, and every listener refreshes both adapters.
		colorAdapter = new ColorAdapter();
		extendedColorAdapter = new ExtendedColorAdapter();

		// Each key is added as a listener and then given any cached value, so the view starts from
		// known data instead of waiting for the next report.
		ResultCache.CacheKey colorXKey = new ResultCache.CacheKey(device, (short) 0x300, (short) 3);
		controller.addListener(colorXKey, colorXListener);
		controller.deliverCached(colorXKey, colorXListener);
		
		ResultCache.CacheKey colorYKey = new ResultCache.CacheKey(device, (short) 0x300, (short) 4);
		controller.addListener(colorYKey, colorYListener);
		controller.deliverCached(colorYKey, colorYListener);

		ResultCache.CacheKey colorTempKey = new ResultCache.CacheKey(device, (short)0x300, (short)7);
		controller.addListener(colorTempKey, colorTempListener);
		controller.deliverCached(colorTempKey, colorTempListener);

		if (levelAttributes != null) {
			ResultCache.CacheKey levelKey = new ResultCache.CacheKey(device, (short) 0x8, (short) 0x0);
			controller.addListener(levelKey, levelListener);
			controller.deliverCached(levelKey, levelListener);
		}
	}

    /**
     * Reads the capability bitmap, attribute 0x400A of cluster 0x300. A missing value, or one
     * whose type is not 0x19 (Bitmap16), falls back to 0x08, so such devices get the XY user
     * interface.
     */
    private short getCapabilities() {
        DataType typeAttr = device.getInputCluster((short) 0x300).getAttribute((short) 0x400A);
        if(typeAttr == null || typeAttr.getTypeId() != 0x19)
            return 0x08;    // XY Color

        Bitmap16 map = (Bitmap16) typeAttr;
        return map.getValue();
    }

    /**
     * Falls back to 0..0xFEFF when either bound is missing or is not a UInt16. In that case the
     * slider spans 0xFEFF steps.
     */
    private ColorRange readColorRange() {
        Inventory.Cluster cluster = device.getInputCluster((short) 0x300);
        DataType minAttr = cluster.getAttribute((short) 0x400B);
        DataType maxAttr = cluster.getAttribute((short) 0x400C);
        if(minAttr == null || maxAttr == null || minAttr.getTypeId() != 0x21 || maxAttr.getTypeId() != 0x21)
            return new ColorRange(0, 0xFEFF);

        UInt16 minTemp = (UInt16) minAttr;
        UInt16 maxTemp = (UInt16) maxAttr;
        return new ColorRange(minTemp.getValue(), maxTemp.getValue());
    }

	@Override
	public ExtendedColorAdapter getViewFactory() {
		return extendedColorAdapter;
	}
	
	@Override
	public ColorAdapter getHolderFactory() {
		return colorAdapter;
	}

    /**
     * Returns null unless the device reports exactly three primaries and each x and y is a UInt16.
     * getPrimariesOrDefault then substitutes the built-in set.
     */
    private Vector2[] readPrimaries() {
        Inventory.Cluster cluster = device.getInputCluster((short) 0x300);
        DataType numberOfPrimariesType = cluster.getAttribute((short) 0x0010);
        if(numberOfPrimariesType == null || numberOfPrimariesType.getTypeId() != 0x20)
            return null;

        UInt8 primaryCount = (UInt8) numberOfPrimariesType;
        if(primaryCount.getValue() != 3)
            return null;

        Vector2[] primaries = new Vector2[3];
        for(int i = 0; i < 3; i++) {
            DataType xType = cluster.getAttribute(ColorControlAttributes.PRIMARY_X[i]);
            DataType yType = cluster.getAttribute(ColorControlAttributes.PRIMARY_Y[i]);
            if (xType == null || yType == null || xType.getTypeId() != 0x21 || yType.getTypeId() != 0x21)
                return null;

            int xAttr = ((UInt16) xType).getValue();
            int yAttr = ((UInt16) yType).getValue();

            // Scales the 16-bit attribute to the range 0..1 by dividing by 0x10000. For example,
            // 41943 / 65536 is about 0.64.
            primaries[i] = new Vector2((float) xAttr / (float) 0x10000, (float) yAttr / (float) 0x10000);
        }

        return primaries;
    }

    /**
     * Substitutes the defaults both when reading fails and when any primary is (0, 0), since a
     * zero primary cannot describe a gamut.
     */
    private Vector2[] getPrimariesOrDefault() {
        final Vector2 emptyVector = new Vector2(0.0f, 0.0f);

        Vector2[] primaries = readPrimaries();
        if(primaries != null && !primaries[0].equals(emptyVector) && !primaries[1].equals(emptyVector) && !primaries[2].equals(emptyVector))
            return primaries;

        /*
        Defaults to HDTV:
            Red - 0.64x, 0.33y
            Green - 0.30x, 0.60y
            Blue - 0.15x, 0.06y
         */
        primaries = new Vector2[3];
        primaries[0] = new Vector2(0.64f, 0.33f);
        primaries[1] = new Vector2(0.30f, 0.60f);
        primaries[2] = new Vector2(0.15f, 0.06f);

        return primaries;
    }

	/**
	 * Compact form. The icon goes into the overflow layout, and the expandable rows go into the
	 * dialog layout, where they start hidden.
	 */
	private class ColorAdapter extends ControlHolder implements ColorSelectListener {
		@Override
		public Object createView(LayoutInflater layoutInflater, OverflowLayout overflowLayout, ViewGroup dialogLayout) {
			ImageView colorView = (ImageView) layoutInflater.inflate(R.layout.clustercontrol_color, overflowLayout, false);
			colorView.setImageResource(R.drawable.ic_color_dots);
			// mutate() gives this icon its own drawable state, so the color filter set in bind
			// tints only this view and not other users of the same resource.
			Drawable colorDrawable = colorView.getDrawable().mutate();
			colorView.setImageDrawable(colorDrawable);
            colorView.setBackground(new EmptyDrawable());
			overflowLayout.addView(colorView);

            View separator = layoutInflater.inflate(R.layout.clustercontrol_seperator, dialogLayout, false);

			HorizontalScrollView colorScroll = (HorizontalScrollView) layoutInflater.inflate(R.layout.clustercontrol_color_selection, dialogLayout, false);
			ViewGroup colors = (ViewGroup) colorScroll.findViewById(R.id.colors);
			addColorButtons(layoutInflater, colors, this);

			ViewGroup tempGroup = (ViewGroup) layoutInflater.inflate(R.layout.clustercontrol_color_temp, dialogLayout, false);
			SeekBarHint hint = (SeekBarHint) tempGroup.findViewById(R.id.seekbar);
            ColorTempThumbDrawable colorPicker = new ColorTempThumbDrawable(layoutInflater.getContext());
            hint.setThumb(colorPicker);

            dialogLayout.addView(separator);
			dialogLayout.addView(colorScroll);
			dialogLayout.addView(tempGroup);

            // All three rows start hidden. toggleColorRow decides which ones appear when the icon
            // is clicked.
            separator.setVisibility(View.GONE);
			colorScroll.setVisibility(View.GONE);
			tempGroup.setVisibility(View.GONE);

            ViewHolder holder = new ViewHolder(colorView, colorDrawable, new EmptyDrawable(), separator, colorScroll, tempGroup, hint, colorPicker, colors);
            // Lets seekBarListener find this holder from the slider it receives.
            hint.setTag(holder);
			return holder;
		}
		
		@Override
		public Object createData() {
			return new ColorState();
		}
		
		/**
		 * Rebuilds the icon tint from the current fields on every bind. refresh and the attribute
		 * setters lead back here, so new values always show up.
		 */
		@Override
		public void bind(DialogOpener opener, Object holder, Object state, ClickListener clickListener, boolean enabled) {
			super.bind(opener, holder, state, clickListener, enabled);

            final ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

			ViewHolder viewHolder = (ViewHolder) holder;
			ColorState colorState = (ColorState) state;

			viewHolder.colorView.setOnClickListener(colorClickListener);
			viewHolder.colorView.setTag(new ColorTag(colorState, viewHolder));

			// XY is tested before temperature, so a device that sets both capability bits only
			// gets the XY user interface.
			if(supportsXy()) {
				if(hasColorX && hasColorY) {
					Vector2[] primaries = getPrimariesOrDefault();
					// Normalizes the raw 16-bit values by 0xFFFF. Level is scaled by 254, so a
					// level of 127 gives a brightness of 0.5.
					Vector2 chroma = new Vector2((float) colorX / 0xFFFF, (float) colorY / 0xFFFF);
                    float[] colorRgb = ColorMath.chromaticityToRgb(chroma, (float) level / 254.0f, primaries);

					// Each channel in 0..1 is scaled to 0..255 and truncated; for example, 0.5
					// becomes 127.
					int colorI = Color.rgb((int) (colorRgb[0] * 255.0f), (int) (colorRgb[1] * 255.0f), (int) (colorRgb[2] * 255.0f));
                    Log2.debug("ColorClusterController", String.format("%s - color: %08x", device, colorI & 0xFFFFFFFFL));
                    // The multiply color is colorI and the add is 0, so white parts of the dot
                    // icon take exactly colorI.
                    viewHolder.colorDrawable.setColorFilter(new LightingColorFilter(colorI, 0));
                    viewHolder.colorView.setBackground(backgrounds.createTransparentDrawable());
				} else {
					viewHolder.colorDrawable.setColorFilter(null);
                    viewHolder.colorView.setBackground(backgrounds.createUnknownDrawable());
				}
			} else if(supportsColorTemp()) {
				// The range is read again on every bind, so a changed min or max attribute resizes
				// the slider.
				ColorRange range = readColorRange();
				viewHolder.tempSeekBar.setMax(range.max - range.min);
				viewHolder.tempSeekBar.setOnSeekBarChangeListener(seekBarListener);

				if(hasColorTemp) {
					// Progress is an offset from min. For example, with a range of 153..500, the
					// max is 347, and a colorTemp of 250 gives progress 97. computeKelvin(97)
					// returns 250 again.
					viewHolder.tempSeekBar.setProgress(colorTemp - range.min);
					float kelvin = ColorMath.toMired(colorTemp);
					int colorI = ColorMath.toArgb(ColorMath.temperatureToRgb(kelvin));
					viewHolder.colorDrawable.setColorFilter(new LightingColorFilter(colorI, 0));
                    viewHolder.colorView.setBackground(backgrounds.createTransparentDrawable());
				} else {
					// Without a reported value, the thumb is parked in the middle of the range.
					viewHolder.tempSeekBar.setProgress((range.max - range.min) / 2);
					viewHolder.colorDrawable.setColorFilter(null);
                    viewHolder.colorView.setBackground(backgrounds.createUnknownDrawable());
				}

				viewHolder.tempSeekBar.setHintAdapter(new SeekBarHint.HintAdapter() {
					@Override
					public String getHint(SeekBarHint seekBar, int i) {
						float kelvin = computeKelvin(i);
						float mired = ColorMath.toMired(kelvin);
						// Locale.ENGLISH keeps the digits ASCII regardless of the device locale.
						return String.format(Locale.ENGLISH, "%dK", (int) mired);
					}
				});
			}

			// Enables or disables the preset buttons on every bind, so they follow the enabled
			// flag passed in.
			for(int i = 0, suspendColorButtonsLen = viewHolder.colorButtons.getChildCount(); i < suspendColorButtonsLen; ++i) {
				View view = viewHolder.colorButtons.getChildAt(i);
				view.setEnabled(enabled);
			}
		}
		
		@Override
		public void onColorSelected(int color, int position) {
			DialogOpener opener = getOpener();
			openColorPicker(opener, color, position);
		}

		/**
		 * Rebuilds the preset buttons only while this holder is active, so they pick up edited
		 * PRESET_COLORS entries.
		 */
		public void refreshSelected() {
			if(isActive()) {
                ViewHolder holder = (ViewHolder) getData();
				refreshColorButtons(holder, this);
			}
		}

        /**
         * Called by each attribute setter so that this compact view is redrawn with the new
         * fields.
         */
        public void refresh() {
            fire();
        }
	}
	
	/**
	 * When expanded, the separator is always shown, and the XY or temperature row is shown based
	 * on capability. If neither capability bit is set, only the separator appears. Collapsing
	 * hides all three.
	 */
	private void toggleColorRow(ColorState state, ViewHolder holder) {
		state.expanded = !state.expanded;

        holder.separator.setVisibility(state.expanded ? View.VISIBLE : View.GONE);
		if (state.expanded) {
			if (supportsXy()) {
				holder.colorScroll.setVisibility(View.VISIBLE);
				holder.tempGroup.setVisibility(View.GONE);
			} else if (supportsColorTemp()) {
				holder.colorScroll.setVisibility(View.GONE);
				holder.tempGroup.setVisibility(View.VISIBLE);
			}
		} else {
			holder.colorScroll.setVisibility(View.GONE);
			holder.tempGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Full-size form. Every view it creates stays in holders until bindView releases it, so
	 * refreshAll can repaint each one when an attribute arrives.
	 */
	private class ExtendedColorAdapter extends ControlViewFactory implements ColorSelectListener {
		/**
		 * Updated on each createView, and used by onColorSelected to open the picker dialog from a
		 * long press.
		 */
		private DialogOpener clusterHandle;
		/**
		 * The view most recently created, which refreshSelected rebuilds after a preset edit. It
		 * is null after bindView.
		 */
		private ViewHolder currentHolder;
		private final List<ViewHolder> holders = new LinkedList<ViewHolder>();

		@Override
		public void onColorSelected(int color, int position) {
			openColorPicker(clusterHandle, color, position);
		}

		@Override
		public View createView(final DialogOpener clusterHandle,
				LayoutInflater layoutInflater, ViewGroup parent, ViewState state, boolean enabled) {

			// Overwrites the opener kept from any earlier view, so long presses use the newest
			// one.
			this.clusterHandle = clusterHandle;

			ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.clustercontrolex_color, parent, false);

			ImageView clusterColor = (ImageView) layout.findViewById(R.id.color);
			Drawable colorDrawable = clusterColor.getDrawable().mutate();
			clusterColor.setImageDrawable(colorDrawable);

			HorizontalScrollView colorSelection = (HorizontalScrollView) layout.findViewById(R.id.color_scroll);
			ViewGroup clusterColors = (ViewGroup) layout.findViewById(R.id.colors);
			addColorButtons(layoutInflater, clusterColors, this);

			ViewGroup clusterTempGroup = (ViewGroup) layout.findViewById(R.id.color_temp_selection);
			SeekBarHint clusterTemp = (SeekBarHint) clusterTempGroup.findViewById(R.id.seekbar);
            ColorTempThumbDrawable colorPicker = new ColorTempThumbDrawable(layoutInflater.getContext());
            clusterTemp.setThumb(colorPicker);

			// Passes null for the separator because the extended layout has no collapsible row.
			// updateViewHolder sets visibility directly instead.
			ViewHolder holder = new ViewHolder(clusterColor, colorDrawable, null, null, colorSelection, clusterTempGroup, clusterTemp, colorPicker, clusterColors);
			layout.setTag(holder);
            clusterTemp.setTag(holder);

            // Registered before the first paint, so later attribute updates also reach this view
            // through refreshAll.
            holders.add(holder);
            updateViewHolder(holder);

			state.selected = true;

			// Only disables the buttons; freshly inflated buttons are left in their default state
			// when enabled is true.
			if (!enabled) {
				for(int i = 0, suspendColorButtonsLen = holder.colorButtons.getChildCount(); i < suspendColorButtonsLen; ++i) {
					View view = holder.colorButtons.getChildAt(i);
					view.setEnabled(false);
				}
			}

			currentHolder = holder;

			return layout;
		}
		
		/**
		 * Checks that the view passed in is the one last created, then stops tracking it. After
		 * this, neither refreshSelected nor refreshAll touches it.
		 */
		@Override
		public void bindView(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			Preconditions.checkEquals(currentHolder, holder);

			currentHolder = null;
			holders.remove(holder);
		}

		public void refreshSelected() {
			ViewHolder holder = currentHolder;
			if (holder != null) {
				refreshColorButtons(holder, this);
			}
		}

        /**
         * Called by every attribute setter, so all tracked extended views show the same current
         * values.
         */
        public void refreshAll() {
            for(ViewHolder holder : holders) {
                updateViewHolder(holder);
            }
        }

        /**
         * Same tint logic as ColorAdapter.bind, but this view has no collapse state, so it sets
         * the visibility of the XY and temperature rows itself here.
         */
        public void updateViewHolder(ViewHolder viewHolder) {
            final ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

            if (supportsXy()) {
                viewHolder.colorScroll.setVisibility(View.VISIBLE);
                viewHolder.tempGroup.setVisibility(View.GONE);

                if (hasColorX && hasColorY) {
                    Vector2[] primaries = getPrimariesOrDefault();
                    Vector2 chroma = new Vector2((float) colorX / 0xFFFF, (float) colorY / 0xFFFF);
                    float[] colorRgb = ColorMath.chromaticityToRgb(chroma, (float) level / 254.0f, primaries);

                    int colorI = Color.rgb((int) (colorRgb[0] * 255.0f), (int) (colorRgb[1] * 255.0f), (int) (colorRgb[2] * 255.0f));
                    Log2.debug("ColorClusterController", String.format("%s - color: %08x", device, colorI & 0xFFFFFFFFL));
                    viewHolder.colorDrawable.setColorFilter(new LightingColorFilter(colorI, 0));
                    viewHolder.colorView.setBackground(backgrounds.createTransparentDrawable());
                } else {
                    viewHolder.colorDrawable.setColorFilter(null);
                    viewHolder.colorView.setBackground(backgrounds.createUnknownDrawable());
                }
            } else if (supportsColorTemp()) {
                viewHolder.colorScroll.setVisibility(View.GONE);
                viewHolder.tempGroup.setVisibility(View.VISIBLE);

                ColorRange range = readColorRange();
                viewHolder.tempSeekBar.setMax(range.max - range.min);
                viewHolder.tempSeekBar.setOnSeekBarChangeListener(seekBarListener);

                if (hasColorTemp) {
                    viewHolder.tempSeekBar.setProgress(colorTemp - range.min);
                    float kelvin = ColorMath.toMired(colorTemp);
                    int colorI = ColorMath.toArgb(ColorMath.temperatureToRgb(kelvin));
                    viewHolder.colorDrawable.setColorFilter(new LightingColorFilter(colorI, 0));
                    viewHolder.colorView.setBackground(backgrounds.createTransparentDrawable());
                } else {
                    viewHolder.tempSeekBar.setProgress((range.max - range.min) / 2);
                    viewHolder.colorDrawable.setColorFilter(null);
                    viewHolder.colorView.setBackground(backgrounds.createUnknownDrawable());
                }

                viewHolder.tempSeekBar.setHintAdapter(new SeekBarHint.HintAdapter() {
                    @Override
                    public String getHint(SeekBarHint seekBar, int i) {
                        float kelvin = computeKelvin(i);
                        float mired = ColorMath.toMired(kelvin);
                        return String.format(Locale.ENGLISH, "%dK", (int) mired);
                    }
                });
            }
        }
	}

	/**
	 * Converts a slider offset back to an absolute value by adding the range minimum. For example,
	 * with min 153, offset 97 gives 250. The range is read on each call.
	 */
	private float computeKelvin(int unscaledTemp) {
		ColorRange range = readColorRange();
        return range.min + unscaledTemp;
	}

	/**
	 * Stores the raw 16-bit value and marks it present. Both adapters are then refreshed so the
	 * slider and the tint move.
	 */
	private void setColorTemp(UInt16 value) {
		hasColorTemp = true;
		colorTemp = value.getValue();

		colorAdapter.refresh();
        extendedColorAdapter.refreshAll();
	}

	/**
	 * Builds the hue and saturation at full value 1.0 and passes the picked value on as a level.
	 * For example, a value of 0.5 becomes level 127 in sendColor, instead of a darker RGB.
	 */
	private void applyHsvColor(float hue, float saturation, float level) {
        int color = ColorUtils.hsvToColorWithValue(hue, saturation, 1.0f);
        sendColor(color, level);
	}

	/**
	 * Null and 0xFF are treated as the full level 0xFE; any other value is used as it is.
	 */
	private void applyLevel(UInt8 value) {
		if(value == null || value.getValue() == 0xFF)
			this.level = 0xFE;
		else
			this.level = value.getValue();

        colorAdapter.refresh();
        extendedColorAdapter.refreshAll();
	}

    /**
     * Sends a position command with the chromaticity of i relative to the device's primaries. A
     * level command follows only when cluster 0x8 exists. A negative level asks for brightness to
     * be taken from the RGB value itself.
     */
    private void sendColor(int i, float level) {
        Vector2[] primaries = getPrimariesOrDefault();
        Vector2 out = new Vector2(0, 0);
        ColorMath.rgbToChromaticity(i, primaries, out);

        Command ucmCommand = PacketFactory.createPosition(device, out.getX(), out.getY());
        ServiceLocator.getMainDispatcher().send(ucmCommand, null, null);

        if(levelAttributes != null) {
            // a negative level means: derive brightness from the brightest channel
            if(level < 0.0f) {
                // Takes the largest of the red, green and blue bytes. For Color.rgb(255, 80, 0),
                // that is 255.
                int max = Math.max(Math.max((i & 0x00FF0000) >> 16, (i & 0x0000FF00) >> 8), (i & 0x00000FF));
                level = max / 254.0f;
            }

            // Scales to 0..254 and clamps. For example, 255 / 254 * 254 = 255 is clamped to 254,
            // and a maximum channel of 112 gives 112.
            level *= 254.0f / 1.0f;
            level = Math.min(254.0f, level);
            level = Math.max(0.0f, level);

            int level_i = (int) level;

            // The cast to byte keeps the low 8 bits, so 254 is sent as the signed byte -2.
            BufferedCommand levelCmd = BufferedCommand.createShort(device, (byte) level_i, (short) 10);
            ServiceLocator.getMainDispatcher().send(levelCmd, null, null);
        }
    }

	/**
	 * Truncates the float to int before building the command; slider values are whole numbers
	 * anyway.
	 */
	private void sendColorTemp(float colorTemp) {
		Command command = PacketFactory.createLimit(device, (int) colorTemp);
		ServiceLocator.getMainDispatcher().send(command, null, null);
	}
	
	/**
	 * A null argument clears the present flag and stores 0, which makes the views show the unknown
	 * background.
	 */
	private void setColorX(UInt16 colorX) {
		this.hasColorX = (colorX != null);
		this.colorX = (colorX != null) ? colorX.getValue() : 0;

        colorAdapter.refresh();
        extendedColorAdapter.refreshAll();
	}
	
	private void setColorY(UInt16 colorY) {
		this.hasColorY = (colorY != null);
		this.colorY = (colorY != null) ? colorY.getValue() : 0;

        colorAdapter.refresh();
        extendedColorAdapter.refreshAll();
	}

	/**
	 * Adds one button per PRESET_COLORS entry. A tap sends the color with level -1, so brightness
	 * comes from the color itself. A long press hands the color and its index to the listener.
	 */
	private void addColorButtons(LayoutInflater layoutInflater, ViewGroup colorButtons, ColorSelectListener listener) {
		for(int i = 0, presetColorsLen = PRESET_COLORS.length; i < presetColorsLen; ++i) {
			// The color is captured when the button is built, so after PRESET_COLORS changes, the
			// buttons must be rebuilt by refreshColorButtons.
			final int color = PRESET_COLORS[i];

			ImageView buttonView = (ImageView) layoutInflater.inflate(R.layout.color_button, colorButtons, false);
			buttonView.setImageDrawable(new android.graphics.drawable.ColorDrawable(color));
			buttonView.setClickable(true);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendColor(color, -1.0f);
				}
			});
			final int position = i;
			buttonView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					listener.onColorSelected(color, position);
					return true;
				}
			});
			colorButtons.addView(buttonView);
		}
	}

	/**
	 * Removes all existing buttons and adds them again from PRESET_COLORS, so each click handler
	 * captures the current entry.
	 */
	private void refreshColorButtons(ViewHolder holder, ColorSelectListener listener) {
		LayoutInflater layoutInflater = (LayoutInflater) holder.colorScroll.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup colorButtons = (ViewGroup) holder.colorScroll.findViewById(R.id.colors);

		colorButtons.removeAllViews();
		addColorButtons(layoutInflater, colorButtons, listener);
	}

	/**
	 * Does nothing without an opener, which is the case for the extended adapter before its first
	 * createView.
	 */
	private void openColorPicker(DialogOpener opener, final int color, final int position) {
		if(opener == null)
			return;
		
		ColorPickerDialog dialog = ColorPickerDialog.newInstance(color);
		ColorPickerDialog.ColorChangeListener listener = new ColorPickerDialog.ColorChangeListener() {
			@Override
			public void onColorChanged(float hue, float saturation, float value) {
                // Writes into the shared static palette, then rebuilds the buttons of both
                // adapters so that the changed entry is clickable with its new color.
                PRESET_COLORS[position] = ColorUtils.hsvToColorWithValue(hue, saturation, value);

                colorAdapter.refreshSelected();
                extendedColorAdapter.refreshSelected();

                // Sends the picked color immediately, so the light follows the picker while it is
                // open.
                applyHsvColor(hue, saturation, value);
			}
		};
		opener.openDialog(dialog, listener);
	}

	/**
	 * Both capability checks read the bitmap again on every call, so they reflect the latest value
	 * of attribute 0x400A.
	 */
	private boolean supportsXy() {
        int flags = getCapabilities();
        return (flags & 0x08) != 0;     // Support XY design
	}

    private boolean supportsColorTemp() {
        int flags = getCapabilities();
        return (flags & 0x10) != 0;     // Support color temperature
    }

	/**
	 * The same cluster number used for all color attribute keys in this controller.
	 */
	@Override
	public short getType() {
		return 0x300;
	}

	@Override
	public int getLayoutId() {
		return R.string.cluster_color_control;
	}

}
