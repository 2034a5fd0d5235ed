/*
 * Binds a two-position switch input so that both of its transitions, codes 13 and 3, send a toggle
 * on cluster 6, and converts the binding to and from device input actions. The factory rule
 * accepts a map only if it holds exactly those two codes and both commands are toggles. That sets
 * it apart from PushToggleConfig, which has code 13 alone, and from the on/off and scene switch
 * configs, which use other commands under the same codes. The spec builds a config from one chosen
 * input and the application's endpoint.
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
import zigbee.command.InputConfigCodec.ResolvedConfig;
import zigbee.command.InputConfigCodec.Rule;
import zigbee.command.InputConfigCodec.SingleEndpointRule;
import zigbee.command.ToggleCommand;

public class SwitchToggleConfig extends InputConfigCodec.ResolvedConfig {

    public final byte inputIndex;

    public SwitchToggleConfig(byte inputIndex, byte endpoint) {
        super(commandIds, endpoint);
        this.inputIndex = inputIndex;
    }

    public final static short[] commandIds = new short[] { 6 };

    @Override
    public List<InputAction> getTransitions() {
        // A single ToggleCommand instance is shared by both transitions.
        final ToggleCommand toggleCommand = new ToggleCommand();
        List<InputAction> entries = new LinkedList<>();
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) 13, endpoint, (short) 6, toggleCommand));
        entries.add(new InputAction(inputIndex, (byte) 0, (byte)  3, endpoint, (short) 6, toggleCommand));
        return entries;
    }

    public static final Rule factory = new SingleEndpointRule() {

        @Override
        public ResolvedConfig resolve(byte endpoint, byte inputIndex, Map<Byte, InputAction> transitions) {
            // Both codes must be present and no others. A lone code 13 toggle is left to
            // PushToggleConfig's rule.
            if (!ByteSets.containsExactly(transitions.keySet(), new byte[] {13, 3}))
                return null;

            final InputAction onToOff = transitions.get((byte)13);
            final InputAction offToOn = transitions.get((byte) 3);

            // If either transition carries anything other than a toggle, such as On/Off or a scene
            // recall, the map is rejected.
            boolean bidirectional = onToOff.command instanceof ToggleCommand && offToOn.command instanceof ToggleCommand;

            if (bidirectional)
                return new SwitchToggleConfig(inputIndex, endpoint);

            return null;
        }
    };

    @Override
    public byte[] getInputIds() {
        return new byte[] { inputIndex };
    }

    public final static ActionSpec type = new ActionSpec() {

        @Override
        public String toString() {
            return "SwitchToggle";
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_switch_toggle;
        }

        @Override
        public ResolvedConfig createAction(Inventory.Application2 application, byte[] inputs) {
            Preconditions.checkCount(1, inputs.length);
            return new SwitchToggleConfig(inputs[0], application.endpoint);
        }

        @Override
        public short[] getClusterIds() {
            // This class has no static getter for its cluster list, so the spec reads the field
            // directly.
            return SwitchToggleConfig.commandIds;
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
