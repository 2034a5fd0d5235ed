/*
 * Holds a scene recall target as two values and moves it between a RecallSceneCommand, an
 * inventory scene and an Android Parcel. fromEntry and addEntry convert in opposite directions, so
 * a scene config can be read from input actions and written back. Both pass null through, which
 * means an absent scene yields no action.
 */
package app.control;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.inventory2.Inventory;
import util.Preconditions;
import zigbee.command.InputAction;
import zigbee.command.RecallSceneCommand;

public class SceneTarget implements Parcelable {

    public final short sceneId;
    public final byte endpoint;

    public SceneTarget(short sceneId, byte endpoint) {
        this.sceneId = sceneId;
        this.endpoint = endpoint;
    }

    public static SceneTarget fromEntry(InputAction entry) {
        if (entry == null)
            return null;
        Preconditions.checkTrue(entry.command instanceof RecallSceneCommand);
        RecallSceneCommand command = (RecallSceneCommand)entry.command;
        // The command's groupId is stored in the sceneId field and its sceneId in endpoint.
        // addEntry passes them back in the same order, so a round trip keeps both values.
        return new SceneTarget(command.groupId, command.sceneId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The short is widened to an int here and narrowed again in createFromParcel, so it
        // round-trips. The write order must match the read order.
        out.writeInt((int)sceneId);
        out.writeByte(endpoint);
    }

    public SceneTarget(Inventory.Scene scene) {
        // The scene's group is resolved to take its 16-bit address
        Inventory.Group group = scene.inventory.findGroup(scene.group);
        Preconditions.checkNotNull(group);
        // The field named sceneId holds the group's 16-bit address and endpoint holds the scene
        // id, the same layout that fromEntry uses.
        sceneId = group.address16;
        endpoint = scene.sceneId;
    }

    public static final Creator<SceneTarget> CREATOR = new Creator<SceneTarget>() {

        @Override
        public SceneTarget createFromParcel(Parcel in) {
            final short sceneId = (short)in.readInt();
            final byte endpoint = in.readByte();
            return new SceneTarget(sceneId, endpoint);
        }

        @Override
        public SceneTarget[] newArray(int size) {
            return new SceneTarget[size];
        }
    };

    /**
     * dimEndpoint goes into the third InputAction slot, the transition code that the rules switch
     * on (callers pass 7/6 or 13/3), and targetEndpoint goes into the fourth.
     */
    public static void addEntry(List<InputAction> allocateInto, SceneTarget target, byte targetInput, byte targetEndpoint, byte dimEndpoint) {
        if (target != null) {
            allocateInto.add(new InputAction(
                    targetInput, (byte) 0,
                    dimEndpoint, targetEndpoint, (short) 5,
                    new RecallSceneCommand(target.sceneId, target.endpoint)));
        }
    }
}
