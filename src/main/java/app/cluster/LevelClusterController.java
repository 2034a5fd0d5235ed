/*
 * Tracks a device's level and on/off state from two cached attribute results and shows them in two
 * kinds of views: a compact row with up/down buttons, a percentage and an expandable slider, and a
 * standalone slider view. The constructor registers levelAttrListener and onOffAttrListener and
 * then asks for cached values. Those listeners update level, levelKnown and powerOn, and refresh
 * both adapters unless a slider is being dragged. User input flows the other way: slider moves go
 * through levelThrottler to sendLevel, and button taps call stepLevel, both sending commands
 * through the main dispatcher. onRecycle removes the listeners the constructor added.
 */
package app.cluster;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.slv.smarthome.R;

import de.brileno.smarthome.gutil.OverflowLayout;

import net.renvatec.BufferedCommand;
import app.connection.RequestProcessor;
import datatypes.Bool;
import datatypes.DataType;
import datatypes.UInt8;
import drawable.EmptyDrawable;
import drawables.IconDrawable;
import androidx.appcompat.graphics.drawable.DrawableWrapper;
import logging.Log2;
import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;
import app.inventory2.ResultCache.CacheKey;
import app.inventory2.ResultCache.ResultListener;
import app.device2.ServiceLocator;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Controls the level of a device through up/down buttons and a slider, and shows the current
 * level as a percentage.
 */
public class LevelClusterController extends ControlItem {

	/**
	 * Shared by every button of the controller: the controller to step is read from the clicked
	 * view's tag, so each view using it must carry a LevelClusterController tag, as both adapters
	 * set.
	 */
	public static class StepClickListener implements View.OnClickListener {

		public final byte step;

		/**
		 * A listener for the raise or lower button of the controller tagged on the clicked view
		 * <p>
		 * @param step - step direction: 0 steps up, 1 steps down
		 */
		public StepClickListener(byte step) {
			super();
			this.step = step;
		}


		@Override
		public void onClick(View v) {
			LevelClusterController ccont = (LevelClusterController) v.getTag();
			// The step byte goes to stepLevel unchanged, where 0 raises and any other value
			// lowers.
			ccont.stepLevel(step);
		}

	}

	/**
	 * Tag placed on a row's level text so toggleClickListener can flip that row's expanded flag
	 * and show or hide the row's separator and slider together.
	 */
	public static class LevelRowTag {

		public final LevelRowState state;
		public final LevelViewHolder row;

		public LevelRowTag(LevelRowState state, LevelViewHolder row) {
			this.state = state;
			this.row = row;
		}

	}

	/**
	 * Holds the views of one level display; the standalone slider view fills only the buttons,
	 * text and slider and leaves levelGroup, separator and sliderGroup null.
	 */
	public static class LevelViewHolder {
		public final ImageView upButton;
		public final ImageView downButton;
		public final TextView levelText;
		public final ViewGroup levelGroup;
		public final View separator;
		public final ViewGroup sliderGroup;
		public final SeekBar slider;

		public LevelViewHolder(ImageView upButton, ImageView downButton, TextView levelText, ViewGroup levelGroup, View separator, ViewGroup sliderGroup, SeekBar slider) {
			this.upButton = upButton;
			this.downButton = downButton;
			this.levelText = levelText;
			this.levelGroup = levelGroup;
			this.separator = separator;
			this.sliderGroup = sliderGroup;
			this.slider = slider;
		}

	}

	/**
	 * Builds and binds the compact row: buttons and percentage go into the flowing parent, while a
	 * separator and slider go into the outer parent and stay hidden until the percentage text is
	 * tapped.
	 */
	public class LevelRowAdapter extends ControlHolder {

		public LevelRowAdapter() {
			super();
		}

		@Override
		public void bind(DialogOpener diag, Object viewHolder, Object itemState, ClickListener au, boolean enabled) {
			super.bind(diag, viewHolder, itemState, au, enabled);
			LevelViewHolder holder = (LevelViewHolder) viewHolder;
			// The text reads the controller's shared level, not per-row data: level 127 with power
			// on shows "50%", with power off "0%", and an unknown level shows "?%".
			LevelRowState state = (LevelRowState) itemState;

			// set item content
			holder.levelText.setText(levelKnown ? String.format(Locale.ENGLISH, "%d%%", percentFromLevel(level, powerOn)) : "?%");

			// tag the text to provide group state
			holder.levelText.setOnClickListener(LevelClusterController.this.toggleClickListener);
			// Replaces the LevelViewHolder tag set in createView; toggleClickListener casts this
			// tag to LevelRowTag, so the text must be bound before it is tapped.
			holder.levelText.setTag(new LevelRowTag(state, holder));

			// set group visibilities
			holder.sliderGroup.setVisibility(state.expanded ? View.VISIBLE : View.GONE);
			// Visibility is restored from the row state, so a rebound row keeps its expanded or
			// collapsed look.
			holder.separator.setVisibility(state.expanded ? View.VISIBLE : View.GONE);

			// configure buttons
			holder.upButton.setTag(LevelClusterController.this);
			// Buttons carry the controller as tag because StepClickListener reads its target from
			// the view's tag.
			holder.downButton.setTag(LevelClusterController.this);
			holder.upButton.setOnClickListener(LevelClusterController.this.raiseButtonListener);
			holder.downButton.setOnClickListener(LevelClusterController.this.lowerButtonListener);

			// configure enablement
			holder.upButton.setClickable(enabled);
			// When disabled, the buttons stop reacting and the slider cannot move, but the text
			// can still expand or collapse the row.
			holder.downButton.setClickable(enabled);
			holder.slider.setEnabled(enabled);

			// set background, marked red while the level is unknown
			Drawable bgDrawable;
			// An unknown level puts a red color layer beneath an EmptyDrawable on the level group;
			// a known level uses the EmptyDrawable alone.
			if (levelKnown) {
				bgDrawable = new EmptyDrawable();
			} else {
				Context ctx = holder.upButton.getContext();
				int unknownColor = ctx.getResources().getColor(R.color.device_unknown_red);
				bgDrawable = new LayerDrawable(new Drawable[]{new ColorDrawable(unknownColor), new EmptyDrawable()});
			}
			holder.levelGroup.setBackgroundDrawable(bgDrawable);
			// The listener is added on every bind and removed in unbind; the slider is then set to
			// the raw level, or 0 while power is off.
			LevelClusterController.this.sliderHandler.addListener(holder.slider, sliderListener);

			// init the progress of the slider
			LevelClusterController.this.sliderHandler.setProgress(powerOn ? level : 0);
		}

		@Override
		public Object createView(LayoutInflater inflater, OverflowLayout parent, ViewGroup outerParent) {
			Context ctx = parent.getContext();

			// configure up/down buttons
			ViewGroup upDown = (ViewGroup) inflater.inflate(R.layout.clustercontrol_level_updown, parent, false);

			ImageView upButton = (ImageView) upDown.findViewById(R.id.btnUp);
			ImageView downButton = (ImageView) upDown.findViewById(R.id.btnDown);

			parent.addView(upDown);

			// configure level display
			ViewGroup level = (ViewGroup) inflater.inflate(R.layout.clustercontrol_level_level, parent, false);

			ImageView levelIcon = (ImageView) level.findViewById(R.id.level_icon);
			TextView levelText = (TextView) level.findViewById(R.id.brightness);

			parent.addView(level);

			// configure separator
			View separator = inflater.inflate(R.layout.clustercontrol_seperator, outerParent, false);

			// configure slider
			ViewGroup sliderBar = (ViewGroup) inflater.inflate(R.layout.clustercontrol_level_slider, outerParent, false);

			SeekBar slider = (SeekBar) sliderBar.findViewById(R.id.seekbar);

			LevelViewHolder holder = new LevelViewHolder(upButton, downButton, levelText, level, separator, sliderBar, slider);
			// Temporary tag; bind replaces it with a LevelRowTag.
			levelText.setTag(holder);
			TextWidthUtil.fitWidthToText(levelText);
			// sliderListener reads the holder back from this tag to update the text of the same
			// row.
			slider.setTag(holder);

			// Rows start collapsed; bind shows these views again when the row state is expanded.
			separator.setVisibility(View.GONE);
			sliderBar.setVisibility(View.GONE);
			outerParent.addView(separator);
			outerParent.addView(sliderBar);
			return holder;
		}

		@Override
		public void unbind(Object object) {
			super.unbind(object);
			LevelViewHolder holder = (LevelViewHolder) object;
			// Undoes the addListener from bind so a recycled slider no longer reports to this
			// controller.
			LevelClusterController.this.sliderHandler.removeListener(holder.slider);
		}

		@Override
		public Object createData() {
			// New rows start collapsed, since expanded defaults to false.
			return new LevelRowState();
		}

		public void refreshDisplay() {
			fire();
		}

		public void refreshDisplayOnPower() {
			fire();
		}

		public final SeekBarGroup.SeekBarListener sliderListener = new SeekBarGroup.SeekBarListener() {

			@Override
			public void onTrackingStart(SeekBarGroup src, SeekBar bar) {
			}

			@Override
			public void onProgress(SeekBarGroup src, SeekBar bar, int progress, boolean user) {
				// Only user moves are forwarded: the value goes to levelThrottler instead of
				// straight to the device, and only this row's text updates at once, e.g. progress
				// 127 with power on shows 50%.
				if (user) {
					levelThrottler.submit((byte) progress);
					LevelViewHolder holder = (LevelViewHolder) bar.getTag();
					holder.levelText.setText(String.format(Locale.ENGLISH, "%d%%", LevelClusterController.this.percentFromLevel(progress, powerOn)));
				}
			}

			@Override
			public void onReset(SeekBarGroup src, SeekBar bar) {
				// When the group resets, both adapters redraw from the stored level and power
				// state.
				refresh();
			}

		};
	}

	/**
	 * Per-row state made by createData; holds only whether the slider part is shown.
	 */
	public static class LevelRowState {

		public boolean expanded;

	}

	/**
	 * Builds the standalone slider views and keeps each live one in sliderViews so attribute
	 * updates and slider moves can rewrite all their texts.
	 */
	public class LevelSliderAdapter extends ControlViewFactory {

		public LevelSliderAdapter() {
			super();
		}

		@Override
		public View createView(DialogOpener diag, LayoutInflater inflater, ViewGroup parent, ViewState state, boolean enabled) {
			Context ctx = inflater.getContext();
			ViewGroup topLevel = (ViewGroup) inflater.inflate(R.layout.clustercontrolex_level, parent, false);
			// config up/down buttons
			ImageView upButton = (ImageView) topLevel.findViewById(R.id.btnUp);
			ImageView downButton = (ImageView) topLevel.findViewById(R.id.btnDown);

			upButton.setImageDrawable(new DrawableWrapper(new IconDrawable(ctx, 1)));
			downButton.setImageDrawable(new DrawableWrapper(new IconDrawable(ctx, 2)));

			upButton.setTag(LevelClusterController.this);
			upButton.setOnClickListener(LevelClusterController.this.raiseButtonListener);

			downButton.setTag(LevelClusterController.this);
			downButton.setOnClickListener(LevelClusterController.this.lowerButtonListener);

			TextView levelText = (TextView) topLevel.findViewById(R.id.text);
			SeekBar slider = (SeekBar) topLevel.findViewById(R.id.seekbar);

			// No level group, separator or slider group exists here, so this holder must never
			// reach toggleClickListener.
			LevelViewHolder vh = new LevelViewHolder(upButton, downButton, levelText, null, null, null, slider);
			topLevel.setTag(vh);
			// Listed until bindView removes it; refreshAll and sliderListener walk this list.
			sliderViews.add(vh);

			refreshRow(vh);

			state.selected = true;

			LevelClusterController.this.sliderHandler.addListener(slider, sliderListener);

			upButton.setClickable(enabled);
			downButton.setClickable(enabled);
			slider.setEnabled(enabled);
			return topLevel;
		}

		@Override
		public void bindView(View v) {
			// Drops the holder from sliderViews and detaches its slider from sliderHandler,
			// undoing what createView added.
			LevelViewHolder vh = (LevelViewHolder) v.getTag();
			sliderViews.remove(vh);
			LevelClusterController.this.sliderHandler.removeListener(vh.slider);
		}

		public final void refreshRow(LevelViewHolder holder) { // called when the view is created

			// Known level: text as percent and slider at the raw level, or 0 with power off;
			// unknown level: "?%" and slider at 0.
			if (levelKnown) {
				holder.levelText.setText(String.format(Locale.ENGLISH, "%d%%", percentFromLevel(level, powerOn)));
				holder.slider.setProgress(powerOn ? level : 0);
			} else {
				holder.levelText.setText("?%");
				holder.slider.setProgress(0);
			}

			Drawable d;
			// An unknown level marks the text red; a known level clears the background with null.
			if (levelKnown) {
				d = null;
			} else {
				Context ctx = holder.upButton.getContext();
				int unknownColor = ctx.getResources().getColor(R.color.device_unknown_red);
				d = new ColorDrawable(unknownColor);
			}
			holder.levelText.setBackgroundDrawable(d);
		}

		/**
		 * Unlike refreshRow, only the texts are rewritten; slider progress and background stay as
		 * last set.
		 */
		public void refreshAll() {

			String text;
			if (levelKnown) {
				text = String.format(Locale.ENGLISH, "%d%%", percentFromLevel(level, powerOn));
			} else {
				text = "?%";
			}

			// One text for every view, computed once from the shared level.
			for (LevelViewHolder vh : sliderViews) {
				vh.levelText.setText(text);
			}
		}

		public final List<LevelViewHolder> sliderViews = new LinkedList<LevelViewHolder>();

		public final SeekBarGroup.SeekBarListener sliderListener = new SeekBarGroup.SeekBarListener() {

			@Override
			public void onTrackingStart(SeekBarGroup src, SeekBar bar) {
			}

			@Override
			public void onProgress(SeekBarGroup src, SeekBar bar, int progress, boolean user) {
				// A user move submits the value once and rewrites every listed view's text, not
				// only the moved one; e.g. progress 254 with power on shows 100% everywhere.
				if (user) {
					levelThrottler.submit((byte) progress);
					// set all the row textviews
					for (LevelViewHolder vh : sliderViews) {
						vh.levelText.setText(String.format(Locale.ENGLISH, "%d%%", LevelClusterController.this.percentFromLevel(progress, powerOn)));
					}
				}
			}

			@Override
			public void onReset(SeekBarGroup src, SeekBar bar) {
				refresh();
			}

		};
	}

	/**
	 * Last state from the attribute listeners; level is the raw value, turned into a percent by
	 * percentFromLevel on a 0 to 254 scale.
	 */
	public boolean levelKnown;
	public int level;
	public boolean powerOn;

	/**
	 * Receives slider values and hands them on to stepCallback.
	 */
	public final ValueDebouncer levelThrottler;
	/**
	 * Groups the sliders of both adapters; its pressed state gates the redraws in setPowerState
	 * and setLevelFromAttr.
	 */
	public final SeekBarGroup sliderHandler;

	public final ValueDebouncer.ValueListener stepCallback = new ValueDebouncer.ValueListener() {

		@Override
		public void onValue(byte percent) {
			// Slider values travel as signed bytes; masking with 0xFF restores the range, e.g.
			// progress 200 becomes byte -56 and is sent as 200.
			LevelClusterController.this.sendLevel(percent & 0xFF);
		}

	};

	public final LevelRowAdapter levelRowAdapter = new LevelRowAdapter();
	public final LevelSliderAdapter levelSliderAdapter = new LevelSliderAdapter();

	public final ResultListener levelAttrListener = new ResultListener() {

		@Override
		public void onResult(CacheKey cacheKey, DataType data) {
			// Null data marks the level unknown; only type id 32 is read as UInt8, and other types
			// are logged and leave the state unchanged.
			if (data == null) {
				clearLevel();
			} else if (data.getTypeId() == 32) {
				setLevelFromAttr(((UInt8) data).getValue());
			} else {
				Log2.warn("LevelClusterController", "Received invalid attribute: %s", data);
			}
		}

	};

	public final ResultListener onOffAttrListener = new ResultListener() {

		@Override
		public void onResult(CacheKey cacheKey, DataType data) {
			// A missing on/off value counts as powered on, so the level still shows as a
			// percentage instead of 0%; only type id 16 is read as Bool.
			if (data == null) {
				setPowerState(true);
			} else if (data.getTypeId() == 16) {
				setPowerState(((Bool) data).getValue());
			} else {
				Log2.warn("LevelClusterController", "Received invalid attribute: %s", data);
			}
		}

	};

	public final View.OnClickListener toggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Works only on row texts tagged by bind with a LevelRowTag; separator and slider
			// always get the same visibility.
			LevelRowTag tag = (LevelRowTag) v.getTag();
			boolean newState = !tag.state.expanded;
			tag.state.expanded = newState;
			int vis = newState ? View.VISIBLE : View.GONE;
			tag.row.separator.setVisibility(vis);
			tag.row.sliderGroup.setVisibility(vis);
		}

	};

	/**
	 * Shared step listeners: 0 raises, 1 lowers.
	 */
	public final View.OnClickListener raiseButtonListener = new StepClickListener((byte) 0);
	public final View.OnClickListener lowerButtonListener = new StepClickListener((byte) 1);

	public LevelClusterController(Handler handler, Application2 gateway, ResultCache resultController) {
		super(gateway, resultController);
		sliderHandler = new SeekBarGroup(handler);
		levelThrottler = new ValueDebouncer(handler, stepCallback);

		// The listener is added before the cached value is delivered, so the current level shows
		// at once; onRecycle removes it with a key built from the same values.
		ResultCache.CacheKey levelKey = new CacheKey(device, (short) 8, (short) 0);
		controller.addListener(levelKey, levelAttrListener);
		controller.deliverCached(levelKey, levelAttrListener);

		ResultCache.CacheKey powerKey = new CacheKey(device, (short) 6, (short) 0);
		controller.addListener(powerKey, onOffAttrListener);
		controller.deliverCached(powerKey, onOffAttrListener);
	}

	public final int percentFromLevel(int level, boolean powerIsOn) {
		// Maps a raw level onto 0 to 100 with 254 as full scale and rounds: 127 gives 50, 254
		// gives 100; with power off the result is always 0.
		return powerIsOn ? Math.round(((100.0f * level) / 0xFE)) : 0;
	}

	/**
	 * Resets level to 0 and marks it unknown; only the row adapter is refreshed here.
	 */
	public final void clearLevel() {
		this.level = 0;
		this.levelKnown = false;
		levelRowAdapter.refreshDisplay();
	}

	/**
	 * Redraws both adapters from stored state; called from the slider listeners' onReset.
	 */
	public final void refresh() {
		levelRowAdapter.refreshDisplayOnPower();
		levelSliderAdapter.refreshAll();
	}

	public final void setPowerState(boolean target) {
		this.powerOn = target;
		// While a slider is pressed, the new power state is stored but not drawn, so the dragged
		// value's text is not overwritten; the next refresh shows it.
		if (!sliderHandler.hasPressedBars()) {
			levelRowAdapter.refreshDisplayOnPower();
			levelSliderAdapter.refreshAll();
		}
	}

	public final void setLevelFromAttr(int target) {
		this.level = target;
		this.levelKnown = true;
		// Same gate as setPowerState: a level arriving mid-drag waits for the next refresh to
		// appear.
		if (!sliderHandler.hasPressedBars()) {
			levelRowAdapter.refreshDisplayOnPower();
			levelSliderAdapter.refreshAll();
		}
	}

	public final void sendLevel(int value) {
		// Values above 127 wrap to negative bytes but keep their bits, e.g. 254 goes out as byte
		// -2.
		BufferedCommand cmd = BufferedCommand.createShort(device, (byte) value, (short) 0);
		ServiceLocator.getMainDispatcher().send(cmd, null, null);
	}

	public final void stepLevel(byte direction) {
		RequestProcessor disp = ServiceLocator.getMainDispatcher();
		BufferedCommand cmd;
		// With the level unknown no absolute target can be computed, so the direction byte itself
		// is sent in a paired command; otherwise stepValue supplies an absolute target.
		if (!levelKnown) {
			cmd = BufferedCommand.createPair(device, direction, (byte) 13, (short) 0);
		} else {
			byte value = this.stepValue(direction == 0 ? 1 : -1);
			cmd = BufferedCommand.createShort(device, value, (short) 0);
		}

		disp.send(cmd, null, null);
		// The step goes straight to the dispatcher rather than through levelThrottler, which is
		// cancelled afterwards.
		levelThrottler.cancel();
	}

	// moves the level by one 10% step and snaps it to the 10% grid
	public final byte stepValue(int direction) {
		int percent = percentFromLevel(level, true);

		// Trace: level 140 is 55%; up gives 65, divided to 6, so 60%; down gives 45, (45 + 9) / 10
		// = 5, so 50%. On the grid, 50% moves to 60% or 40%.
		percent = percent + direction * 10;

		if (direction > 0) {
			percent = (percent / 10);
		} else {
			percent = (percent + 9) / 10;
		}

		percent *= 10;
		// Clamps to 0 to 100, so stepping down at 0% or up at 100% stays put.
		percent = Math.max(0, Math.min(100, percent));

		// Back to the 0 to 254 scale: 60% gives round(152.4) = 152, which becomes byte -104.
		return (byte) Math.round((percent / 100.0f) * 254.0f);
	}

	@Override
	public short getType() {
		return 8;
	}

	@Override
	public int getLayoutId() {
		return R.string.cluster_level_control;
	}

	@Override
	public LevelSliderAdapter getViewFactory() {
		return this.levelSliderAdapter;
	}

	@Override
	public LevelRowAdapter getHolderFactory() {
		return this.levelRowAdapter;
	}

	@Override
	public void onRecycle() {
		// Removes the two listeners added in the constructor, using keys built from the same
		// values.
		super.onRecycle();
		ResultCache.CacheKey levelKey = new CacheKey(device, (short) 8, (short) 0);
		controller.removeListener(levelKey, levelAttrListener);

		ResultCache.CacheKey powerKey = new CacheKey(device, (short) 6, (short) 0);
		controller.removeListener(powerKey, onOffAttrListener);
	}
}
