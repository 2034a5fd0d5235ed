/*
 * Ties each screen to the inventory manager only while it is resumed. onResume registers as an
 * observer and takes the current valid model; onPause unregisters and drops the model. Observer
 * callbacks are posted with runOnUiThread, and every path ends in setModel, so the hooks run on
 * the UI thread. setModel keeps a fixed hook order: the old model is released (onModelReleased,
 * then releaseData) before a new one is announced (onModelReady, loadData, onInventoryChanged).
 * Subclasses override the empty hooks and retainState.
 */
package app.inventory;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import app.inventory2.InventoryManager;
import app.inventory2.NetworkModel;

/**
 * Base of the app's screens. While a screen is resumed it is handed the current inventory model
 * (networkModel): onModelReady and loadData run when a model becomes available, onModelReleased
 * and releaseData before it goes away.
 */
public class BaseActivity extends AppCompatActivity implements InventoryManager.InventoryObserver {

    /** The current inventory model, or null while there is none. */
    public NetworkModel networkModel;

    /** The app's connection to its gateway; a screen that ends the app closes it. */
    public final Session session = new Session();

    /**
     * Being static, it holds no reference to the activity; close acts on the process-wide
     * connection manager, not on one screen.
     */
    public static final class Session {
        /** Ends the connection to the current gateway. */
        public void close() {
            ServiceLocator.getConnectionManager().clearGateway();
        }
    }

    public void setContentLayout(int layoutId) {
        setContentView(layoutId);
    }

    /**
     * Same as setContentLayout; both names end in setContentView.
     */
    public void setLayout(int layoutId) {
        setContentLayout(layoutId);
    }

    public void onModelReady() {
    }

    public void onModelReleased() {
    }

    public void loadData() {
    }

    public void releaseData() {
    }

    public void onRefresh() {
    }

    /** Runs while resumed each time another inventory model becomes current. */
    public void onInventoryChanged() {
    }

    /** The inventory of the current valid model, or null while there is none. */
    public Inventory getInventory() {
        // A null valid model gives null here instead of a call to getProject.
        NetworkModel model = ServiceLocator.getInventoryManager().getValidInventory();
        return model == null ? null : model.getProject();
    }

    public FragmentManager getDialogManager() {
        return getSupportFragmentManager();
    }

    /** The object that retainState returned before the last configuration change. */
    public Object getRetainedState() {
        return getLastCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change. */
    public Object retainState() {
        return null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return retainState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InventoryManager manager = ServiceLocator.getInventoryManager();
        // The observer is added before the current model is read, so a model that arrives in
        // between still reaches this screen through onInventoryReady.
        manager.addObserver(this);
        setModel(manager.getValidInventory());
    }

    @Override
    protected void onPause() {
        ServiceLocator.getInventoryManager().removeObserver(this);
        // setModel(null) runs the release hooks, so a paused screen holds no model and the next
        // resume always starts from null.
        setModel(null);
        super.onPause();
    }

    @Override
    public void onInventoryReady(InventoryManager manager, long serial, final NetworkModel inventory) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The model passed in is used as is; the serial is not looked at.
                setModel(inventory);
            }
        });
    }

    @Override
    public void onAvailabilityChanged(final InventoryManager manager, boolean available) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The available flag is not used; the manager's current valid model decides, and a
                // null model releases the screen's model.
                setModel(manager.getValidInventory());
            }
        });
    }

    private void setModel(NetworkModel model) {
        // The same object again, including null twice, does nothing, so repeated callbacks do not
        // reload data.
        if (model == networkModel)
            return;
        if (networkModel != null) {
            // The release hooks run while networkModel still refers to the old model, so
            // subclasses can read it; it is cleared only afterwards.
            onModelReleased();
            releaseData();
            networkModel = null;
        }
        if (model != null) {
            // networkModel is set before the hooks, so onModelReady, loadData and
            // onInventoryChanged all see the new model.
            networkModel = model;
            onModelReady();
            loadData();
            onInventoryChanged();
        }
    }
}
