package de.brileno.smarthome.app.config.alarm;

import static de.brileno.smarthome.activities.RecallScenesTest.await;
import static de.brileno.smarthome.activities.RecallScenesTest.logOn;
import static de.brileno.smarthome.app.configuration.ConfigurationMenuTest.current;
import static de.brileno.smarthome.app.configuration.ConfigurationMenuTest.row;
import static de.brileno.smarthome.app.configuration.ConfigurationMenuTest.started;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.AlarmActionDetailItemBinding;
import app.model.ListItem;
import com.slv.smarthome.R;
import de.brileno.smarthome.StartTest;
import de.brileno.smarthome.activities.Main;
import de.brileno.smarthome.activities.MainActivity;
import de.brileno.smarthome.app.config.scenes.ConfigurationScenesSelectionListFragment;
import gatewaystub.GatewayStandIn;
import java.nio.file.Path;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The alarm configuration from Main's configuration button and the menu's alarm system row, logged
 * on to the stand-in gateway: a scene added to an alarm mode through the scene picker and a new
 * keypad PIN are saved in the gateway's inventory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.NativeApp.class)
public class AlarmConfigurationTest {
    private GatewayStandIn gateway;
    private MainActivity host;

    @Before
    public void openAlarmSystemList() throws Exception {
        gateway = new GatewayStandIn(0, "1234", Path.of("stubs/gateway/inventory.xml"));
        gateway.start();
        logOn(gateway);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_configure).performClick();
        host = (MainActivity) started(main, MainActivity.class);
        // The Bindings row shows that the menu list is populated; scrollToPosition(5) then brings
        // the alarm system row into view for the next lookup.
        await(() -> row(host, "Bindings"));
        ((RecyclerView) current(host).getView().findViewById(R.id.configuration_base_list)).scrollToPosition(5);
        await(() -> row(host, "Alarm system")).performClick();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void sceneAddedToAlarmModeIsSaved() throws Exception {
        // The gateway entry is matched by its icon resource instead of a title or id.
        tap(AlarmConfigurationDeviceListFragment.class, item -> item.getIconRes() == R.drawable.ic_gateway);
        tap(AlarmConfigurationGatewayListFragment.class, item -> item.getId() == 1); // burglar alarm (sensor)
        // tap has already clicked, but the next fragment arrives through navigation. This wait
        // keeps the FAB lookup from running against the old screen.
        await(() -> screen() instanceof AlarmConfigurationActionListFragment ? 1 : null);

        // The FAB opens the scene picker, which tap then waits for as
        // ConfigurationScenesSelectionListFragment.
        screen().getView().findViewById(R.id.alarm_configuration_action_list_fab).performClick();
        tap(ConfigurationScenesSelectionListFragment.class, item -> item.getId() == 1); // "Evening"
        shadowOf(host).clickMenuItem(R.id.configuration_scenes_selection_menu_save);
        await(() -> screen() instanceof AlarmConfigurationActionListFragment ? 1 : null);
        shadowOf(host).clickMenuItem(R.id.alarm_configuration_menu_save);
        // All whitespace is stripped before matching, so the expected text is written without
        // spaces: an actions element for mode 1 holding scene 1.
        await(() -> gateway.getInventoryXml().replaceAll("\\s", "").contains("<actionsmode=\"1\"><sceneid=\"1\"/></actions>") ? 1 : null);
    }

    @Test
    public void keypadPinChangeIsSaved() throws Exception {
        tap(AlarmConfigurationDeviceListFragment.class, item -> "Keypad".equals(item.getMTitle()));
        tap(AlarmConfigurationDeviceDetailListFragment.class, item -> item.getType() == 0x0002); // the PIN row
        // The dialog is added under this tag to the current fragment's parent manager. getDialog
        // stays null until the fragment has built its dialog, hence the second await.
        DialogFragment dialog = (DialogFragment) await(() -> screen().getParentFragmentManager().findFragmentByTag("changePinCodeDialog"));
        Dialog pin = await(dialog::getDialog);
        ((EditText) pin.findViewById(R.id.dialog_pin_code_code)).setText("1470");
        ((AlertDialog) pin).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close after the positive button, so the PIN has been handed back
        // before the save.
        await(() -> pin.isShowing() ? null : 1);
        shadowOf(host).clickMenuItem(R.id.alarm_configuration_menu_save);
        await(() -> gateway.getInventoryXml().contains("<ace-code>1470</ace-code>") ? 1 : null);
        // The keypad's warning action (armed away, no alarm during the entry and exit delays) stays.
        String keypad = gateway.getInventoryXml().split("<ias-cie>")[1].replaceAll("(?s).*?id=\"13\">(.*?)</device>.*", "$1");
        // keypad doubles as the assertion message, so a failure prints the extracted element.
        assertTrue(keypad, keypad.contains("type=\"ias-wd\"") && keypad.contains("armed-away=\"0x3\"")
                && keypad.contains("entry-away=\"0x0\""));
    }

    /** The graph's current screen. */
    private Fragment screen() {
        return current(host);
    }

    /** Taps the first row of that screen's list whose item matches, once the screen shows it (scrolling down). */
    private void tap(Class<?> shown, Predicate<ListItem> which) throws InterruptedException {
        AlarmActionDetailItemBinding row = await(() -> {
            // The view is treated as the list only once the current fragment has the expected
            // class; until then the supplier returns null and await keeps idling.
            RecyclerView list = shown.isInstance(screen()) ? (RecyclerView) screen().getView() : null;
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // Each row carries its binding under R.id.dataBinding; rows whose item is still
                // null are skipped.
                AlarmActionDetailItemBinding binding = (AlarmActionDetailItemBinding) list.getChildAt(i).getTag(R.id.dataBinding);
                if (binding.item != null && which.test(binding.item)) return binding;
            }
            // No laid-out row matched, so the list scrolls half its height and the next round
            // looks again; await's 3000-round limit bounds the scrolling.
            if (list != null) list.scrollBy(0, list.getHeight() / 2);
            return null;
        });
        // Clicks the row's clickLayout rather than the row view itself.
        row.clickLayout.performClick();
    }
}
