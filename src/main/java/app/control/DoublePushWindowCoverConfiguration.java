package app.control;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.inventory2.Inventory;
import util.Preconditions;
import zigbee.command.IdCommandOne;
import zigbee.command.IdCommandTwo;
import zigbee.command.IdCommandZero;
import zigbee.command.InputAction;
import zigbee.command.InputConfigCodec;

// configure a double push button to control a window cover. A double push button consists of
// two push buttons controlling the two movement directions of a window cover.
public class DoublePushWindowCoverConfiguration extends InputConfigCodec.ResolvedConfig {
    // cluster ids used by this configuration
    public static final short[] supportedCodes = new short[] {0x102};
    // rule that matches double push window cover configurations
    public static final InputConfigCodec.Rule matcher = new InputConfigCodec.MultiEndpointRule(2) {
        @Override
        public InputConfigCodec.ResolvedConfig resolve(byte endpoint, Map<Byte, Map<Byte, InputAction>> inputs) {
            // input codes used in a double push window cover configuration
            final byte[] inputCodes = new byte[] { 0x7, 0xD };
            // get the two endpoints with input
            Byte[] endpoints = new Byte[2];
            //noinspection SuspiciousToArrayCall
            inputs.keySet().toArray(endpoints);

            // Key set order is arbitrary here. The code 13 commands below decide which input is
            // really up.
            byte upInput = endpoints[0];
            byte downInput = endpoints[1];

            Map<Byte, InputAction> upInputs = inputs.get(upInput);
            Map<Byte, InputAction> downInputs = inputs.get(downInput);
            // up input should only contain the expected input codes
            if (!ByteSets.containsExactly(upInputs.keySet(), inputCodes)) {
                return null;
            }
            // down input should only contain the expected input codes
            if (!ByteSets.containsExactly(downInputs.keySet(), inputCodes)) {
                return null;
            }
            // get the commands
            InputAction upOnAction = upInputs.get((byte) 0x7);
            InputAction downOnAction = downInputs.get((byte) 0x7);
            InputAction upMoveAction = upInputs.get((byte) 0xD);
            InputAction downMoveAction = downInputs.get((byte) 0xD);

            // A present key may map to null. Reading .command on it would throw, so the match is
            // rejected.
            if ((upOnAction == null) || (downOnAction == null)) {
                return null;
            }

            if ((upMoveAction == null) || (downMoveAction == null)) {
                return null;
            }
            // verify the commands for input code 7 on both inputs
            if (!(upOnAction.command instanceof IdCommandTwo)) {
                return null;
            }
            if (!(downOnAction.command instanceof IdCommandTwo)) {
                return null;
            }
            // verify the move commands for input code 13: zero on one input, one on the other
            boolean order = (upMoveAction.command instanceof IdCommandZero) && (downMoveAction.command instanceof IdCommandOne);
            boolean reverse = (upMoveAction.command instanceof IdCommandOne) && (downMoveAction.command instanceof IdCommandZero);

            if (!order && !reverse) {
                return null;
            }
            // inputs are fed in the reverse order
            if (reverse) {
                // The inputs are swapped so upInput always holds IdCommandZero, matching what
                // getTransitions writes back.
                return new DoublePushWindowCoverConfiguration(endpoint, downInput, upInput);
            }
            // inputs are in the expected order
            return new DoublePushWindowCoverConfiguration(endpoint, upInput, downInput);
        }
    };
    // action spec for this configuration
    public static final InputConfigCodec.ActionSpec factory = new InputConfigCodec.ActionSpec() {
        @Override
        public short[] getClusterIds() {
            return DoublePushWindowCoverConfiguration.getSupportedCodes();
        }

        @Override
        public DoublePushWindowCoverConfiguration createAction(Inventory.Application2 application, byte[] payload) {
            // payload[0] becomes the up input and payload[1] the down input. The length check must
            // match getPayloadSize.
            Preconditions.checkLength(2, payload.length);

            return new DoublePushWindowCoverConfiguration(application.endpoint, payload[0], payload[1]);
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_push_double_window_cover;
        }

        @Override
        public int getPayloadSize() {
            return 2;
        }

        @Override
        public int getIcon() {
            return R.drawable.ic_control_updown_switch;
        }

        @Override
        public String toString() {
            return "DoublePushWindowCover";
        }
    };
    // default constructor
    public DoublePushWindowCoverConfiguration(byte endpoint, byte upInput, byte downInput) {
        // 0x102 is 258, the same cluster id used for every action in getTransitions.
        super(supportedCodes, endpoint);
        this.upInput = upInput;
        this.downInput = downInput;
    }
    // get the cluster ids used by this configuration
    public static short[] getSupportedCodes() {
        return supportedCodes;
    }
    // commit cover configurations to the given inputs:
    // up input: IdCommandZero for input code 13, IdCommandTwo for input code 7
    // down input: IdCommandOne for input code 13, IdCommandTwo for input code 7
    @Override
    public List<InputAction> getTransitions() {
        // Four actions: code 13 and code 7 on each input, up input first. Both inputs share code
        // 7's IdCommandTwo.
        List<InputAction> commands = new ArrayList<>(4);
        // set up input action that moves the window cover up
        commands.add(new InputAction(upInput, (byte) 0, (byte) 0x0D, endpoint, (short) 258, new IdCommandZero()));
        // and the corresponding command for input code 7 at the same input
        commands.add(new InputAction(upInput, (byte) 0, (byte) 0x7, endpoint, (short) 258, new IdCommandTwo()));
        // and move down button
        commands.add(new InputAction(downInput, (byte) 0, (byte) 0x0D, endpoint, (short) 258, new IdCommandOne()));
        // and the corresponding command for input code 7 at the down input
        commands.add(new InputAction(downInput, (byte) 0, (byte) 0x7, endpoint, (short) 258, new IdCommandTwo()));
        return commands;
    }
    // get the set of inputs used by this configuration
    @Override
    public byte[] getInputIds() {
        // Up comes first, matching the payload order used by createAction.
        return new byte[] { upInput, downInput };
    }
    @Override
    public InputConfigCodec.ActionSpec getSpec() {
        return factory;
    }
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "DoublePushWindowCoverConfiguration(inputs=%d (up), %d (down)",
                upInput, downInput);
    }
    // input for up command
    public final byte upInput;
    // input for down command
    public final byte downInput;
}
