/*
 * Builds the navigation request from the list screen to the details screen, carrying a schedule id
 * and a non-null title. The constructor rejects a null title, and the argument map then feeds
 * getArguments, the typed getters, equality, hashing and toString.
 */
package app.picker;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.HashMap;

public class ScheduleConfigurationListFragmentDirections {
  @NonNull
  public static ActionToScheduleConfigurationDetailsFragment actionToScheduleConfigurationDetailsFragment(
          int scheduleID, @NonNull String title) {
    return new ActionToScheduleConfigurationDetailsFragment(scheduleID, title);
  }

  public static class ActionToScheduleConfigurationDetailsFragment implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionToScheduleConfigurationDetailsFragment(int scheduleID, @NonNull String title) {
      this.arguments.put("scheduleID", scheduleID);
      // Checked after scheduleID is stored, so a null title throws IllegalArgumentException and
      // the object is never returned.
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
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

      // The title is copied as a String under the same key, next to the int scheduleID.
      if (arguments.containsKey("title")) {
        String title = (String) arguments.get("title");
        __outBundle.putString("title", title);
      }

      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_scheduleConfigurationListFragment_to_scheduleConfigurationDetailsFragment;
    }

    @SuppressWarnings("unchecked")
    public int getScheduleID() {
      return (int) arguments.get("scheduleID");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getTitle() {
      // Returns the String stored by the constructor, which is never null for instances built
      // there.
      return (String) arguments.get("title");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object != null && ActionToScheduleConfigurationDetailsFragment.class == object.getClass()) {
        ActionToScheduleConfigurationDetailsFragment that = (ActionToScheduleConfigurationDetailsFragment) object;
        if (arguments.containsKey("scheduleID") != that.arguments.containsKey("scheduleID")) {
          return false;
        }
        if (getScheduleID() != that.getScheduleID()) {
          return false;
        }
        if (arguments.containsKey("title") != that.arguments.containsKey("title")) {
          return false;
        }
        // Null-aware comparison of the titles; both are non-null for constructed instances because
        // the constructor rejects null.
        if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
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
      result = 31 * result + getScheduleID();
      // Example: scheduleID 2 and title hash h give (31 * 1 + 2) * 31 + h = 1023 + h, then that
      // times 31, plus the action id.
      result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Lists the action id, schedule id and title, for example ...(actionId=N){scheduleID=2,
      // title=Lights}.
      return "ActionScheduleConfigurationListFragmentToScheduleConfigurationDetailsFragment(actionId=" + getActionId() + "){"
          + "scheduleID=" + getScheduleID()
          + ", title=" + getTitle()
          + "}";
    }
  }
}
