/*
 * Shows the humidity value that a ResultCache reports for one device under the key (1029, 0), in
 * inline views and in overflow holders. The constructor registers a listener and asks for the
 * cached value. Each result sets occupiedFlag and humidity, and then both view sets are redrawn.
 * Text reads as the raw value divided by 100 and rounded, or as "?%" on an unknown background when
 * no valid value is held. onRecycle removes the listener with a key built from the same device and
 * numbers.
 */
package app.cluster;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.ResultCache;

import com.slv.smarthome.R;

import datatypes.DataType;
import datatypes.UInt16;

import de.brileno.smarthome.gutil.OverflowLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the measured humidity reported by a device.
 */
public class HumidityController extends ControlItem {
    /**
     * True only while the last result was a non-null value of type id 33. Otherwise humidity keeps
     * its old number but is not shown.
     */
    private boolean occupiedFlag;
    /**
     * Raw reported value, shown divided by 100: 4567 is displayed as 46%.
     */
    private int humidity;

    /**
     * Field initializers run after super() and before this body, so attributeListener and both
     * factories already exist when deliverCached may call back.
     */
    public HumidityController(Inventory.Application2 device, ResultCache controller) {
        super(device, controller);

        // add our listener
        ResultCache.CacheKey humidityKey = new ResultCache.CacheKey(device, (short) 1029, (short) 0);

        // onRecycle must build a key from the same device, 1029 and 0 to remove this exact
        // listener again.
        controller.addListener(humidityKey, attributeListener);

        // At last we also want to know what is cached
        controller.deliverCached(humidityKey, attributeListener);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        // 'close' the view from the controller
        ResultCache.CacheKey humidityKey = new ResultCache.CacheKey(
                device,
                (short) 1029,
                (short) 0
        );

        // After removal, later results no longer reach this controller's views.
        controller.removeListener(humidityKey, attributeListener);
    }

    private final ResultCache.ResultListener attributeListener = new ResultCache.ResultListener() {

        @Override
        public void onResult(ResultCache.CacheKey key, DataType result) {
            // The type id check guards the UInt16 cast below. A null or differently typed result
            // counts as no value.
            if (
                result != null
                && result.getTypeId() == 33
            ) {
                occupiedFlag = true;
                UInt16 attribute = (UInt16)result;
                humidity = attribute.getValue();
            }
            else {
                // humidity is left unchanged here. updateHumidityText ignores it while the flag is
                // false.
                occupiedFlag = false;
            }

            // Runs for every result, valid or not, so the "?%" state is drawn as well.
            refreshViews();
        }
    };

    private final HumidityViewFactory viewFactory = new HumidityViewFactory();
    private final HumidityOverflowFactory overflowFactory = new HumidityOverflowFactory();


    @Override
    public HumidityViewFactory getViewFactory() {
        return viewFactory;
    }

    @Override
    public HumidityOverflowFactory getHolderFactory() {
        return overflowFactory;
    }

    @Override
    public short getType() {
        return 1029;
    }

    @Override
    public int getLayoutId() {
        return R.string.cluster_humidity;
    }


    /**
     * The overflow holders are refreshed through the holder factory's fire(), and the inline views
     * through their tracked list.
     */
    private void refreshViews() {
        overflowFactory.refresh();
        viewFactory.refreshViews();
    }


    /**
     * The icon never depends on state. This runs only when a view is created, never on refresh.
     */
    private void updateIcon(HumidityViewHolder holder) {

        int resId = R.drawable.ic_humidity;
        holder.icon.setImageResource(resId);

        TextWidthUtil.fitWidthToText(holder.humidityText);
    }

    private void updateHumidityText(HumidityViewHolder holder) {
        ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

        if(occupiedFlag) {
            holder.container.setBackgroundDrawable(backgrounds.createTransparentDrawable());

            // Float division and Math.round round half up: 4550 gives 45.5, which becomes 46.
            int humInt = Math.round(humidity / 100.f);
            // A fixed locale keeps the digits ASCII. "%%" prints a literal percent sign.
            holder.humidityText.setText(String.format(Locale.ENGLISH, "%d%%", humInt));
        }
        else {
            holder.container.getContext();
            holder.container.setBackgroundDrawable(backgrounds.createUnknownDrawable());
            holder.humidityText.setText("?%");
        }
    }

    /// VIEW FACTORY ///////////////////////////////////////////////////////////////////////////////

    protected class HumidityViewFactory extends ControlViewFactory {

        /**
         * Inline views that refreshViews still updates, each tagged with its HumidityViewHolder.
         */
        private final List<ViewGroup> views = new LinkedList<>();

        @Override
        public View createView(DialogOpener opener, final LayoutInflater inflater, ViewGroup parent, ViewState initialState, boolean active) {

            ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.clustercontrol_humidity, parent, false);
            HumidityViewHolder holder = new HumidityViewHolder(vg);

            updateIcon(holder);

            updateHumidityText(holder);

            // refreshViews reads the holder back from this tag.
            vg.setTag(holder);


            views.add(vg);

            return vg;
        }

        @Override
        public void bindView(View view) {
            // A view passed here drops out of the list, so later results no longer update it.
            views.remove(view);
        }

        /**
         * Updates only the text and background of tracked views. The icon stays as set at
         * creation.
         */
        public void refreshViews() {
            for(View view : views) {
                HumidityViewHolder holder = (HumidityViewHolder) view.getTag();

                updateHumidityText(holder);
            }
        }
    }


    /// HOLDER FACTORY /////////////////////////////////////////////////////////////////////////////


    private class HumidityViewHolder {
        private final ViewGroup container;
        private final ImageView icon;
        private final TextView humidityText;

        public HumidityViewHolder(ViewGroup viewGroup) {
            container = viewGroup;
            icon = viewGroup.findViewById(R.id.icon);
            humidityText = viewGroup.findViewById(R.id.humidity);
        }
    }

    protected class HumidityOverflowFactory extends ControlHolder {


        @Override
        public Object createData() {
            return null;
        }


        /**
         * holderObj is the HumidityViewHolder returned by createView below.
         */
        @Override
        public void bind(DialogOpener opener, Object holderObj, Object data, ClickListener listener, boolean active) {
            super.bind(opener, holderObj, data, listener, active);

            HumidityViewHolder holder = (HumidityViewHolder)holderObj;

            updateHumidityText(holder);
        }


        /**
         * The layout is inflated unattached and then added explicitly. The holder, not the view,
         * is returned, and the text is first filled in by bind.
         */
        @Override
        public Object createView(LayoutInflater inflater, OverflowLayout parent, ViewGroup container) {
            ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.clustercontrol_humidity, parent, false);
            parent.addView(vg);


            HumidityViewHolder holder = new HumidityViewHolder(vg);

            updateIcon(holder);

            vg.setTag(holder);

            return holder;
        }

        /**
         * Called from refreshViews for each result received.
         */
        public void refresh() {
            fire();
        }
    }
}
