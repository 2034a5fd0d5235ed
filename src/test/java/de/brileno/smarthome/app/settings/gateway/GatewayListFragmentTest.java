/*
 * Drives GatewayListFragment inside a bare AppCompatActivity under Robolectric and checks what its
 * RecyclerView lists. Rows come from two sources: gateways in the GatewayStore, and services
 * reported through the shadowed NsdManager, which discover feeds by calling the listeners the
 * fragment registered. longPress long-clicks a row's bound layout. The selection mode is then read
 * back by reflection on the actionMode field, so renaming that field breaks the test. Every helper
 * idles the main looper so that posted UI work lands before the next assertion.
 */
package de.brileno.smarthome.app.settings.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import app.databinding.AlarmActionDetailItemBinding;
import app.device2.ServiceLocator;
import app.devices.DeviceAdapter;
import app.gateway.GatewayStore;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.RecallScenesTest;
import gatewaystub.GatewayStandIn;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The gateway list of the new interface shows the stored gateway and one that NSD reports; a
 * long-press selects a row and the selection mode's remove deletes the stored gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class GatewayListFragmentTest {

    @Test
    public void listsStoredAndDiscoveredGatewaysAndRemovesSelected() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        // stop sits in the finally block, so it runs even when an assertion fails and the gateway
        // is not left running for later tests.
        try {
            RecallScenesTest.logOn(gateway);
            GatewayStore store = ServiceLocator.getStorageManager();
            // The gateway's directory is captured before removal so that the final checks can show
            // the row's removal deletes its files as well as its store entry.
            File files = store.getGatewayDirectory(store.getGateways().get(0));
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            GatewayListFragment fragment = new GatewayListFragment();
            // commitNow attaches the fragment synchronously, so its views and its NSD listeners
            // exist before discover looks them up.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

            // The discovered entry reuses the running gateway's port but has its own name and
            // serial 20240002, so it lists beside the stored one: 1 stored plus 1 discovered gives
            // 2.
            discover(host, "Second gateway", gateway.getPort(), "20240002");
            RecyclerView list = host.findViewById(R.id.gateway_list);
            assertEquals(2, list.getAdapter().getItemCount());

            longPress(list, 0);
            // The selection mode is only reachable through this field, so the field name here must
            // match the fragment's.
            Field selectionMode = GatewayListFragment.class.getDeclaredField("actionMode");
            selectionMode.setAccessible(true);
            ((ActionMode) selectionMode.get(fragment)).getMenu().performIdentifierAction(R.id.menu_scene_item_remove, 0);
            // Idling lets the work posted by the removal finish before the adapter is counted
            // again.
            shadowOf(Looper.getMainLooper()).idle();

            // Only the discovered row remains, and both the store entry and the directory captured
            // above are gone.
            assertEquals(1, list.getAdapter().getItemCount());
            assertNull(store.findGateway(gateway.getSerial()));
            assertFalse(files.exists());

            // The row that moved up into the removed one's place is selected by its long-press.
            longPress(list, 0);
            // Expecting 1 checks that the earlier selection of the removed row is not counted
            // alongside the new one.
            assertEquals(1, fragment.getSelectedCount());
            // The title is built as the count, a space, then the action_mode_selected string, here
            // "1 " followed by that string.
            assertEquals("1 " + host.getString(R.string.action_mode_selected),
                    ((ActionMode) selectionMode.get(fragment)).getTitle().toString());
        } finally {
            gateway.stop();
        }
    }

    /** A gateway whose serial (a long, as everywhere else) is past Int.MAX_VALUE is listed too. */
    @Test
    public void listsDiscoveredGatewayWithALongSerial() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GatewayListFragment()).commitNow();

        // 3000000001 is above Int.MAX_VALUE (2147483647), so the row appears only if the serial
        // attribute is parsed as a long; no gateway runs in this test, so only the listing is
        // checked, not the port.
        discover(host, "Gateway", 8888, "3000000001");
        assertEquals(1, ((RecyclerView) host.findViewById(R.id.gateway_list)).getAdapter().getItemCount());
    }

    /**
     * Imitates NSD finding and then resolving one gateway of the app's service type, with the
     * serial as a TXT attribute string. It calls the first discovery listener registered for that
     * type, then the first resolve listener for this service. If the fragment registered none,
     * get(0) throws and the test fails.
     */
    private static void discover(AppCompatActivity host, String name, int port, String serial) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(host.getString(R.string.gateway_service_type));
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(port);
        service.setAttribute("serial", serial);
        ShadowNsdManager nsd = Shadow.extract(host.getSystemService(NsdManager.class));
        nsd.getDiscoveryListeners(service.getServiceType()).get(0).onServiceFound(service);
        // The resolve listener is looked up only after onServiceFound, because the fragment is
        // expected to request resolution from there.
        nsd.getResolveListeners(service).get(0).onServiceResolved(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows must be DeviceAdapter view holders bound with AlarmActionDetailItemBinding, or the
     * casts throw. findViewHolderForAdapterPosition gives null for a row that is not laid out, so
     * position must be on screen.
     */
    private static void longPress(RecyclerView list, int position) {
        DeviceAdapter.DeviceViewHolder row = (DeviceAdapter.DeviceViewHolder) list.findViewHolderForAdapterPosition(position);
        ((AlarmActionDetailItemBinding) row.getBinding()).clickLayout.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
