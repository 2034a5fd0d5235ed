/*
 * Inflates R.xml.nav_graph with a NavController whose FragmentNavigator is registered by hand,
 * then walks from the start destination along routes built by the Directions classes. For each
 * route, follow looks up the action on the current destination, resolves the action's target node,
 * and checks the class name behind it. It also compares three key sets: the expected keys, the
 * route's Bundle and the target's declared arguments. Each follow returns its target, so chains
 * such as schedule list, then details, then weekdays check every hop in order.
 */
package directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.ActivityNavigator;
import androidx.navigation.NavAction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavDirections;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.FragmentNavigator;

import app.navigation.ActionAlarmDirections;
import app.navigation.DeviceListDirections;
import app.navigation.GatewayListDirections;
import app.picker.ScheduleConfigurationDetailsFragmentDirections;
import app.picker.ScheduleConfigurationListFragmentDirections;
import com.slv.smarthome.R;
import roomnavigation.RoomDeviceConfigurationListFragmentDirections;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The configuration host's graph (res/xml) takes every route of the Directions to its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavGraphTest {
    /**
     * Set by the test before follow is called; follow needs it to resolve action targets by id.
     */
    private NavGraph graph;

    /** Follows the route from a screen; the target declares just the arguments the route carries. */
    private NavDestination follow(NavDestination from, NavDirections route, String screen, String... keys) {
        NavAction action = from.getAction(route.getActionId());
        assertNotNull(from.getId() + " has route " + route, action);
        NavDestination to = graph.findNode(action.getDestinationId());
        // Fragment destinations are compared by fragment class. Any other target is cast to an
        // activity destination and compared by component class, so a destination of a third kind
        // fails with a cast exception.
        assertEquals(screen, to instanceof FragmentNavigator.Destination
                ? ((FragmentNavigator.Destination) to).getClassName()
                : ((ActivityNavigator.Destination) to).getComponent().getClassName());
        Bundle args = route.getArguments();
        // The keys are compared as sets, so order does not matter; passing no keys expects the
        // route's Bundle to be empty.
        assertEquals(new HashSet<>(Arrays.asList(keys)), args.keySet());
        // An argument the target declares but the route does not pass, or the reverse, fails here.
        assertEquals(args.keySet(), to.getArguments().keySet());
        return to;
    }

    @Test
    public void routesLeadToTheirScreensWithTheArgumentsTheyRead() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Only the fragment navigator is added; NavController supplies an ActivityNavigator
        // itself, which is how activity destinations such as Main inflate.
        NavController controller = new NavController(activity);
        controller.getNavigatorProvider().addNavigator(
                new FragmentNavigator(activity, activity.getSupportFragmentManager(), android.R.id.content));
        // The inflater needs a navigator for every destination type in the graph, which is why the
        // FragmentNavigator is added before inflating.
        graph = controller.getNavInflater().inflate(R.xml.nav_graph);
        // This prefix is shared by most expected class names; Main is written out in full because
        // it lies outside it.
        String app = "de.brileno.smarthome.app.";

        NavDestination menu = graph.findNode(graph.getStartDestination());
        assertEquals(app + "configuration.ConfigurationListFragment",
                ((FragmentNavigator.Destination) menu).getClassName());
        follow(menu, ConfigurationDirections.actionConfigurationMainListDestToMain(), "de.brileno.smarthome.activities.Main");
        follow(menu, ConfigurationDirections.configurationMainListDestToBasicConfigurationListDest(),
                app + "configuration.BasicConfigurationListFragment");

        NavDestination schedules = follow(menu, ConfigurationDirections.actionConfigurationMainListToConfigurationListFragment(),
                app + "configuration.schedule.ScheduleConfigurationListFragment");
        // 3 and "Morning" are sample values; follow checks only the keys scheduleID and title, not
        // their values.
        NavDestination details = follow(schedules, ScheduleConfigurationListFragmentDirections.actionToScheduleConfigurationDetailsFragment(3, "Morning"),
                app + "configuration.schedule.ScheduleConfigurationDetailsFragment", "scheduleID", "title");
        follow(details, ScheduleConfigurationDetailsFragmentDirections.actionToScheduleConfigurationWeekdaysFragment(3),
                app + "configuration.schedule.ScheduleConfigurationWeekdaysFragment", "scheduleID");

        NavDestination alarm = follow(menu, ConfigurationDirections.configurationMainListDestToConfigurationDeviceListDest(),
                app + "config.alarm.AlarmConfigurationDeviceListFragment");
        follow(alarm, DeviceListDirections.toDeviceDetailListDest(7, "Keypad"),
                app + "config.alarm.AlarmConfigurationDeviceDetailListFragment", "deviceID", "title");
        NavDestination gateway = follow(alarm, DeviceListDirections.toGatewayListDest(1, "Gateway"),
                app + "config.alarm.AlarmConfigurationGatewayListFragment", "deviceID", "title");
        NavDestination actions = follow(gateway, GatewayListDirections.toActionListDest(2, "Fire alarm"),
                app + "config.alarm.AlarmConfigurationActionListFragment", "actionID", "title");
        // blacklist is an int array argument, given one element here.
        follow(actions, ActionAlarmDirections.toScenesSelectionListDest(new int[] {4}),
                app + "config.scenes.ConfigurationScenesSelectionListFragment", "blacklist");

        // The room list is not reached from the start destination in this test; it is found by its
        // own id, and the route is followed from there.
        NavDestination room = follow(graph.findNode(R.id.room_configuration_list_dest),
                RoomConfigurationDirections.roomConfigurationListDestToRoomDetailDest(5, "Kitchen"),
                app + "configuration.RoomDeviceConfigurationListFragment", "roomID", "title");
        follow(room, RoomDeviceConfigurationListFragmentDirections.actionRoomDeviceConfigurationListToAddConfigurationList(),
                app + "configuration.RoomDeviceAddConfigurationListFragment");
    }
}
