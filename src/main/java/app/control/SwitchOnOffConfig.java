/*
 * Binds a two-position switch input to explicit On and Off commands on cluster 6 and converts the
 * binding to and from device input actions. Code 13 normally carries On and code 3 carries Off,
 * and the reversed flag swaps the two. The factory rule requires exactly codes 13 and 3. It
 * accepts either the normal or the swapped pairing and records which one it found, so a round trip
 * keeps the orientation. The spec creates non-reversed configs from one chosen input.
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
import zigbee.command.OffCommand;
import zigbee.command.OnCommand;

public class SwitchOnOffConfig extends InputConfigCodec.ResolvedConfig {

    public final byte inputIndex;
    public final boolean reversed;

    public SwitchOnOffConfig(byte inputIndex, byte endpoint, boolean reversed) {
        super(commandIds, endpoint);
        this.inputIndex = inputIndex;
        this.reversed = reversed;
    }

    public final static short[] commandIds = new short[] { 6 };
    public static short[] getCommandIds() {
        return commandIds;
    }

    @Override
    public List<InputAction> getTransitions() {
        final OnCommand  onCommand  = new OnCommand ();
        final OffCommand offCommand = new OffCommand();
        List<InputAction> entries = new LinkedList<>();
        // With reversed false, code 13 sends On and code 3 sends Off. With reversed true, code 13
        // sends Off and code 3 sends On.
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) 13, endpoint, (short) 6, reversed ? offCommand : onCommand));
        entries.add(new InputAction(inputIndex, (byte) 0, (byte)  3, endpoint, (short) 6, reversed ? onCommand : offCommand));
        return entries;
    }

    public static final Rule factory = new SingleEndpointRule() {

        @Override
        public ResolvedConfig resolve(byte endpoint, byte inputIndex, Map<Byte, InputAction> transitions) {
            // Exactly codes 13 and 3 must be present. A toggle or scene command under the same
            // codes fails the type checks below instead.
            if (!ByteSets.containsExactly(transitions.keySet(), new byte[] {13, 3}))
                return null;

            final InputAction onToOff = transitions.get((byte)13);
            final InputAction offToOn = transitions.get((byte) 3);

            boolean reversed;
            // The two tests can't both hold. Example: On under 13 and Off under 3 gives matches
            // true and reversed false, and Off/On gives the opposite.
            boolean matches = onToOff.command instanceof OnCommand && offToOn.command instanceof OffCommand;
            reversed        = onToOff.command instanceof OffCommand && offToOn.command instanceof OnCommand;

            if (!matches && !reversed)
                return null;

            // Only reversed needs to be stored, because at this point matches is simply its
            // negation.
            return new SwitchOnOffConfig(inputIndex, endpoint, reversed);
        }
    };

    @Override
    public byte[] getInputIds() {
        return new byte[] { inputIndex };
    }

    public final static ActionSpec type = new ActionSpec() {

        @Override
        public String toString() {
            return "SwitchOnOff";
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_switch;
        }

        @Override
        public ResolvedConfig createAction(Inventory.Application2 application, byte[] inputs) {
            Preconditions.checkCount(1, inputs.length);
            return new SwitchOnOffConfig(inputs[0], application.endpoint, false);
        }

        @Override
        public short[] getClusterIds() {
            return SwitchOnOffConfig.getCommandIds();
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
