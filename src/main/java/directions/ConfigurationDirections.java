/*
 * Builds navigation actions out of the configuration menu. Each method wraps one action id in an
 * ActionOnlyNavDirections, so the destination gets an empty argument bundle.
 */
package directions;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

/**
 * Directions leaving the configuration menu. None of its routes carries an argument.
 */
public class ConfigurationDirections {
  @NonNull
  public static NavDirections actionConfigurationMainListDestToMain() {
    return new ActionOnlyNavDirections(R.id.action_configuration_main_list_dest_to_main);
  }

  /**
   * This method name lacks the action prefix its neighbours have, while the id it uses keeps it,
   * so callers must use the name as written.
   */
  @NonNull
  public static NavDirections configurationMainListDestToBasicConfigurationListDest() {
    return new ActionOnlyNavDirections(R.id.action_configuration_main_list_dest_to_basic_configuration_list_dest);
  }

  @NonNull
  public static NavDirections actionConfigurationMainListToConfigurationListFragment() {
    return new ActionOnlyNavDirections(R.id.action_configuration_main_list_to_configuration_list_fragment);
  }

  @NonNull
  public static NavDirections configurationMainListDestToConfigurationDeviceListDest() {
    return new ActionOnlyNavDirections(R.id.action_configuration_main_list_dest_to_configuration_device_list_dest);
  }
}
