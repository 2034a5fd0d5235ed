/*
 * Tests gateway enrolment end to end against a GatewayStandIn that each test starts on a free port
 * with PIN 4711 and stops afterwards. enterAddress and enterPin click through the gateway list's
 * FAB, the by-IP row and the tagged dialog fragments. dialog idles the main looper first, so the
 * fragment transactions are committed before a fragment is looked up. Pairing and logging on run
 * on network threads, so every wait goes through await, which pumps the main looper until its
 * condition holds or 30 seconds pass. The other activity tests use enterPin and await as well.
 */
package de.brileno.smarthome.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import app.device2.ServiceLocator;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import gatewaystub.GatewayStandIn;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding a gateway as a user does on the gateway list: FAB, "by IP" row, "127.0.0.1:port", the PIN;
 * the app pairs, logs on, loads the inventory and opens Main. A new gateway list with the one
 * stored gateway logs on again by itself. A wrong PIN or an unreachable address ends in the
 * enrolment-failed dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class AddGatewayTest {
    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back. The inventory path
        // is relative to the working directory.
        gateway = new GatewayStandIn(0, "4711", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void addByAddressPairsLogsOnAndOpensMain() throws Exception {
        GatewaySelector screen = enterAddress("127.0.0.1:" + gateway.getPort());
        enterPin(screen, "4711");
        // The pairing reply arrives on another thread, so the test waits for Main to be started
        // instead of checking at once.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(1, gateway.getPairedCount());
        assertEquals(1, gateway.getLoggedOnCount());
        // A non-empty device list shows that the inventory was loaded from the gateway before Main
        // opened.
        assertFalse(ServiceLocator.getInventoryManager().getCurrentInventory().devices.isEmpty());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, next).setup();
        await(() -> main.get().buildingControlIndicator.getVisibility() == View.VISIBLE);

        // back on the home screen leaves the app and closes the session; the next start connects
        // the one stored gateway without a tap
        main.get().onBackPressed();
        main.pause().stop().destroy();
        await(() -> gateway.getLoggedOnCount() == 0);
        GatewaySelector again = Robolectric.buildActivity(GatewaySelector.class).setup().get();
        // With one stored gateway, a new list logs on and starts Main without a tap. Both
        // conditions are awaited together because they come from different threads.
        await(() -> gateway.getLoggedOnCount() == 1 && shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The address entered once more while the first entry waits for its PIN: the first pairing goes on. */
    @Test
    public void addressEnteredAgainWhilePairingIsIgnored() throws Exception {
        GatewaySelector screen = enterAddress("127.0.0.1:" + gateway.getPort());
        // Waiting for the PIN dialog makes the second entry fall while the first pairing is still
        // open.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("pin-entry") != null);
        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.listentry_add_facility_manually_by_ip).performClick();
        Dialog dialog = dialog(screen, "gateway-address");
        ((TextView) dialog.findViewById(R.id.dialog_ip_address_ip)).setText("127.0.0.1:" + gateway.getPort());
        dialog.findViewById(android.R.id.button1).performClick();

        // Only one PIN is entered, and one pairing at the gateway shows that the second address
        // did not start its own.
        enterPin(screen, "4711");
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, gateway.getPairedCount());
    }

    @Test
    public void wrongPinShowsEnrolmentFailed() throws Exception {
        GatewaySelector screen = enterAddress("127.0.0.1:" + gateway.getPort());
        // 1111 differs from the gateway's PIN 4711, so the gateway refuses the pairing.
        enterPin(screen, "1111");
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("assign-failed") != null);
        assertEquals(0, gateway.getPairedCount());
        assertTrue(ServiceLocator.getStorageManager().getGateways().isEmpty());
    }

    @Test
    public void unreachableAddressShowsEnrolmentFailed() throws Exception {
        int port;
        // Binding port 0 on loopback and closing the socket when the try ends leaves a port with
        // nothing listening, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        GatewaySelector screen = enterAddress("127.0.0.1:" + port);
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("assign-failed") != null);
        // The failure comes before any PIN prompt.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("pin-entry"));
    }

    /**
     * The user's steps on a fresh gateway list: back out of the Play services notice (there are
     * none here), FAB, "by IP" row, the address, OK.
     */
    private static GatewaySelector enterAddress(String address) {
        GatewaySelector screen = Robolectric.buildActivity(GatewaySelector.class).setup().get();
        // The latest dialog is taken to be the Play services notice, and the assertion checks that
        // backing out closed it.
        Dialog playServices = ShadowDialog.getLatestDialog();
        playServices.onBackPressed();
        assertFalse(playServices.isShowing());

        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.listentry_add_facility_manually_by_ip).performClick();
        Dialog dialog = dialog(screen, "gateway-address");
        ((TextView) dialog.findViewById(R.id.dialog_ip_address_ip)).setText(address);
        dialog.findViewById(android.R.id.button1).performClick();
        return screen;
    }

    static void enterPin(GatewaySelector screen, String pin) throws InterruptedException {
        // The PIN dialog appears only after the gateway answers, so the test waits for it before
        // reading it.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("pin-entry") != null);
        Dialog dialog = dialog(screen, "pin-entry");
        ((TextView) dialog.findViewById(android.R.id.edit)).setText(pin);
        dialog.findViewById(android.R.id.button1).performClick();
    }

    private static Dialog dialog(GatewaySelector screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the assertion's message, so a failure names the dialog that was missing.
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    /** Runs the main looper until the condition holds; the network runs on its own threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 30 seconds, idling the main looper each time so that results
        // posted from other threads reach the views.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
