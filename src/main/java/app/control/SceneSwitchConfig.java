/*
 * Binds one switch input to recall up to two scenes on cluster 5 and converts the binding to and
 * from device input actions. The first scene is written under transition code 13 and the second
 * under code 3, the same code pair that SwitchOnOffConfig and SwitchToggleConfig use. The rule
 * tells them apart only by the command type. The factory rule accepts one or two such entries
 * whose commands are RecallSceneCommand and rebuilds the targets through SceneTarget.fromEntry.
 * The extended spec builds a config from two scene targets chosen in the UI.
 */
package app.control;

import com.slv.smarthome.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.inventory2.Inventory;
import util.Preconditions;
import zigbee.command.InputAction;
import zigbee.command.InputConfigCodec;
import zigbee.command.InputConfigCodec.ActionSpec;
import zigbee.command.InputConfigCodec.ExtendedActionSpec;
import zigbee.command.InputConfigCodec.ResolvedConfig;
import zigbee.command.InputConfigCodec.Rule;
import zigbee.command.InputConfigCodec.SingleEndpointRule;
import zigbee.command.RecallSceneCommand;

public class SceneSwitchConfig extends InputConfigCodec.ResolvedConfig {

    public final byte inputIndex;
    public final SceneTarget firstScene;
    public final SceneTarget secondScene;

    public SceneSwitchConfig(byte inputIndex, byte endpoint, SceneTarget firstScene, SceneTarget secondScene) {
        super(commandIds, endpoint);
        this.inputIndex = inputIndex;
        this.firstScene = firstScene;
        this.secondScene = secondScene;
    }

    public final static short[] commandIds = new short[] { 5 };
    public static short[] getCommandIds() {
        return commandIds;
    }

    @Override
    public List<InputAction> getTransitions() {
        LinkedList<InputAction> entries = new LinkedList<>();
        // The first scene is written under code 13 and the second under code 3. A null target is
        // skipped, so a one-scene config produces a single action.
        SceneTarget.addEntry(entries, firstScene,  inputIndex, endpoint, (byte) 13);
        SceneTarget.addEntry(entries, secondScene, inputIndex, endpoint, (byte)  3);
        return entries;
    }

    public static final Rule factory = new SingleEndpointRule() {

        @Override
        public InputConfigCodec.ResolvedConfig resolve(byte endpoint, byte inputIndex, Map<Byte, InputAction> transitions) {
            // More than two transitions are rejected at once. One transition alone is allowed,
            // because either scene may be absent.
            if (transitions.size() > 2)
                return null;

            InputAction firstEntry = null;
            InputAction secondEntry = null;
            for (Map.Entry<Byte, InputAction> entry : transitions.entrySet()) {
                InputAction action = entry.getValue();
                byte flags = action.flags;
                // Only codes 3 and 13 are accepted, and any other code makes the rule decline.
                // With duplicated flags, the entry iterated last is the one kept.
                switch (flags) {
                    case 3:
                        secondEntry = action;
                        break;
                    case 13:
                        firstEntry = action;
                        break;
                    default:
                        return null;
                }
            }

            // A map with no entries must not become an empty scene config.
            if (firstEntry == null && secondEntry == null)
                return null;

            if (firstEntry  != null && !(firstEntry.command  instanceof RecallSceneCommand)) return null;
            if (secondEntry != null && !(secondEntry.command instanceof RecallSceneCommand)) return null;

            // A missing entry becomes a null target through fromEntry, so getTransitions then
            // skips that scene.
            return new SceneSwitchConfig(
                    inputIndex, endpoint,
                    SceneTarget.fromEntry(firstEntry),
                    SceneTarget.fromEntry(secondEntry));
        }
    };

    @Override
    public byte[] getInputIds() {
        return new byte[] { inputIndex };
    }

    public final static ActionSpec type = new ExtendedActionSpec() {

        @Override
        public String toString() {
            return "SceneSwitch";
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_switch_scene;
        }

        @Override
        public int[] featureIds() {
            return new int[] { R.string.selectFirstSceneSwitch, R.string.selectSecondSceneSwitch };
        }

        @Override
        public ResolvedConfig createExtendedAction(Inventory.Application2 application, byte sourceInput, SceneTarget[] target) {
            // Two targets must be passed, in the order of the featureIds labels. A null in either
            // slot means that transition is not written.
            Preconditions.checkCount(2, target.length);
            return new SceneSwitchConfig(sourceInput, application.endpoint, target[0], target[1]);
        }

        @Override
        public ResolvedConfig createAction(Inventory.Application2 application, byte[] inputs) {
            Preconditions.checkCount(1, inputs.length);
            return null;
        }

        @Override
        public short[] getClusterIds() {
            return SceneSwitchConfig.getCommandIds();
        }

        @Override
        public int getPayloadSize() {
            return 1;
        }

        @Override
        public int getIcon() {
            return R.drawable.ic_control_switch;
        }
    };

    @Override
    public ActionSpec getSpec() { return type; }
}
