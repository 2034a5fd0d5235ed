/*
 * Builds the navigation action from a gateway list to an action list, carrying an int actionID and
 * a non-null String title. The factory returns a ToActionListDest whose constructor fills a
 * string-keyed map; getArguments copies it into a Bundle, and equals and hashCode combine both
 * arguments with the action resource id.
 */
package app.navigation;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.HashMap;

public class GatewayListDirections {
  public static ToActionListDest toActionListDest(int actionID, String title) {
    return new ToActionListDest(actionID, title);
  }

  public static class ToActionListDest implements NavDirections {
    public final HashMap arguments = new HashMap();

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("actionID")) {
        __result.putInt("actionID", (Integer) arguments.get("actionID"));
      }
      if (arguments.containsKey("title")) {
        __result.putString("title", (String) arguments.get("title"));
      }
      return __result;
    }

    /**
     * getActionID returns the argument stored under "actionID", while getActionId below returns
     * the navigation action's resource id; the two names differ only in the case of the final
     * letter.
     */
    public int getActionID() {
      return (Integer) arguments.get("actionID");
    }

    public String getTitle() {
      return (String) arguments.get("title");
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
      ToActionListDest that = (ToActionListDest) object;
      // Presence, value and action id are compared in that order, and a mismatch in any one
      // returns false at once.
      if (arguments.containsKey("actionID") != that.arguments.containsKey("actionID")) {
        return false;
      }
      if (getActionID() != that.getActionID()) {
        return false;
      }
      if (arguments.containsKey("title") != that.arguments.containsKey("title")) {
        return false;
      }
      if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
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
      // Combines actionID, then the title hash or 0 when null, then the action id, each step
      // multiplying the previous result by 31.
      result = 31 * result + getActionID();
      result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAlarmConfigurationGatewayListDestToAlarmConfigurationActionListDest(actionId="
          + getActionId() + "){"
          + "actionID=" + getActionID()
          + ", title=" + getTitle()
          + "}";
    }

    public ToActionListDest(int actionID, String title) {
      arguments.put("actionID", actionID);
      // A null title throws IllegalArgumentException, so a constructed object starts with a
      // non-null title.
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      arguments.put("title", title);
    }

    @Override
    public int getActionId() {
      return R.id.action_alarm_configuration_gateway_list_dest_to_alarm_configuration_action_list_dest;
    }
  }
}
