/*
 * Displays a device's occupancy attribute (key 1030, 0) as an icon whose image and background
 * follow the latest ResultCache result. The constructor registers a listener and requests the
 * cached value, and onRecycle unregisters it. A valid result is a Bitmap8 with type id 24, and its
 * lowest bit chooses the occupied or unoccupied image. Without a valid value, the unoccupied image
 * is shown on an unknown background. Inline ImageViews are tracked in a list. Overflow icons are
 * refreshed through the holder factory's fire() and bind.
 */
package app.cluster;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.ResultCache;

import com.slv.smarthome.R;

import datatypes.Bitmap8;
import datatypes.DataType;

import de.brileno.smarthome.gutil.OverflowLayout;

import java.util.LinkedList;
import java.util.List;

public class OccupancyController extends ControlItem {
    /**
     * True when the last result was a valid Bitmap8. It decides the transparent versus unknown
     * background.
     */
    private boolean occupied;
    /**
     * Lowest bit of the last valid value. It only matters while occupied is true.
     */
    private boolean active;

    public OccupancyController(Inventory.Application2 device, ResultCache controller) {
        super(device, controller);

        // add our listener
        ResultCache.CacheKey occupancyKey = new ResultCache.CacheKey(device, (short) 1030, (short) 0);

        controller.addListener(occupancyKey, attributeListener);

        // At last we also want to know what is cached
        controller.deliverCached(occupancyKey, attributeListener);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        // 'close' the view from the controller
        ResultCache.CacheKey occupancyKey = new ResultCache.CacheKey(
                device,
                (short) 1030,
                (short) 0
        );

        controller.removeListener(occupancyKey, attributeListener);
    }

    private final ResultCache.ResultListener attributeListener = new ResultCache.ResultListener() {

        @Override
        public void onResult(ResultCache.CacheKey key, DataType result) {
            // Type id 24 guards the Bitmap8 cast. Null or other types reset occupied.
            if (
                    result != null
                    && result.getTypeId() == 24
            ) {
                occupied = true;
                Bitmap8 attribute = (Bitmap8)result;
                // Only bit 0 counts: 0x03 gives true and 0x02 gives false.
                active = (attribute.getValue() & 0x01) == 1;
            }
            else {
                // active keeps its old value, but updateIcon needs both flags, so the unoccupied
                // image is shown.
                occupied = false;
            }

            refreshViews();
        }
    };

    private final OccupancyViewFactory viewFactory = new OccupancyViewFactory();
    private final OccupancyOverflowFactory overflowFactory = new OccupancyOverflowFactory();


    @Override
    public OccupancyViewFactory getViewFactory() {
        return viewFactory;
    }

    @Override
    public OccupancyOverflowFactory getHolderFactory() {
        return overflowFactory;
    }

    @Override
    public short getType() {
        return 1030;
    }

    @Override
    public int getLayoutId() {
        return R.string.cluster_occupancy;
    }


    private void refreshViews() {
        overflowFactory.refresh();
        viewFactory.refreshViews();
    }

    private void updateIcon(ImageView icon) {
        // The occupied image appears only when a valid value is held and its bit 0 is set.
        int resId = occupied && active ? R.drawable.ic_occupied : R.drawable.ic_unoccupied;

        icon.setImageResource(resId);

        ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

        icon.setBackgroundDrawable(occupied ?  backgrounds.createTransparentDrawable() : backgrounds.createUnknownDrawable());
    }


    /// VIEW FACTORY ///////////////////////////////////////////////////////////////////////////////

    protected class OccupancyViewFactory extends ControlViewFactory {

        /**
         * Inline icons still receiving updates. The inflated root is the ImageView itself, so no
         * holder or tag is needed.
         */
        private final List<ImageView> views = new LinkedList<>();

        @Override
        public View createView(DialogOpener opener, LayoutInflater inflater, ViewGroup parent, ViewState initialState, boolean active) {

            ImageView icon = (ImageView) inflater.inflate(R.layout.clustercontrol_occupied, parent, false);

            updateIcon(icon);


            views.add(icon);

            return icon;
        }

        @Override
        public void bindView(View view) {
            // The removed icon is no longer touched by refreshViews.
            views.remove(view);
        }

        public void refreshViews() {
            for(ImageView view : views) {
                updateIcon(view);
            }
        }
    }


    /// HOLDER FACTORY /////////////////////////////////////////////////////////////////////////////

    protected class OccupancyOverflowFactory extends ControlHolder {

        @Override
        public Object createData() {
            return null;
        }


        @Override
        public void bind(DialogOpener opener, Object holder, Object data, ClickListener listener, boolean active) {
            super.bind(opener, holder, data, listener, active);

            // holder is the ImageView that createView returned.
            ImageView icon = (ImageView) holder;

            updateIcon(icon);
        }


        @Override
        public Object createView(LayoutInflater inflater, OverflowLayout parent, ViewGroup container) {
            // The icon is not drawn here. bind sets its image and background.
            ImageView icon = (ImageView) inflater.inflate(R.layout.clustercontrol_occupied, parent, false);
            parent.addView(icon);

            return icon;
        }

        /**
         * Triggered from refreshViews on each result.
         */
        public void refresh() {
            fire();
        }
    }
}
