/*
 * Gives the navigation action from a room's device list to the add-configuration list. The
 * returned directions carry only the action id and no arguments, for NavController.navigate.
 */
package roomnavigation;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

/**
 * Directions leaving one room's device list: on to the devices that can be added to it.
 */
public class RoomDeviceConfigurationListFragmentDirections {
  @NonNull
  public static NavDirections actionRoomDeviceConfigurationListToAddConfigurationList() {
    return new ActionOnlyNavDirections(R.id.action_roomDeviceConfigurationList_to_addConfigurationList);
  }
}
