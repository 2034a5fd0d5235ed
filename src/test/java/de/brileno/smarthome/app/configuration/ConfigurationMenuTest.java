package de.brileno.smarthome.app.configuration;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.Main;
import de.brileno.smarthome.activities.MainActivity;
import de.brileno.smarthome.activities.NetworkDiscovery;
import de.brileno.smarthome.app.config.rooms.ConfigDefineRooms;
import de.brileno.smarthome.app.config.rooms.RoomSelectionFragment;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * From Main, logged on to the stand-in gateway: the configuration button opens the configuration
 * host with its menu; the basic menu opens the rooms editor, opens the network for joining and
 * shows the device search; leaving it, its view model stops listening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ConfigurationMenuTest {
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        // the wall switch (device 12) is in no room yet
        gateway.updateInventory(doc -> {
            // getElementsByTagName returns a live list, and removing a node shrinks it, so the
            // loop runs backwards to avoid skipping the element after a removed one.
            NodeList devices = doc.getElementsByTagName("device");
            for (int i = devices.getLength() - 1; i >= 0; i--) {
                Element device = (Element) devices.item(i);
                // Only a device with id 12 whose parent is a location is removed; other elements
                // carrying that id stay.
                if (device.getParentNode().getNodeName().equals("location") && device.getAttribute("id").equals("12"))
                    device.getParentNode().removeChild(device);
            }
        });
        // Logs on before any activity is built, so Main starts with a session.
        logOn(gateway);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void configureButtonShowsMenuAndBasicMenuOpensRooms() throws Exception {
        MainActivity host = basicMenu();
        row(host, "Rooms").performClick();
        ConfigDefineRooms rooms = (ConfigDefineRooms) started(host, ConfigDefineRooms.class);

        // the kitchen shows its two devices; the switch is added to it and saved on the gateway
        ListView list = rooms.findViewById(android.R.id.list);
        // Finds the kitchen by its Location description and clicks it without a view. If there is
        // no kitchen, nothing is clicked and the count check below fails.
        for (int i = 0; i < list.getCount(); i++)
            if ("Kitchen".equals(((Inventory.Location) list.getItemAtPosition(i)).description))
                list.performItemClick(null, i, i);
        ListView devices = rooms.findViewById(R.id.listComponents);
        assertEquals(2, devices.getCount());
        shadowOf(rooms).clickMenuItem(R.id.edit);
        // Polls until edit mode has installed the list's long-click listener; the method reference
        // returns null until then.
        await(devices::getOnItemLongClickListener);
        shadowOf(rooms).clickMenuItem(R.id.add_device);
        RoomSelectionFragment picker = (RoomSelectionFragment) await(() -> {
            // Idles the main looper on each poll so the dialog fragment's transaction commits
            // before the tag lookup.
            shadowOf(Looper.getMainLooper()).idle();
            return rooms.getSupportFragmentManager().findFragmentByTag("dialog-dev-select");
        });
        picker.selectItem(0, 0);
        shadowOf(rooms).clickMenuItem(R.id.save);
        await(() -> kitchen().contains("id=\"12\"") ? 1 : null);
        assertEquals(3, devices.getCount());
    }

    @Test
    public void openingTheNetworkReachesTheGatewayAndTheRowShowsIt() throws Exception {
        MainActivity host = basicMenu();
        row(host, "Open network").performClick();
        // The row's label changes to "Close network" once the open state is shown, which ends the
        // wait.
        await(() -> row(host, "Close network"));
        assertEquals(1, gateway.getOpenNetworks().size());

        // the device search: its state is read from the gateway (0x34), its button starts it
        row(host, "Discover devices").performClick();
        NetworkDiscovery discovery = (NetworkDiscovery) started(host, NetworkDiscovery.class);
        await(() -> "Device discovery is off".contentEquals(discovery.stateText.getText()) ? 1 : null);
        discovery.triggerButton.performClick();
        await(() -> "Searching for devices…".contentEquals(discovery.stateText.getText()) ? 1 : null);

        // back to the menu: the basic menu's view model no longer hears the open networks
        Set<?> listeners = ServiceLocator.getGroupMembershipManager().listeners;
        int listening = listeners.size();
        host.onBackPressed();
        await(() -> row(host, "Bindings"));
        assertEquals(listening - 1, listeners.size());
    }

    /** The gateway's kitchen element. */
    private String kitchen() {
        String xml = gateway.getInventoryXml();
        // Takes the text from the kitchen's description attribute to its closing location tag. If
        // no kitchen exists, indexOf gives -1 and substring throws.
        int at = xml.indexOf("description=\"Kitchen\"");
        return xml.substring(at, xml.indexOf("</location>", at));
    }

    /** Main's configuration button, then the menu's basic row. */
    private MainActivity basicMenu() throws Exception {
        // setup runs create, start and resume, so the configure button can be clicked at once.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_configure).performClick();
        MainActivity host = (MainActivity) started(main, MainActivity.class);
        await(() -> row(host, "Bindings"));
        row(host, "Basic configuration").performClick();
        // Waits until the shown fragment is the basic list and its rooms row is laid out.
        await(() -> current(host) instanceof BasicConfigurationListFragment ? row(host, "Rooms") : null);
        return host;
    }

    public static Activity started(Activity from, Class<? extends Activity> type) {
        // Takes the next started intent from the shadow, checks its target class, and builds that
        // activity from the same intent so its extras are kept.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static Fragment current(MainActivity host) {
        // Idles first so pending navigation commits before the primary navigation fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The shown configuration list's row text of that title. */
    public static TextView row(MainActivity host, String title) {
        Fragment screen = current(host);
        // Returns null while navigation is switching screens or the view is not created yet, and
        // await keeps polling.
        if (screen == null || screen.getView() == null) return null;
        RecyclerView list = screen.getView().findViewById(R.id.configuration_base_list);
        // Only the row views the RecyclerView has attached are searched, so a row that is not laid
        // out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView found = find(list.getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the title.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
