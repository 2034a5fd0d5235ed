/*
 * Shows and drives one window-cover device in two UI forms: a compact overflow row with up, down
 * and stop buttons plus expandable lift and tilt sliders, and a larger control view with the same
 * buttons and two sliders. Attribute reports for lift position, tilt position and motion mode
 * arrive through ResultCache listeners and are stored in one shared blindsState. Both adapters
 * then redraw from that state. Slider drags go the other way: they update labels at once and
 * submit positions to a ValueDebouncer, whose callback sends lift or tilt commands through the
 * main dispatcher. Button clicks send up, down or stop commands directly.
 */
package app.cluster;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.connection.RequestProcessor;
import app.device.NetworkInfo2;
import app.device2.ServiceLocator;
import app.util.BlindsFlags;

import com.slv.smarthome.R;

import de.brileno.smarthome.gutil.OverflowLayout;
import de.brileno.smarthome.widgets.ToggleButton;

import datatypes.Bitmap8;
import datatypes.DataType;
import datatypes.Enum8;
import datatypes.UInt8;

import logging.Log2;

import net.renvatec.BlindsCommands;

import app.inventory2.Inventory;
import app.inventory2.ResultCache;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A ControlItem for cluster number 258, which getType also reports. The cache keys it registers
 * and the capability attribute it reads all use that number.
 */
public class WindowCoverCluster extends ControlItem {
    /**
     * Both capability flags stay true unless the constructor finds an Enum8 at attribute 0. They
     * decide whether bind shows or hides the lift and tilt icons.
     */
    public boolean hasLift = true;
    public boolean hasTilt = true;

    /**
     * Shared by every overflow row. The RowTag on the clicked icon names the item's BlindsState
     * and views, so one listener can flip the right item's expanded state and its separator and
     * slider row together.
     */
    private final View.OnClickListener liftToggleListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            final RowTag row = (RowTag) view.getTag();
            row.state.setLiftActive(!row.state.isLiftActive());
            row.views.liftControls.setVisibility(row.state.isLiftActive() ? View.VISIBLE : View.GONE);
            row.views.liftRow.setVisibility(row.state.isLiftActive() ? View.VISIBLE : View.GONE);
        }
    };
    private final View.OnClickListener tiltToggleListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            final RowTag row = (RowTag) view.getTag();
            row.state.setTiltActive(!row.state.isTiltActive());
            row.views.tiltControls.setVisibility(row.state.isTiltActive() ? View.VISIBLE : View.GONE);
            row.views.tiltRow.setVisibility(row.state.isTiltActive() ? View.VISIBLE : View.GONE);
        }
    };
    /**
     * The value == null branch is deliberate. A null report reaches handleLiftPosition, which
     * records it as an unknown position. Other type ids are only logged, so a wrong type never
     * reaches the UInt8 cast.
     */
    private final ResultCache.ResultListener liftAttributeListener = new ResultCache.ResultListener() {
        @Override
        public void onResult(ResultCache.CacheKey cacheKey, DataType value) {
            if (value == null || value.getTypeId() == 32) {
                handleLiftPosition((UInt8) value);
            } else {
                Log2.warn("WindowCoverCC", "Received invalid attribute: %s", value);
            }
        }
    };
    private final ResultCache.ResultListener tiltAttributeListener = new ResultCache.ResultListener() {
        @Override
        public void onResult(ResultCache.CacheKey cacheKey, DataType value) {
            if (value == null || value.getTypeId() == 32) {
                handleTiltPosition((UInt8) value);
            } else {
                Log2.warn("WindowCoverCC", "Received invalid attribute: %s", value);
            }
        }
    };
    /**
     * Mode reports must carry type id 24 to match the Bitmap8 cast, while position reports use 32
     * for UInt8. A null report again passes through and becomes the Unknown state.
     */
    private final ResultCache.ResultListener modeAttributeListener = new ResultCache.ResultListener() {
        @Override
        public void onResult(ResultCache.CacheKey cacheKey, DataType value) {
            if (value == null || value.getTypeId() == 24) {
                handleMode((Bitmap8) value);
            } else {
                Log2.warn("WindowCoverCC", "Received invalid attribute: %s", value);
            }
        }
    };
    /**
     * These are built in the constructor rather than inline because each wraps one
     * ActionClickListener.Action. All three read the cluster from the clicked view's tag, so every
     * button must be tagged with this instance before it is clicked.
     */
    private final View.OnClickListener upClickListener;
    private final View.OnClickListener downClickListener;
    private final View.OnClickListener stopClickListener;
    /**
     * The value arrives as the byte that repeatLift submitted and is passed unchanged to
     * BlindsCommands.liftTo. The replies are ignored, because both trailing arguments are null.
     */
    private final ValueDebouncer.ValueListener liftCallback = new ValueDebouncer.ValueListener() {
        @Override public void onValue(byte value) {
            commandSender.send(BlindsCommands.liftTo(device, value), null, null);
        }
    };
    private final ValueDebouncer.ValueListener tiltCallback = new ValueDebouncer.ValueListener() {
        @Override public void onValue(byte value) {
            commandSender.send(BlindsCommands.tiltTo(device, value), null, null);
        }
    };
    /**
     * Each repeater is paired with its callback in the constructor. Sliders never send commands
     * themselves; they only submit to these repeaters.
     */
    private final ValueDebouncer tiltRepeater;
    private final ValueDebouncer liftRepeater;
    /**
     * One group per axis holds the bars of every bound overflow row and every control view.
     * setProgress therefore moves all of them together, and hasPressedBars tells whether any of
     * them is being dragged.
     */
    private final SeekBarGroup liftSlider;
    private final SeekBarGroup tiltSlider;
    /**
     * The single source of truth for both adapters: lift and tilt percent (-1 when unknown) and
     * the motion LinkState. Only the attribute handlers write it; bind and refreshRow only read
     * it.
     */
    private final NetworkInfo2 blindsState = new NetworkInfo2();
    private final OverflowControlAdapter overflowAdapter = new OverflowControlAdapter();
    private final RowControlAdapter rowAdapter = new RowControlAdapter();
    private final RequestProcessor commandSender;
    /**
     * Stays null until setChangeListener is called. handleMode checks for null before reporting
     * motion changes.
     */
    private ChangeListener listener;

    /**
     * Field initializers run right after super returns, so all listener fields already exist here.
     * The sliders must also be built before the cache listeners are registered, because any value
     * delivered during registration reaches handleLiftPosition, which reads liftSlider and
     * tiltSlider.
     */
    public WindowCoverCluster(Handler uiHandler, Inventory.Application2 device, ResultCache controller) {
        super(device, controller);
        this.upClickListener = new ActionClickListener(ActionClickListener.Action.Up);
        this.downClickListener = new ActionClickListener(ActionClickListener.Action.Down);
        this.stopClickListener = new ActionClickListener(ActionClickListener.Action.Stop);
        this.commandSender = ServiceLocator.getMainDispatcher();
        this.liftRepeater = new ValueDebouncer(uiHandler, liftCallback);
        this.tiltRepeater = new ValueDebouncer(uiHandler, tiltCallback);
        this.liftSlider = new SeekBarGroup(uiHandler);
        this.tiltSlider = new SeekBarGroup(uiHandler);

        // Listen for the window covering attributes and deliver the cached values.
        ResultCache.CacheKey liftPositionKey = new ResultCache.CacheKey(device, (short) 258, (short) 8);
        controller.addListener(liftPositionKey, liftAttributeListener);
        controller.deliverCached(liftPositionKey, liftAttributeListener);

        ResultCache.CacheKey tiltPositionKey = new ResultCache.CacheKey(device, (short) 258, (short) 9);
        controller.addListener(tiltPositionKey, tiltAttributeListener);
        controller.deliverCached(tiltPositionKey, tiltAttributeListener);

        ResultCache.CacheKey modeKey = new ResultCache.CacheKey(device, (short) 258, (short) 10);
        controller.addListener(modeKey, modeAttributeListener);
        controller.deliverCached(modeKey, modeAttributeListener);

        // Reads attribute 0 of the device's input cluster 258 as a capability value. Only an Enum8
        // (type id 48) is trusted; a missing or differently typed value leaves both flags true.
        DataType liftFlags = device.getInputCluster((short) 258).getAttribute((short) 0);
        if (liftFlags != null && liftFlags.getTypeId() == 48) {
            byte value = ((Enum8) liftFlags).getValue();
            hasLift = BlindsFlags.supportsLift(value);
            hasTilt = BlindsFlags.supportsTilt(value);
        }
    }

    /**
     * Returns the pixel width of the string "100%" in the label's own typeface and size, so the
     * labels can be sized for their widest text and do not jump as digits change. For example, a
     * measured 38.2 rounds up to 39.
     */
    private int measureText(TextView text) {
        Typeface tf = text.getTypeface();
        float pixelSize = text.getTextSize();
        String measure = "100%";
        Paint paint = new Paint();
        paint.setTypeface(tf);
        paint.setTextSize(pixelSize);
        return (int) Math.ceil(paint.measureText(measure));
    }

    /**
     * Sends the stop command straight through the dispatcher, without the repeaters. A stop is
     * never delayed or merged with slider values.
     */
    public void sendStop() {
        ServiceLocator.getMainDispatcher().send(BlindsCommands.stopCommand(device), null, null);
    }

    @Override public RowControlAdapter getViewFactory() {
        return rowAdapter;
    }

    @Override public OverflowControlAdapter getHolderFactory() {
        return overflowAdapter;
    }

    /**
     * Decodes the mode bitmap, and bit 0x02 wins over 0x01. For example, 0x03 gives Down, 0x01
     * gives Up and 0x00 gives Stopped. A null report gives Unknown.
     */
    private void handleMode(Bitmap8 mode) {
        final NetworkInfo2.LinkState state;
        if (mode == null) {
            state = NetworkInfo2.LinkState.Unknown;
        } else {
            final boolean bit1 = (mode.getValue() & 0x01) != 0;
            final boolean bit2 = (mode.getValue() & 0x02) != 0;
            if (bit2) {
                state = NetworkInfo2.LinkState.Down;
            } else if (bit1) {
                state = NetworkInfo2.LinkState.Up;
            } else if (!bit2 && !bit1) {
                state = NetworkInfo2.LinkState.Stopped;
            } else {
                state = NetworkInfo2.LinkState.Unknown;
            }
        }
        // The state is stored before both adapters redraw, because bind and refreshRow read the
        // button check states from blindsState.
        blindsState.setLinkState(state);
        overflowAdapter.refreshFromOverflow();
        rowAdapter.refreshRows();

        // Up and Down count as in motion; Stopped and Unknown do not. The change listener gets the
        // device, this cluster and that flag on every mode report, even when the state has not
        // changed.
        if (listener != null) {
            boolean inMotion = (state == NetworkInfo2.LinkState.Down || state == NetworkInfo2.LinkState.Up);
            listener.onChange(device, this, inMotion);
        }
    }

    /**
     * Called when a drag starts. It repaints every view from the stored state before the user's
     * drag takes over the labels.
     */
    private void refreshAll() {
        overflowAdapter.refreshFromOverflow();
        rowAdapter.refreshRows();
    }

    /**
     * -1 stands for "position unknown" and is what hasLiftPercent reports on. Redraws are skipped
     * while a finger is on either slider, so incoming positions do not overwrite the labels the
     * user is dragging.
     */
    private void handleLiftPosition(UInt8 position) {
        // A null position is stored as -1, which hasLiftPercent treats as unknown. The views then
        // show "?%" and, in bind, set the slider to 0.
        if (position == null) {
            blindsState.setLiftPercent(-1);
        } else {
            blindsState.setLiftPercent(position.getValue());
        }
        if (!liftSlider.hasPressedBars() && !tiltSlider.hasPressedBars()) {
            overflowAdapter.refreshFromOverflow();
            rowAdapter.refreshRows();
        }
    }

    /**
     * Works like handleLiftPosition, but for tilt. Redraws are held back while either slider group
     * is being dragged, not just the tilt group.
     */
    private void handleTiltPosition(UInt8 position) {
        if (position == null) {
            blindsState.setTiltPercent(-1);
        } else {
            blindsState.setTiltPercent(position.getValue());
        }
        if (!liftSlider.hasPressedBars() && !tiltSlider.hasPressedBars()) {
            overflowAdapter.refreshFromOverflow();
            rowAdapter.refreshRows();
        }
    }

    /**
     * The int progress is narrowed to a byte. Values from 0 to 127 keep their value, so a progress
     * of 100 is sent as 100.
     */
    private void repeatLift(int progress) {
        liftRepeater.submit((byte) progress);
    }

    private void repeatTilt(int progress) {
        tiltRepeater.submit((byte) progress);
    }

    /**
     * Uses Locale.ENGLISH so the digits and the percent sign look the same on every device locale.
     * For example, 42 becomes "42%".
     */
    private void setLiftText(BlindsViewHolder row, int progress) {
        row.liftLabel.setText(String.format(Locale.ENGLISH, "%d%%", progress));
    }

    private void setTiltText(BlindsViewHolder row, int progress) {
        row.tiltLabel.setText(String.format(Locale.ENGLISH, "%d%%", progress));
    }

    /**
     * Up clicks end here through ActionClickListener. Like the other button commands, they go
     * straight to the dispatcher with no reply handling.
     */
    private void sendPrimaryRepeat() {
        ServiceLocator.getMainDispatcher().send(BlindsCommands.primaryCommand(device), null, null);
    }

    private void sendSecondaryRepeat() {
        ServiceLocator.getMainDispatcher().send(BlindsCommands.secondaryCommand(device), null, null);
    }

    /**
     * True only while blindsState shows motion (Up or Down). Before any mode report arrives, the
     * state is not in motion, so no preview is offered.
     */
    @Override public boolean supportsPreview() {
        return blindsState.getLinkState() == NetworkInfo2.LinkState.Up
                || blindsState.getLinkState() ==  NetworkInfo2.LinkState.Down;
    }

    /**
     * Removes the three registrations made in the constructor. The keys are rebuilt with the same
     * device, cluster and attribute numbers, and each is paired with the same listener instance
     * that was added for it.
     */
    @Override public void onRecycle() {
        super.onRecycle();

        ResultCache.CacheKey liftPositionKey = new ResultCache.CacheKey(device, (short) 258, (short) 8);
        controller.removeListener(liftPositionKey, liftAttributeListener);

        ResultCache.CacheKey tiltPositionKey = new ResultCache.CacheKey(device, (short) 258, (short) 9);
        controller.removeListener(tiltPositionKey, tiltAttributeListener);

        ResultCache.CacheKey modeKey = new ResultCache.CacheKey(device, (short) 258, (short) 10);
        controller.removeListener(modeKey, modeAttributeListener);
    }

    @Override
    public void setChangeListener(ChangeListener changeListener) {
        this.listener = changeListener;
    }

    @Override public short getType() {
        return 258;
    }

    @Override public int getLayoutId() {
        return R.string.cluster_window_cover;
    }

    @Override
    public boolean isChecked() {
        return true;
    }

    /**
     * Static and stateless apart from its action. It finds its WindowCoverCluster through the
     * clicked view's tag, so one instance per action can serve every view of every cluster.
     */
    private static class ActionClickListener implements View.OnClickListener {
        private final Action action;

        public ActionClickListener(Action up) {
            this.action = up;
        }

        @Override
        public void onClick(View view) {
            // Both adapters set this tag, in bind and in createView. A button that has not been
            // tagged would fail this cast.
            final WindowCoverCluster control = (WindowCoverCluster) view.getTag();
            switch (action) {
                case Up:
                    control.sendPrimaryRepeat();
                    break;
                case Down:
                    control.sendSecondaryRepeat();
                    break;
                case Stop:
                    control.sendStop();
                    break;
            }
        }

        private enum Action {
            Up, Down, Stop
        }
    }

    /**
     * Builds and binds the overflow row. Its views live partly inside the OverflowLayout (buttons,
     * lift icon, tilt icon) and partly in the parent (separators and expanded slider rows), and
     * all of them are bundled in one BlindsViewHolder.
     */
    private class OverflowControlAdapter extends ControlHolder {

        private final SeekBarGroup.SeekBarListener liftSeekListener = new SeekBarGroup.SeekBarListener() {
            @Override public void onTrackingStart(SeekBarGroup group, SeekBar bar) {
                refreshAll();
            }

            // Only drags by the user are acted on, so setProgress calls from bind do not echo
            // commands back to the device. Only the dragged row's label changes here, found
            // through the bar's holder tag.
            @Override public void onProgress(SeekBarGroup group, SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    repeatLift(progress);
                    final BlindsViewHolder row = (BlindsViewHolder) bar.getTag();
                    setLiftText(row, progress);
                }
            }

            @Override public void onReset(SeekBarGroup group, SeekBar bar) {
            }
        };
        private final SeekBarGroup.SeekBarListener tiltSeekListener = new SeekBarGroup.SeekBarListener() {
            @Override public void onTrackingStart(SeekBarGroup group, SeekBar bar) {
                refreshAll();
            }

            @Override public void onProgress(SeekBarGroup group, SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    repeatTilt(progress);
                    final BlindsViewHolder row = (BlindsViewHolder) bar.getTag();
                    setTiltText(row, progress);
                }
            }

            @Override public void onReset(SeekBarGroup group, SeekBar bar) {
            }
        };

        @Override
        public Object createView(LayoutInflater inflater, OverflowLayout overflow, ViewGroup parent) {
            // The three small groups are inflated against the overflow so they use its layout
            // params, and then added to it in order: buttons, lift, tilt.
            final ViewGroup controls = (ViewGroup) inflater.inflate(R.layout.clustercontrol_blinds, overflow, false);
            final ToggleButton upButton = (ToggleButton) controls.findViewById(R.id.btnUp);
            final ToggleButton downButton = (ToggleButton) controls.findViewById(R.id.btnDown);
            final ImageView stopButton = (ImageView) controls.findViewById(R.id.btnStop);

            // The up and down buttons do not toggle themselves when clicked.
            upButton.setAutoToggle(false);
            downButton.setAutoToggle(false);

            final ViewGroup lift = (ViewGroup) inflater.inflate(R.layout.clustercontrol_blinds_lift, overflow, false);
            final TextView liftText = (TextView) lift.findViewById(R.id.text);

            final ViewGroup tilt = (ViewGroup) inflater.inflate(R.layout.clustercontrol_blinds_tilt, overflow, false);
            final TextView tiltText = (TextView) tilt.findViewById(R.id.text);

            // One width, measured from the lift label, is applied to both labels, so the lift and
            // tilt columns line up. Each label adds its own padding.
            final int width = measureText(liftText);
            liftText.getLayoutParams().width = width + liftText.getPaddingLeft() + liftText.getPaddingRight();
            tiltText.getLayoutParams().width = width + tiltText.getPaddingLeft() + tiltText.getPaddingRight();

            overflow.addView(controls);
            overflow.addView(lift);
            overflow.addView(tilt);


            // The separators and slider rows go into the parent, not the overflow, so they appear
            // as full-width rows below it. They start hidden until the matching icon is tapped.
            final View liftEvSep = inflater.inflate(R.layout.clustercontrol_seperator, parent, false);
            final ViewGroup liftEv = (ViewGroup) inflater.inflate(R.layout.clustercontrol_blinds_ev_lift, overflow, false);
            {
                ImageView dim = (ImageView) liftEv.findViewById(R.id.left);
                Drawable dr = dim.getDrawable();
                // A LightingColorFilter multiplies each color channel by 0x80/0xFF, about one
                // half, and adds nothing. This dims the left-hand lift icon.
                dr.setColorFilter(new LightingColorFilter(0xFF808080, 0x000000));
                dim.setImageDrawable(dr);
            }
            final SeekBar liftAdvancedSlider = (SeekBar) liftEv.findViewById(R.id.seekbar);
            parent.addView(liftEvSep);
            parent.addView(liftEv);
            {
                liftEvSep.setVisibility(View.GONE);
                liftEv.setVisibility(View.GONE);
            }
            final View tiltEvSep = inflater.inflate(R.layout.clustercontrol_seperator, parent, false);
            final ViewGroup tiltEv = (ViewGroup) inflater.inflate(R.layout.clustercontrol_blinds_ev_tilt, overflow, false);
            final SeekBar tiltAdvancedSlider = (SeekBar) tiltEv.findViewById(R.id.seekbar);

            parent.addView(tiltEvSep);
            parent.addView(tiltEv);

            {
                tiltEvSep.setVisibility(View.GONE);
                tiltEv.setVisibility(View.GONE);
            }

            // The argument order matters: the lift separator becomes liftRow, the small lift group
            // becomes liftUpIcon, and the expanded row becomes liftControls. The toggle listener
            // and bind rely on this mapping.
            final BlindsViewHolder holder = new BlindsViewHolder(upButton, downButton, stopButton,
                    liftEvSep, lift, liftEv, liftText, liftAdvancedSlider,
                    tiltEvSep, tilt, tiltEv, tiltText, tiltAdvancedSlider);
            // The bar tags let the seek listeners find the owning holder and update only that
            // row's label.
            liftAdvancedSlider.setTag(holder);
            tiltAdvancedSlider.setTag(holder);
            return holder;
        }

        @Override
        public Object createData() {
            // Creates fresh per-item data with both axes collapsed, because both booleans default
            // to false.
            return new BlindsState();
        }

        @Override
        public void bind(DialogOpener dialogs, Object holder, Object data, ClickListener listener, boolean hasAccess) {
            super.bind(dialogs, holder, data, listener, hasAccess);
            final BlindsViewHolder row = (BlindsViewHolder) holder;
            final BlindsState state = (BlindsState) data;

            // Restores the expanded or collapsed state from the item's BlindsState, so a recycled
            // holder does not keep the previous item's layout.
            row.liftControls.setVisibility(state.isLiftActive() ? View.VISIBLE : View.GONE);
            row.liftRow.setVisibility(state.isLiftActive() ? View.VISIBLE : View.GONE);

            row.tiltControls.setVisibility(state.isTiltActive() ? View.VISIBLE : View.GONE);
            row.tiltRow.setVisibility(state.isTiltActive() ? View.VISIBLE : View.GONE);

            row.liftUpIcon.setOnClickListener(liftToggleListener);
            row.tiltUpIcon.setOnClickListener(tiltToggleListener);

            // A new tag is created on each bind, so the toggle listener always works on the
            // current item's state and views.
            RowTag rowKey = new RowTag(state, row);
            row.liftUpIcon.setTag(rowKey);
            row.tiltUpIcon.setTag(rowKey);

            // The buttons show motion as a checked state: up is checked while moving up, down
            // while moving down, and neither when stopped or unknown. Their backgrounds then
            // follow isToggledOn.
            final NetworkInfo2.LinkState position = blindsState.getLinkState();
            row.upButton.setChecked(position == NetworkInfo2.LinkState.Up);
            row.downButton.setChecked(position == NetworkInfo2.LinkState.Down);
            row.upButton.setOnClickListener(upClickListener);
            row.downButton.setOnClickListener(downClickListener);
            row.stopButton.setOnClickListener(stopClickListener);
            final ColorBackgrounds images = ServiceLocator.getColorBackgrounds();
            row.upButton.setBackgroundDrawable(row.upButton.isToggledOn() ? images.createOnDrawable() : images.createTransparentDrawable());
            row.downButton.setBackgroundDrawable(row.downButton.isToggledOn() ? images.createOnDrawable() : images.createTransparentDrawable());

            if (hasLift) {
                row.liftUpIcon.setVisibility(View.VISIBLE);
                // With a known percent the icon gets the transparent background; with an unknown
                // one it gets the unknown-color background and the "?%" label.
                if (blindsState.hasLiftPercent()) {
                    row.liftUpIcon.setBackgroundDrawable(row.activeBackground);
                    row.liftLabel.setText(String.format(Locale.ENGLISH, "%d%%", blindsState.getLiftPercent()));
                } else {
                    row.liftLabel.setText("?%");
                    row.liftUpIcon.setBackgroundDrawable(row.inactiveBackground);
                }
            } else {
                row.liftUpIcon.setVisibility(View.GONE);
            }
            if (hasTilt) {
                row.tiltUpIcon.setVisibility(View.VISIBLE);

                if (blindsState.hasTiltPercent()) {
                    row.tiltLabel.setText(String.format(Locale.ENGLISH, "%d%%", blindsState.getTiltPercent()));
                    row.tiltUpIcon.setBackgroundDrawable(row.activeBackground);
                } else {
                    row.tiltLabel.setText("?%");
                    row.tiltUpIcon.setBackgroundDrawable(row.inactiveBackground);
                }
            } else {
                row.tiltUpIcon.setVisibility(View.GONE);
            }

            row.upButton.setTag(WindowCoverCluster.this);
            row.downButton.setTag(WindowCoverCluster.this);
            row.stopButton.setTag(WindowCoverCluster.this);
            // Without access the buttons stay visible but do not respond, and both bars are
            // disabled.
            row.upButton.setClickable(hasAccess);
            row.downButton.setClickable(hasAccess);
            row.stopButton.setClickable(hasAccess);
            row.liftBar.setEnabled(hasAccess);
            row.tiltBar.setEnabled(hasAccess);

            // Registers this row's bars with the shared groups. unbind must remove them, or later
            // setProgress calls would keep moving bars that now belong to other items.
            liftSlider.addListener(row.liftBar, liftSeekListener);
            tiltSlider.addListener(row.tiltBar, tiltSeekListener);

            // An unknown position moves the sliders to 0 because a SeekBar cannot show an unknown
            // value. The label still shows "?%".
            if (blindsState.hasLiftPercent()) {
                liftSlider.setProgress(blindsState.getLiftPercent());
            } else {
                liftSlider.setProgress(0);
            }
            if (blindsState.hasTiltPercent()) {
                tiltSlider.setProgress(blindsState.getTiltPercent());
            } else {
                tiltSlider.setProgress(0);
            }
        }

        /**
         * Asks the holder base class to fire, and the bound overflow rows are then redrawn through
         * bind.
         */
        private void refreshFromOverflow() {
            fire();
        }


        /**
         * Undoes the slider registration from bind for this holder's bars. The base class unbind
         * runs first.
         */
        @Override
        public void unbind(Object holder) {
            super.unbind(holder);
            final BlindsViewHolder row = (BlindsViewHolder) holder;
            liftSlider.removeListener(row.liftBar);
            tiltSlider.removeListener(row.tiltBar);
        }
    }

    /**
     * Builds the larger control views. It keeps every created holder in rows so that attribute
     * reports and drags can update all open views at once.
     */
    private class RowControlAdapter extends ControlViewFactory {
        /**
         * Holders are added in createView and removed in bindView. Any holder still in this list
         * is redrawn by refreshRows and relabeled during drags.
         */
        private final List<BlindsViewHolder> rows = new LinkedList<>();
        private final SeekBarGroup.SeekBarListener liftSeekListener = new SeekBarGroup.SeekBarListener() {
            @Override public void onTrackingStart(SeekBarGroup group, SeekBar bar) {
                refreshAll();
            }

            // A drag on any bar writes the same progress into every open view's lift label,
            // because all of them show one device.
            @Override public void onProgress(SeekBarGroup group, SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    repeatLift(progress);
                    for (BlindsViewHolder row : rows) {
                        setLiftText(row, progress);
                    }
                }
            }

            @Override public void onReset(SeekBarGroup group, SeekBar bar) {
            }
        };
        private final SeekBarGroup.SeekBarListener tiltSeekListener = new SeekBarGroup.SeekBarListener() {
            @Override public void onTrackingStart(SeekBarGroup group, SeekBar bar) {
                refreshAll();
            }

            @Override public void onProgress(SeekBarGroup group, SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    repeatTilt(progress);
                    for (BlindsViewHolder row : rows) {
                        setTiltText(row, progress);
                    }
                }
            }

            @Override public void onReset(SeekBarGroup group, SeekBar bar) {
            }
        };

        /**
         * Permission is applied once, at creation: without clearance the buttons are not clickable
         * and both seek bars are disabled.
         */
        @Override
        public View createView(DialogOpener dialogs, LayoutInflater inflater, ViewGroup parent, ViewState viewState, boolean hasActuationClearance) {
            final ViewGroup controllerLayout = (ViewGroup) inflater.inflate(R.layout.clustercontrolex_blinds, parent, false);
            final ToggleButton upButton = (ToggleButton) controllerLayout.findViewById(R.id.btnUp);
            upButton.setAutoToggle(false);
            upButton.setOnClickListener(upClickListener);
            upButton.setTag(WindowCoverCluster.this);
            upButton.setClickable(hasActuationClearance);

            final ToggleButton downButton = (ToggleButton) controllerLayout.findViewById(R.id.btnDown);
            downButton.setAutoToggle(false);
            downButton.setOnClickListener(downClickListener);
            downButton.setTag(WindowCoverCluster.this);
            downButton.setClickable(hasActuationClearance);

            final ImageView stopButton = (ImageView) controllerLayout.findViewById(R.id.btnStop);
            stopButton.setOnClickListener(stopClickListener);
            stopButton.setTag(WindowCoverCluster.this);
            stopButton.setClickable(hasActuationClearance);

            final ViewGroup lift = (ViewGroup) controllerLayout.findViewById(R.id.lift_layout);
            final TextView leftLabel = (TextView) lift.findViewById(R.id.lift_text);
            ViewGroup.LayoutParams lp1 = leftLabel.getLayoutParams();
            // The width is measured before the label text is set, but measureText only uses
            // typeface and size, so the order does not change the result.
            lp1.width = measureText(leftLabel) + leftLabel.getPaddingLeft() + leftLabel.getPaddingRight();
            leftLabel.setText(ServiceLocator.resources.getString(R.string.hundred_percent));
            final ImageView leftImage = (ImageView) lift.findViewById(R.id.left);
            {
                Drawable dr = leftImage.getDrawable();
                dr.setColorFilter(new LightingColorFilter(0xFF808080, 0x000000));
                leftImage.setImageDrawable(dr);
            }
            final SeekBar leftSeek = (SeekBar) lift.findViewById(R.id.seekbar);
            leftSeek.setEnabled(hasActuationClearance);

            final ViewGroup tilt = (ViewGroup) controllerLayout.findViewById(R.id.tilt_layout);
            final TextView rightLabel = (TextView) tilt.findViewById(R.id.tilt_text);
            ViewGroup.LayoutParams lp2 = rightLabel.getLayoutParams();
            lp2.width = measureText(rightLabel) + rightLabel.getPaddingLeft() + rightLabel.getPaddingRight();
            rightLabel.setText(ServiceLocator.resources.getString(R.string.hundred_percent));
            final SeekBar rightSeek = (SeekBar) tilt.findViewById(R.id.seekbar);
            rightSeek.setEnabled(hasActuationClearance);

            // The row, icon and control slots are null here. Any code that runs on these holders
            // (refreshRow, the drag listeners) must only touch the buttons, labels and bars.
            final BlindsViewHolder holder = new BlindsViewHolder(upButton, downButton, stopButton,
                    null, null, null, leftLabel, leftSeek,
                    null, null, null, rightLabel, rightSeek);
            // The holder is registered before refreshRow runs, so a report arriving from now on
            // also reaches this view.
            rows.add(holder);

            // Stored on the root view so bindView can find the holder and release it.
            controllerLayout.setTag(holder);
            viewState.selected = true;

            liftSlider.addListener(holder.liftBar, liftSeekListener);
            tiltSlider.addListener(holder.tiltBar, tiltSeekListener);

            // Fills the new view from the current blindsState right away, instead of waiting for
            // the next report.
            refreshRow(holder);
            return controllerLayout;
        }

        /**
         * Reads the holder from the view tag, drops it from rows and detaches its bars from both
         * slider groups, so the view gets no more updates.
         */
        @Override
        public void bindView(View view) {
            final BlindsViewHolder row = (BlindsViewHolder) view.getTag();
            rows.remove(row);
            liftSlider.removeListener(row.liftBar);
            tiltSlider.removeListener(row.tiltBar);
        }

        private void refreshRows() {
            for (BlindsViewHolder row : rows) {
                refreshRow(row);
            }
        }

        /**
         * Unlike bind, a known percent clears the label background to null, and an unknown one
         * marks the label itself with the unknown-color drawable and "?%".
         */
        private void refreshRow(BlindsViewHolder row) {
            if (blindsState.hasLiftPercent()) {
                setLiftText(row, blindsState.getLiftPercent());
                row.liftLabel.setBackgroundDrawable(null);
            } else {
                row.liftLabel.setText("?%");
                row.liftLabel.setBackgroundDrawable(row.inactiveBackground);
            }
            if (blindsState.hasTiltPercent()) {
                setTiltText(row, blindsState.getTiltPercent());
                row.tiltLabel.setBackgroundDrawable(null);
            } else {
                row.tiltLabel.setText("?%");
                row.tiltLabel.setBackgroundDrawable(row.inactiveBackground);
            }


            // Update the controller state

            final NetworkInfo2.LinkState position = blindsState.getLinkState();
            // The same motion-to-checked mapping as in bind. Only Up checks the up button, and
            // only Down checks the down button.
            row.upButton.setChecked(position == NetworkInfo2.LinkState.Up);
            row.downButton.setChecked(position == NetworkInfo2.LinkState.Down);
            final ColorBackgrounds images = ServiceLocator.getColorBackgrounds();
            row.upButton.setBackgroundDrawable(row.upButton.isToggledOn() ? images.createOnDrawable() : images.createTransparentDrawable());
            row.downButton.setBackgroundDrawable(row.downButton.isToggledOn() ? images.createOnDrawable() : images.createTransparentDrawable());
        }
    }

    /**
     * Used as the view tag of the lift and tilt icons, so the shared toggle listeners can reach
     * both the per-item state and that item's views.
     */
    private static class RowTag {
        public final BlindsState state;
        public final BlindsViewHolder views;

        public RowTag(BlindsState state, BlindsViewHolder views) {
            this.state = state;
            this.views = views;
        }
    }

    /**
     * One holder type serves both adapters. Fields that only the overflow row has are null in
     * control views.
     */
    private static class BlindsViewHolder {
        public final ToggleButton upButton;
        public final ToggleButton downButton;
        public final ImageView stopButton;
        public final View liftRow;
        public final ViewGroup liftUpIcon;
        public final ViewGroup liftControls;
        public final TextView liftLabel;
        public final SeekBar liftBar;
        public final View tiltRow;
        public final ViewGroup tiltUpIcon;
        public final ViewGroup tiltControls;
        public final TextView tiltLabel;
        public final SeekBar tiltBar;
        /**
         * Each holder creates its own pair of drawables from ColorBackgrounds: the active one is
         * transparent and the inactive one shows the unknown color.
         */
        private final Drawable activeBackground;
        private final Drawable inactiveBackground;

        public BlindsViewHolder(ToggleButton upButton, ToggleButton downButton, ImageView stopButton,
                                View liftRow, ViewGroup liftUpIcon, ViewGroup liftControls, TextView liftLabel, SeekBar liftBar,
                                View tiltRow, ViewGroup tiltUpIcon, ViewGroup tiltControls, TextView tiltLabel, SeekBar tiltBar) {
            this.upButton = upButton;
            this.downButton = downButton;
            this.stopButton = stopButton;
            this.liftRow = liftRow;
            this.liftUpIcon = liftUpIcon;
            this.liftControls = liftControls;
            this.liftLabel = liftLabel;
            this.liftBar = liftBar;
            this.tiltRow = tiltRow;
            this.tiltUpIcon = tiltUpIcon;
            this.tiltControls = tiltControls;
            this.tiltLabel = tiltLabel;
            this.tiltBar = tiltBar;
            ColorBackgrounds images = ServiceLocator.getColorBackgrounds();
            activeBackground = images.createTransparentDrawable();
            inactiveBackground = images.createUnknownColorDrawable();
        }
    }

    /**
     * Per-item UI state created by createData. It records whether the lift and tilt slider rows
     * are expanded, and both start collapsed.
     */
    private static class BlindsState {
        private boolean isLiftActive;
        private boolean isTiltActive;

        public boolean isLiftActive() {
            return isLiftActive;
        }

        public void setLiftActive(boolean liftActive) {
            isLiftActive = liftActive;
        }

        public boolean isTiltActive() {
            return isTiltActive;
        }

        public void setTiltActive(boolean tiltActive) {
            isTiltActive = tiltActive;
        }
    }
}
