/*
 * Builds navigation requests for the two actions leaving the details screen, one toward weekdays
 * and one toward actions, each carrying a schedule id. Each nested class keeps its argument in a
 * map that getArguments copies into a Bundle and that equals, hashCode and toString read back. The
 * two classes differ only in the action id they return.
 */
package app.picker;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.HashMap;

public class ScheduleConfigurationDetailsFragmentDirections {
  @NonNull
  public static ActionToScheduleConfigurationWeekdaysFragment actionToScheduleConfigurationWeekdaysFragment(
          int scheduleID) {
    // Each call returns a new object; two results for the same id compare equal.
    return new ActionToScheduleConfigurationWeekdaysFragment(scheduleID);
  }

  @NonNull
  public static ActionToScheduleConfigurationActionsFragment actionToScheduleConfigurationActionsFragment(
          int scheduleID) {
    return new ActionToScheduleConfigurationActionsFragment(scheduleID);
  }

  public static class ActionToScheduleConfigurationWeekdaysFragment implements NavDirections {
    /**
     * Maps argument name to boxed value; filled once in the constructor and read by every
     * accessor.
     */
    public final HashMap arguments = new HashMap();

    public ActionToScheduleConfigurationWeekdaysFragment(int scheduleID) {
      this.arguments.put("scheduleID", scheduleID);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // Always true for instances built through the constructor, so the Bundle always carries
      // scheduleID as an int.
      if (arguments.containsKey("scheduleID")) {
        int scheduleID = (int) arguments.get("scheduleID");
        __outBundle.putInt("scheduleID", scheduleID);
      }

      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_scheduleConfigurationDetailsFragment_to_scheduleConfigurationWeekdaysFragment;
    }

    @SuppressWarnings("unchecked")
    public int getScheduleID() {
      // Unboxes the stored Integer; a missing key would throw NullPointerException here.
      return (int) arguments.get("scheduleID");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      // Requires an exact class match, so a subclass instance never equals this one.
      if (object != null && ActionToScheduleConfigurationWeekdaysFragment.class == object.getClass()) {
        ActionToScheduleConfigurationWeekdaysFragment that = (ActionToScheduleConfigurationWeekdaysFragment) object;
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
      // Example: scheduleID 3 gives 31 * 1 + 3 = 34, then 34 * 31 = 1054, plus the action id.
      result = 31 * result + getScheduleID();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionScheduleConfigurationDetailsFragmentToScheduleConfigurationWeekdaysFragment(actionId=" + getActionId() + "){"
          + "scheduleID=" + getScheduleID()
          + "}";
    }
  }

  public static class ActionToScheduleConfigurationActionsFragment implements NavDirections {
    public final HashMap arguments = new HashMap();

    /**
     * Stores scheduleID as the only argument.
     */
    public ActionToScheduleConfigurationActionsFragment(int scheduleID) {
      this.arguments.put("scheduleID", scheduleID);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("scheduleID")) {
        int scheduleID = (int) arguments.get("scheduleID");
        __outBundle.putInt("scheduleID", scheduleID);
      }

      return __outBundle;
    }

    @Override
    public int getActionId() {
      // The only member that separates this class from the weekdays action.
      return R.id.action_scheduleConfigurationDetailsFragment_to_scheduleConfigurationActionsFragment;
    }

    @SuppressWarnings("unchecked")
    public int getScheduleID() {
      return (int) arguments.get("scheduleID");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object != null && ActionToScheduleConfigurationActionsFragment.class == object.getClass()) {
        ActionToScheduleConfigurationActionsFragment that = (ActionToScheduleConfigurationActionsFragment) object;
        // Both sides built by the constructor hold the key, so this check only fails for maps
        // changed from outside.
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
      // Same formula as the weekdays action; equal objects give equal hashes because both read the
      // same id and action id.
      result = 31 * result + getScheduleID();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Prints the action id, then the schedule id, for example ...(actionId=N){scheduleID=3}.
      return "ActionScheduleConfigurationDetailsFragmentToScheduleConfigurationActionsFragment(actionId=" + getActionId() + "){"
          + "scheduleID=" + getScheduleID()
          + "}";
    }
  }
}
