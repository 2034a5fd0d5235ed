/*
 * Binds one input to a toggle command on a single endpoint and converts that binding to and from
 * device input actions. getTransitions writes it out as one action with transition code 13 on
 * cluster 6. The static factory rule reads a map of transitions for one input back into a config,
 * but only when that map holds that single toggle entry and nothing else. The type spec builds a
 * fresh config from an application's endpoint and one chosen input, and gives the UI its label,
 * icon, cluster list and payload size.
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

public class PushToggleConfig extends InputConfigCodec.ResolvedConfig {

    public final byte inputIndex;

    public PushToggleConfig(byte inputIndex, byte endpoint) {
        super(commandIds, endpoint);
        this.inputIndex = inputIndex;
    }

    /**
     * Cluster list shared by all instances: it goes to the superclass and is returned by
     * getCommandIds, which getClusterIds uses.
     */
    public final static short[] commandIds = new short[] { 6 };
    public static short[] getCommandIds() {
        return commandIds;
    }

    @Override
    public List<InputAction> getTransitions() {
        List<InputAction> entries = new LinkedList<>();
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) 13, endpoint, (short) 6, new ToggleCommand()));
        return entries;
    }

    public static final Rule factory = new SingleEndpointRule() {

        @Override
        public ResolvedConfig resolve(byte endpoint, byte inputIndex, Map<Byte, InputAction> transitions) {
            // A second transition on the same input belongs to another config shape, such as a
            // switch toggle with codes 13 and 3, so the rule declines.
            if (transitions.size() != 1)
                return null;

            if (!transitions.keySet().contains((byte) 13))
                return null;

            if (!(transitions.get((byte) 13).command instanceof ToggleCommand))
                return null;

            return new PushToggleConfig(inputIndex, endpoint);
        }
    };

    @Override
    public byte[] getInputIds() {
        return new byte[] { inputIndex };	
    }

    public final static ActionSpec type = new ActionSpec() {

        @Override
        public String toString() {
            return "PushToggle";
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_push_toggle;
        }

        @Override
        public ResolvedConfig createAction(Inventory.Application2 application, byte[] inputs) {
            // Exactly one input must be chosen; the count check runs before inputs[0] is read.
            Preconditions.checkCount(1, inputs.length);
            return new PushToggleConfig(inputs[0], application.endpoint);
        }

        @Override
        public short[] getClusterIds() {
            return PushToggleConfig.getCommandIds();
        }

        @Override
        public int getPayloadSize() {
            return 1;
        }

        @Override
        public int getIcon() {
            return R.drawable.ic_control_pushbutton;
        }
    };

    @Override
    public ActionSpec getSpec() { return type; }
}
