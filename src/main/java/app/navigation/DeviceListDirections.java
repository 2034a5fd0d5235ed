/*
 * Builds two navigation actions from a device list, one to a device detail list and one to a
 * gateway list, each carrying an int deviceID and a non-null String title. Static factories return
 * the two direction types, which have the same shape: the constructor fills a string-keyed map,
 * getArguments turns it into a Bundle for the target destination, and equals and hashCode compare
 * the arguments together with the action id. The two types differ only in the action resource they
 * return.
 */
package app.navigation;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.HashMap;

public class DeviceListDirections {
  public static ToDeviceDetailListDest toDeviceDetailListDest(int deviceID, String title) {
    return new ToDeviceDetailListDest(deviceID, title);
  }

  public static ToGatewayListDest toGatewayListDest(int deviceID, String title) {
    return new ToGatewayListDest(deviceID, title);
  }

  public static class ToDeviceDetailListDest implements NavDirections {
    /**
     * Raw map from argument name to value; deviceID is stored boxed as an Integer and title as a
     * String.
     */
    public final HashMap arguments = new HashMap();

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // Only keys present in the map are copied; both are set by the constructor, so the Bundle
      // holds "deviceID" as an int and "title" as a String.
      Bundle __result = new Bundle();
      if (arguments.containsKey("deviceID")) {
        __result.putInt("deviceID", (Integer) arguments.get("deviceID"));
      }
      if (arguments.containsKey("title")) {
        __result.putString("title", (String) arguments.get("title"));
      }
      return __result;
    }

    public int getDeviceID() {
      // The cast unboxes the stored Integer, which has a value because the constructor puts
      // deviceID first.
      return (Integer) arguments.get("deviceID");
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
      ToDeviceDetailListDest that = (ToDeviceDetailListDest) object;
      // Key presence is checked before values, so two instances are equal only when the same
      // arguments were set and they match; the getClass test above keeps a ToGatewayListDest from
      // equalling this type even with the same values.
      if (arguments.containsKey("deviceID") != that.arguments.containsKey("deviceID")) {
        return false;
      }
      if (getDeviceID() != that.getDeviceID()) {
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
      // Example: deviceID 5 gives 31*1+5 = 36, then 36*31 plus the title hash, then that times 31
      // plus the action id; int overflow wraps.
      result = 31 * result + getDeviceID();
      result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAlarmConfigurationDeviceListDestToAlarmConfigurationDeviceDetailListDest(actionId="
          + getActionId() + "){"
          + "deviceID=" + getDeviceID()
          + ", title=" + getTitle()
          + "}";
    }

    public ToDeviceDetailListDest(int deviceID, String title) {
      // deviceID is stored before the title check, so a null title throws IllegalArgumentException
      // after the map already holds deviceID, and the object is never returned.
      arguments.put("deviceID", deviceID);
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      arguments.put("title", title);
    }

    @Override
    public int getActionId() {
      // This action resource id is the only behavioural difference from ToGatewayListDest.
      return R.id.action_alarm_configuration_device_list_dest_to_alarm_configuration_device_detail_list_dest;
    }
  }

  public static class ToGatewayListDest implements NavDirections {
    /**
     * Same argument map as ToDeviceDetailListDest, with the same keys and value types.
     */
    public final HashMap arguments = new HashMap();

    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("deviceID")) {
        __result.putInt("deviceID", (Integer) arguments.get("deviceID"));
      }
      if (arguments.containsKey("title")) {
        __result.putString("title", (String) arguments.get("title"));
      }
      return __result;
    }

    public int getDeviceID() {
      return (Integer) arguments.get("deviceID");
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
      ToGatewayListDest that = (ToGatewayListDest) object;
      if (arguments.containsKey("deviceID") != that.arguments.containsKey("deviceID")) {
        return false;
      }
      if (getDeviceID() != that.getDeviceID()) {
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
      result = 31 * result + getDeviceID();
      result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAlarmConfigurationDeviceListDestToAlarmConfigurationGatewayListDest(actionId="
          + getActionId() + "){"
          + "deviceID=" + getDeviceID()
          + ", title=" + getTitle()
          + "}";
    }

    public ToGatewayListDest(int deviceID, String title) {
      arguments.put("deviceID", deviceID);
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      arguments.put("title", title);
    }

    @Override
    public int getActionId() {
      return R.id.action_alarm_configuration_device_list_dest_to_alarm_configuration_gateway_list_dest;
    }
  }
}
