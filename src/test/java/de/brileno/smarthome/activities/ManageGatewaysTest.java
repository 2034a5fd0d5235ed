/*
 * Tests gateway management in the gateway list. openSitesFromSettings logs on to a GatewayStandIn,
 * goes through Main's settings button and Settings' second row, and keeps the activity controller
 * in sites so a test can drive its lifecycle later. The remove and install-code tests long-press
 * the stored gateway and act on the selection menu, which they read through the private actionMode
 * field. The QR test feeds a camera frame and a relay address through system properties, which
 * @After clears. The discovery test calls the listeners the screen registered with the shadow
 * NsdManager directly.
 */
package de.brileno.smarthome.activities;

import static de.brileno.smarthome.activities.AddGatewayTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import app.device2.ServiceLocator;
import app.gateway.Gateway;
import app.gateway.GatewayStore;
import app.gateway.IcHash;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.qrscanner.BarcodeCaptureActivity;
import de.brileno.smarthome.qrscanner.BarcodeCaptureActivityTest;
import gatewaystub.GatewayStandIn;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Settings' "sites" row opens the gateway list in real-time configuration mode; there the stored
 * gateway is removed or gets its install code, a gateway is added from its QR code, and one that
 * NSD reports pairs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class ManageGatewaysTest {
    /** An install code with its CRC, as printed on a gateway. */
    private static final String CODE = "83FED3407A939723A5C639B26916D505C3B5";
    /**
     * Holds the camera frame file for the QR test; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GatewayStandIn gateway;
    /**
     * openSitesFromSettings sets this field; only the tests that open the list through Settings
     * use it.
     */
    private ActivityController<GatewaySelector> sites;

    @Before
    public void startGateway() throws Exception {
        // Port 0 picks a free port, and the PIN 1234 matches what the pairing tests enter.
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
        // System properties live for the whole JVM, so the ones the QR test sets are cleared here
        // to keep them from later tests.
        System.clearProperty("shnative.relay");
        System.clearProperty("camera.frame");
    }

    @Test
    public void settingsOpensGatewayListForRealTimeConfiguration() throws Exception {
        GatewaySelector screen = openSitesFromSettings();

        // the one stored gateway is listed, and not connected again by itself
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getCount());
        // In real-time configuration mode the list does not log on by itself, unlike the fresh
        // start in AddGatewayTest.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void removeStoredGateway() throws Exception {
        GatewaySelector screen = openSitesFromSettings();
        ListView list = screen.findViewById(android.R.id.list);
        Gateway stored = ServiceLocator.getStorageManager().getGateways().get(0);
        // The gateway's own directory, which removal is expected to delete together with the
        // stored entry.
        File files = ServiceLocator.getStorageManager().getGatewayDirectory(stored);
        assertTrue(files.isDirectory());

        // The listener is called directly with a null view and position 0, the one stored row, to
        // start selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        selectionMode(screen).getMenu().performIdentifierAction(R.id.remove, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the dialog's positive button, which confirms the removal.
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("confirm-delete");
        confirm.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        assertFalse(files.exists());
        assertTrue(ServiceLocator.getStorageManager().getGateways().isEmpty());

        // left and come back to with no gateway in use: the list stays, with nothing to connect
        sites.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(ServiceLocator.getConnectionManager().isSessionActive());
    }

    @Test
    public void setInstallCodeOfStoredGateway() throws Exception {
        GatewaySelector screen = openSitesFromSettings();
        ListView list = screen.findViewById(android.R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        selectionMode(screen).getMenu().performIdentifierAction(R.id.install_code, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("install-code");
        ((TextView) dialog.getDialog().findViewById(android.R.id.edit)).setText(CODE);
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // kept in the app's files as the hash that the QR code path makes and the remote tunnel sends
        IcHash expected = new IcHash();
        expected.update(HexFormat.of().parseHex(CODE));
        // A new GatewayStore on the activity's context looks up the stored gateway by its serial.
        Gateway stored = new GatewayStore(screen).findGateway(gateway.getSerial());
        assertArrayEquals(expected.getHash(), stored.getIcHash().getHash());
    }

    @Test
    public void qrCodeAddsGateway() throws Exception {
        gateway.setEnrollModes(3);
        gateway.setInstallCode(HexFormat.of().parseHex(CODE));
        System.setProperty("shnative.relay", "127.0.0.1:" + gateway.getPort());
        // The QR payload joins "G1", the serial and the install code with semicolons. The frame
        // file is created in the temporary folder.
        BarcodeCaptureActivityTest.showCamera("G1;" + gateway.getSerial() + ";" + CODE, folder.newFile("frame.png"));

        GatewaySelector screen = Robolectric.buildActivity(GatewaySelector.class).setup().get();
        screen.findViewById(R.id.fab).performClick();
        screen.findViewById(R.id.listentry_add_facility_by_barcode).performClick();
        // The scan intent is both the camera activity's start intent and the request that its
        // result is matched to when it is handed back.
        Intent scan = shadowOf(screen).getNextStartedActivity();
        BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // Idling lets the camera activity read the frame and set its result before the result is
        // forwarded.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, gateway.getPairedCount());
        assertNotNull(ServiceLocator.getStorageManager().findGateway(gateway.getSerial()).getIcHash());
        // Adding from the QR code stores the gateway, so the list now shows one row.
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void discoveredGatewayShowsAndPairs() throws Exception {
        GatewaySelector screen = Robolectric.buildActivity(GatewaySelector.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);

        // the host's NSD reports the stand-in to the app's browse and resolves it
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Gateway stand-in");
        service.setServiceType(screen.getString(R.string.gateway_service_type));
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(gateway.getPort());
        service.setAttribute("serial", String.valueOf(gateway.getSerial()));
        service.setAttribute("description", "Gateway stand-in");
        service.setAttribute("location", "Test bench");
        // The shadow keeps the listeners the screen registered. get(0) takes the first discovery
        // listener for this service type and the first resolve listener for this service.
        ShadowNsdManager nsd = Shadow.extract(screen.getSystemService(NsdManager.class));
        nsd.getDiscoveryListeners(service.getServiceType()).get(0).onServiceFound(service);
        nsd.getResolveListeners(service).get(0).onServiceResolved(service);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getCount());
        // A null convertView makes the adapter build a fresh row to inspect.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.list_item_description)).getText().toString()
                .startsWith("S/N " + gateway.getSerial()));
        // its indicator opens the gateway's web page
        row.findViewById(R.id.list_item_indicator2).performClick();
        assertEquals("http://" + service.getHost().getHostAddress(), shadowOf(screen).getNextStartedActivity().getDataString());

        // A tap on the discovered row starts pairing, which asks for the PIN.
        shadowOf(list).performItemClick(0);
        AddGatewayTest.enterPin(screen, "1234");
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, gateway.getPairedCount());
        assertNotNull(ServiceLocator.getStorageManager().findGateway(gateway.getSerial()));
    }

    private static ActionMode selectionMode(GatewaySelector screen) throws Exception {
        // The selection mode is kept in a private field, read here by reflection. It is null if no
        // long press started one.
        Field field = GatewaySelector.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(screen);
    }

    /** Logged on to the stand-in: Main's settings button, then Settings' "sites" row. */
    private GatewaySelector openSitesFromSettings() throws Exception {
        RecallScenesTest.logOn(gateway);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        Settings list = Robolectric.buildActivity(Settings.class, settings).setup().get();
        // The Settings list puts dividers between rows, so position 2 is the second row.
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(2); // rows 0, 2; dividers between
        Intent sites = shadowOf(list).getNextStartedActivity();
        assertEquals(GatewaySelector.class.getName(), sites.getComponent().getClassName());
        // The rt-cfg extra puts the gateway list in real-time configuration mode.
        assertTrue(sites.getBooleanExtra("rt-cfg", false));
        this.sites = Robolectric.buildActivity(GatewaySelector.class, sites).setup();
        // Idling runs the list's posted start-up work before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return this.sites.get();
    }
}
