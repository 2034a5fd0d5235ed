/*
 * Builds the navigation action that leads to a scenes selection list, carrying an int array
 * argument named "blacklist". A static factory creates a ToScenesSelectionListDest, whose
 * constructor stores the array in a string-keyed map; getArguments copies it into a Bundle for the
 * target destination, and getActionId names the action resource the navigation controller follows.
 */
package app.navigation;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.Arrays;
import java.util.HashMap;

public class ActionAlarmDirections {
  public static ToScenesSelectionListDest toScenesSelectionListDest(int[] blacklist) {
    return new ToScenesSelectionListDest(blacklist);
  }

  public static class ToScenesSelectionListDest implements NavDirections {
    /**
     * Raw map from argument name to value; the constructor fills it, and getters, equals and
     * hashCode read it back by the same key strings.
     */
    public final HashMap arguments = new HashMap();

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The key is present after construction, because the constructor rejects a null array before
      // storing it.
      if (arguments.containsKey("blacklist")) {
        __result.putIntArray("blacklist", (int[]) arguments.get("blacklist"));
      }
      return __result;
    }

    public int[] getBlacklist() {
      return (int[]) arguments.get("blacklist");
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ToScenesSelectionListDest that = (ToScenesSelectionListDest) object;
      if (arguments.containsKey("blacklist") != that.arguments.containsKey("blacklist")) {
        return false;
      }
      if (getBlacklist() != null ? !getBlacklist().equals(that.getBlacklist()) : that.getBlacklist() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Arrays.hashCode hashes the array contents, which are then combined with the action id
      // using the 31 multiplier, starting from 1.
      result = 31 * result + (Arrays.hashCode(getBlacklist()));
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAlarmConfigurationActionListDestToConfigurationScenesSelectionListDest(actionId="
          + getActionId() + "){"
          + "blacklist=" + getBlacklist()
          + "}";
    }

    public ToScenesSelectionListDest(int[] blacklist) {
      if (blacklist == null) {
        throw new IllegalArgumentException("Argument \"blacklist\" is marked as non-null but was passed a null value.");
      }
      arguments.put("blacklist", blacklist);
    }

    @Override
    public int getActionId() {
      return R.id.action_alarm_configuration_action_list_dest_to_configuration_scenes_selection_list_dest;
    }
  }
}
