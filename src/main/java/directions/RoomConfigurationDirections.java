/*
 * Builds the navigation action from the room list to one room's detail screen. The factory method
 * creates a NavDirections object that holds the room id and the title in a map, and getArguments
 * copies them into the bundle the navigation library hands to the destination.
 */
package directions;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.slv.smarthome.R;

import java.util.HashMap;

/**
 * Directions from the room list to one room's devices. The route carries the room id, read there
 * as "roomID", and the title shown there.
 */
public class RoomConfigurationDirections {
  @NonNull
  public static RoomConfigurationListDestToRoomDetailDest roomConfigurationListDestToRoomDetailDest(
          int roomID, @NonNull String title) {
    return new RoomConfigurationListDestToRoomDetailDest(roomID, title);
  }

  public static class RoomConfigurationListDestToRoomDetailDest implements NavDirections {
    public final HashMap arguments = new HashMap();

    public RoomConfigurationListDestToRoomDetailDest(int roomID, @NonNull String title) {
      this.arguments.put("roomID", roomID);
      // The null check runs after roomID is stored, so a null title throws before the object is
      // returned and no half-built object escapes.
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
      // The constructor always puts both keys, so these checks only matter if the public arguments
      // map is edited directly.
      if (arguments.containsKey("roomID")) {
        __outBundle.putInt("roomID", (int) arguments.get("roomID"));
      }
      if (arguments.containsKey("title")) {
        __outBundle.putString("title", (String) arguments.get("title"));
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_room_configuration_list_dest_to_room_detail_dest;
    }
  }
}
