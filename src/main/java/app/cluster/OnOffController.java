/*
 * Shows a device's on/off attribute (key 6, 0) as toggle buttons and sends a toggle packet when
 * one is clicked. A null result calls resetState, a Bool (type id 16) calls onAttributeReport, and
 * any other type is logged and ignored. Both paths update on and reported, notify the optional
 * ChangeListener, rebind the inline buttons and fire the overflow holders. They also recolor the
 * button in toggleButton. A click never changes local state, so the buttons change only when a new
 * report arrives.
 */
package app.cluster;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.ResultCache;

import com.slv.smarthome.R;

import datatypes.Bool;
import datatypes.DataType;

import de.brileno.smarthome.gutil.OverflowLayout;
import de.brileno.smarthome.widgets.ToggleButton;

import net.renvatec.SimplePacket;

import logging.Log2;

import java.util.LinkedList;
import java.util.List;

public class OnOffController extends ControlItem {
    /**
     * Optional. Both state paths check it for null before calling.
     */
    private ChangeListener callback;
    /**
     * The button most recently created by either factory or bound in the overflow. Only this one
     * is recolored directly by resetState and onAttributeReport.
     */
    private ToggleButton toggleButton;

    /**
     * Last reported value. It stays false until a report arrives and after a reset.
     */
    private boolean on;
    /**
     * Whether a Bool has been received since the last reset. It gates background updates in the
     * bind methods.
     */
    private boolean reported;

    public OnOffController(Inventory.Application2 device, ResultCache controller) {
        super(device, controller);

        // add our listener
        ResultCache.CacheKey onKey = new ResultCache.CacheKey(device, (short) 6, (short) 0);

        controller.addListener(onKey, attributeListener);
        // Registering first, then asking for the cached value, means a value already held is shown
        // at once.
        controller.deliverCached(onKey, attributeListener);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        // 'close' the view from the controller
        ResultCache.CacheKey onKey = new ResultCache.CacheKey(device, (short) 6, (short) 0);

        controller.removeListener(onKey, attributeListener);
    }

    private final ResultCache.ResultListener attributeListener = new ResultCache.ResultListener() {

        @Override
        public void onResult(ResultCache.CacheKey key, DataType result) {
            if(result == null) {
                resetState();
            }
            else if(result.getTypeId() == 16) {
                onAttributeReport((Bool)result);
            }
            else {
                // State and views stay unchanged for such results.
                Log2.warn("OnOffClusterController", "Received invalid attribute: %s", result);
            }
        }
    };

    @Override
    public void setChangeListener(ChangeListener listener) {
        callback = listener;
    }

    @Override
    public boolean supportsPreview() {
        // A preview is offered only for a device known to be on.
        return reported && on;
    }

    /**
     * Shared by every button from both factories, so any of them sends the same toggle.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            sendToggle();
        }
    };

    private final OnOffViewFactory viewFactory = new OnOffViewFactory();
    private final OnOffOverflowFactory overflowFactory = new OnOffOverflowFactory();


    @Override
    public OnOffViewFactory getViewFactory() {
        return viewFactory;
    }

    @Override
    public OnOffOverflowFactory getHolderFactory() {
        return overflowFactory;
    }


    /**
     * Sends an on / off toggle to the device. The application will not try to guess what the new
     * state will be.
     */
    protected void sendToggle() {
        // Sends the packet built for this device through the main dispatcher. The shown code makes
        // no local state change here.
        ServiceLocator.getMainDispatcher().send(SimplePacket.create(device), null, null);
    }


    @Override
    public short getType() {
        return 6;
    }

    @Override
    public int getLayoutId() {
        return R.string.cluster_on_off;
    }

    @Override
    public boolean isChecked() {
        // Constant, independent of the on state.
        return true;
    }

    /**
     * Called when no attribute value is available for the device.
     */
    protected void resetState() {
        reported = false;
        on = false;

        if(callback != null) {
            // Listeners see false for an unknown state as well as for off.
            callback.onChange(device, this, false);
        }

        // The bind methods only touch the background when reported is true. Rebinding therefore
        // unchecks the buttons but leaves their colors, so only toggleButton gets the unknown
        // drawable below.
        overflowFactory.refresh();
        viewFactory.refresh();


        if(toggleButton != null) {
            ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

            toggleButton.setBackgroundDrawable(backgrounds.createUnknownDrawable());
        }
    }


    /**
     * Called when an attribute report is received with a possible change of the on /off state.
     */
    protected void onAttributeReport(Bool report) {
        // Set before notifying and refreshing, since every bind reads these fields.
        on = report.getValue();
        reported = true;

        if(callback != null) {
            callback.onChange(device, this, on);
        }

        // refreshButton and refresh both end in the overflow factory's fire().
        overflowFactory.refreshButton();
        viewFactory.refreshState();

        if(toggleButton != null) {
            ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

            // On uses the on drawable. Off uses a transparent one.
            toggleButton.setBackgroundDrawable(on ? backgrounds.createOnDrawable() : backgrounds.createTransparentDrawable());
        }
    }


    /// VIEW FACTORY ///////////////////////////////////////////////////////////////////////////////

    protected class OnOffViewFactory extends ControlViewFactory {
        // we need to keep track of all attached views to be able to refresh their state when the
        // value changes.
        private final List<ViewGroup> views = new LinkedList<>();

        @Override
        public View createView(DialogOpener opener, LayoutInflater inflater, ViewGroup parent, ViewState initialState, boolean active) {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.clustercontrolex_onoff, parent, false);
            // Each new inline view replaces the button held in toggleButton.
            toggleButton = (ToggleButton) layout.findViewById(R.id.button);
            // we handle the toggle on our own.
            toggleButton.setAutoToggle(false);
            toggleButton.setOnClickListener(clickListener);
            // Inactive views still show state but ignore clicks.
            toggleButton.setClickable(active);


            // we also want to handle some state which is kept by ourselves.
            bindButton(toggleButton);

            // The tag holds the button itself. rebindAll casts it back.
            layout.setTag(toggleButton);

            // add the layout to the view list
            views.add(layout);

            return layout;
        }


        @Override
        public void bindView(View view) {
            // Detached from refreshes, like in the other controllers.
            views.remove(view);
        }

        public void refresh() {
            // We iterate over all attached views and rebind their buttons.
            rebindAll();
        }

        protected void refreshState() {
            rebindAll();
        }

        /**
         * Before any report, only the checked state is set and the background is left as inflated.
         */
        private void bindButton(ToggleButton button) {
            button.setChecked(on);

            if(reported) {
                ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

                button.setBackgroundDrawable(on ? backgrounds.createOnDrawable() : backgrounds.createTransparentDrawable());
            }
        }

        /**
         * Re-applies the current fields to every tracked inline button.
         */
        private void rebindAll() {
            for(ViewGroup layout : views) {
                ToggleButton button = (ToggleButton) layout.getTag();

                bindButton(button);
            }
        }
    }


    /// HOLDER FACTORY /////////////////////////////////////////////////////////////////////////////

    protected class OnOffOverflowFactory extends ControlHolder {

        @Override
        public Object createData() {
            return null;
        }

        @Override
        public void bind(DialogOpener opener, Object holder, Object data, ClickListener listener, boolean active) {
            super.bind(opener, holder, data, listener, active);

            // The overflow button bound most recently becomes the directly recolored one.
            toggleButton = (ToggleButton) holder;


            toggleButton.setChecked(on);

            if(reported) {
                ColorBackgrounds backgrounds = ServiceLocator.getColorBackgrounds();

                toggleButton.setBackgroundDrawable(on ? backgrounds.createOnDrawable() : backgrounds.createTransparentDrawable());
            }


            toggleButton.setOnClickListener(clickListener);
            toggleButton.setClickable(active);
        }

        @Override
        public Object createView(LayoutInflater inflater, OverflowLayout parent, ViewGroup container) {
            // Uses a different layout from the inline view, whose root is the ToggleButton. That
            // button is also the holder passed to bind.
            toggleButton = (ToggleButton) inflater.inflate(R.layout.clustercontrol_onoff, parent, false);
            // we want to handle our state on our own.
            toggleButton.setAutoToggle(false);
            toggleButton.setChecked(on);
            parent.addView(toggleButton);

            return toggleButton;
        }

        public void refresh() {
            fire();
        }

        public void refreshButton() {
            overflowFactory.fire();
        }
    }
}
