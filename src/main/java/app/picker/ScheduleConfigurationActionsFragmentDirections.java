/*
 * Builds the navigation request for one action, carrying a schedule id as its only argument. The
 * factory method wraps the id in a NavDirections object whose argument map feeds getArguments,
 * equality, hashing and toString.
 */
package app.picker;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.HashMap;

public class ScheduleConfigurationActionsFragmentDirections {
  @NonNull
  public static ActionToScheduleConfigurationAddActionsFragment actionToScheduleConfigurationAddActionsFragment(
          int scheduleID) {
    return new ActionToScheduleConfigurationAddActionsFragment(scheduleID);
  }

  public static class ActionToScheduleConfigurationAddActionsFragment implements NavDirections {
    /**
     * Raw map from argument name to boxed value; the constructor always stores scheduleID.
     */
    public final HashMap arguments = new HashMap();

    public ActionToScheduleConfigurationAddActionsFragment(int scheduleID) {
      this.arguments.put("scheduleID", scheduleID);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("scheduleID")) {
        // Unboxes the Integer stored by the constructor.
        int scheduleID = (int) arguments.get("scheduleID");
        __outBundle.putInt("scheduleID", scheduleID);
      }

      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_scheduleConfigurationActionsFragment_to_scheduleConfigurationAddActionsFragment;
    }

    @SuppressWarnings("unchecked")
    public int getScheduleID() {
      return (int) arguments.get("scheduleID");
    }

    /**
     * Equal when both objects have the same class, the same presence of scheduleID, the same id
     * and the same action id.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object != null && ActionToScheduleConfigurationAddActionsFragment.class == object.getClass()) {
        ActionToScheduleConfigurationAddActionsFragment that = (ActionToScheduleConfigurationAddActionsFragment) object;
        if (arguments.containsKey("scheduleID") != that.arguments.containsKey("scheduleID")) {
          return false;
        }
        if (getScheduleID() != that.getScheduleID()) {
          return false;
        }
        if (getActionId() != that.getActionId()) {
          return false;
        }
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For scheduleID 5 the running value is 31 * 1 + 5 = 36, then 36 * 31 = 1116, plus the
      // action id.
      result = 31 * result + getScheduleID();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The label text differs from the class name; the output looks like
      // ...(actionId=N){scheduleID=5}.
      return "ActionScheduleConfigurationActionsFragmentToScheduleConfigurationAddActionsFragment(actionId=" + getActionId() + "){"
          + "scheduleID=" + getScheduleID()
          + "}";
    }
  }
}
