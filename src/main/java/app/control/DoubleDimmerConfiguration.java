package app.control;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.inventory2.Inventory;
import util.Preconditions;
import zigbee.command.InputAction;
import zigbee.command.InputConfigCodec;
import zigbee.command.MoveDirection;
import zigbee.command.MoveWithOnOffCommand;
import zigbee.command.OffCommand;
import zigbee.command.OnCommand;
import zigbee.command.StopCommand;

// a pair of inputs configured as a double dimmer: one input dims up, the other one dims down
public class DoubleDimmerConfiguration extends InputConfigCodec.ResolvedConfig {
    // cluster ids used by this configuration
    public static final short[] supportedCodes = new short[] { 6, 8 };
    // rule that matches double dimmer configurations
    public static final InputConfigCodec.Rule matcher = new InputConfigCodec.MultiEndpointRule(2) {
        @Override
        public InputConfigCodec.ResolvedConfig resolve(byte endpoint, Map<Byte, Map<Byte, InputAction>> inputs) {
            // input codes used in a double dimmer configuration
            final byte[] inputCodes = new byte[] { 0x7, 0x6, 0xB };
            // get the two endpoints with input
            Byte[] endpoints = new Byte[2];
            //noinspection SuspiciousToArrayCall
            inputs.keySet().toArray(endpoints);

            // Key set order says nothing about wiring, so up and down are provisional here. The
            // On/Off check below decides the final roles. Both slots are unboxed, so the map must
            // hold two keys.
            byte upInput = endpoints[0];
            byte downInput = endpoints[1];
            // and their inputs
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
            // get the OnOff commands
            InputAction upOnAction = upInputs.get((byte) 0x7);
            InputAction downOnAction = downInputs.get((byte) 0x7);

            // A present key may still map to null. Without this check, reading .command below
            // would throw.
            if ((upOnAction == null) || (downOnAction == null)) {
                return null;
            }
            // determine which input is wired to bright and which one to dim
            if ((upOnAction.command instanceof OffCommand) && (downOnAction.command instanceof OnCommand)) {
                // swap assignments, up is down and down is up
                upInputs = downInputs;
                // This must run before upInput is reassigned on the next line. Until then upInput
                // still names the original up map.
                downInputs = inputs.get(upInput);
                upInput = endpoints[1];
                downInput = endpoints[0];
                InputAction offAction = upOnAction;
                upOnAction = downOnAction;
                downOnAction = offAction;
            }

            InputAction upMoveAction = upInputs.get((byte) 0x6);
            InputAction upStopAction = upInputs.get((byte) 0xB);
            InputAction downMoveAction = downInputs.get((byte) 0x6);
            InputAction downStopAction = downInputs.get((byte) 0xB);
            // verify OnOff commands
            if (!(upOnAction.command instanceof OnCommand)) {
                return null;
            }
            if (!(downOnAction.command instanceof OffCommand)) {
                return null;
            }
            // verify "move with On/Off" commands
            if (!(upMoveAction.command instanceof MoveWithOnOffCommand)) {
                return null;
            }
            if (!(downMoveAction.command instanceof MoveWithOnOffCommand)) {
                return null;
            }
            // verify "stop" commands
            if (!(upStopAction.command instanceof StopCommand)) {
                return null;
            }
            if (!(downStopAction.command instanceof StopCommand)) {
                return null;
            }
            // verify direction of motion
            MoveWithOnOffCommand upMove = (MoveWithOnOffCommand) upMoveAction.command;
            MoveWithOnOffCommand downMove = (MoveWithOnOffCommand) downMoveAction.command;

            // The move directions must agree with the On/Off roles. A mismatch is rejected rather
            // than swapped again.
            if ((upMove.direction != MoveDirection.Up) || (downMove.direction != MoveDirection.Down)) {
                return null;
            }
            // and use move rate from the inputs
            return new DoubleDimmerConfiguration(endpoint, upInput, downInput, upMove.level, downMove.level);
        }
    };
    // action spec for this configuration
    public static final InputConfigCodec.ActionSpec factory = new InputConfigCodec.ActionSpec() {
        @Override
        public short[] getClusterIds() {
            return DoubleDimmerConfiguration.getSupportedCodes();
        }

        @Override
        public DoubleDimmerConfiguration createAction(Inventory.Application2 application, byte[] payload) {
            // payload[0] is the up input and payload[1] the down input. The length 2 must stay in
            // step with getPayloadSize.
            Preconditions.checkLength(2, payload.length);

            // The payload carries no rate, so both rates default to 50. A configuration resolved
            // from a device keeps the device's own rates instead.
            return new DoubleDimmerConfiguration(application.endpoint, payload[0], payload[1], (byte) 50, (byte) 50);
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_push_double_dimmer;
        }

        @Override
        public int getPayloadSize() {
            return 2;
        }

        @Override
        public int getIcon() {
            return R.drawable.ic_control_double_pushbutton;
        }

        @Override
        public String toString() {
            return "DoubleDimmer";
        }
    };
    // default constructor
    public DoubleDimmerConfiguration(byte endpoint, byte upInput, byte downInput, byte upRate, byte downRate) {
        // Cluster 6 carries On and Off, and cluster 8 carries move and stop. Together they match
        // the short ids written in getTransitions.
        super(supportedCodes, endpoint);
        this.upInput = upInput;
        this.downInput = downInput;
        this.upRate = upRate;
        this.downRate = downRate;
    }
    // get the cluster ids used by this configuration
    public static short[] getSupportedCodes() {
        return supportedCodes;
    }
    // configure double dimmer inputs. this configuration requires 6 settings:
    // up input: On command for input code 7, move up for code 6, stop for code 11
    // down input: Off command for input code 7, move down for code 6, stop for code 11
    @Override
    public List<InputAction> getTransitions() {
        // Six actions: three per input, for input codes 7, 6 and 0xB (11). Up is written first,
        // then down, each with the same endpoint.
        List<InputAction> commands = new ArrayList<>(6);
        // up input: input code 7 to On
        commands.add(new InputAction(upInput, (byte) 0, (byte) 0x7, endpoint, (short) 6, new OnCommand()));
        // input code 6 to MoveWithOnOff, direction up
        commands.add(new InputAction(upInput, (byte) 0, (byte) 0x6, endpoint, (short) 8, new MoveWithOnOffCommand(MoveDirection.Up, upRate)));
        // and a stop command for input code 11
        commands.add(new InputAction(upInput, (byte) 0, (byte) 0xB, endpoint, (short) 8, new StopCommand()));
        // down input: input code 7 to Off
        commands.add(new InputAction(downInput, (byte) 0, (byte) 0x7, endpoint, (short) 6, new OffCommand()));
        // input code 6 to MoveWithOnOff, direction down
        commands.add(new InputAction(downInput, (byte) 0, (byte) 0x6, endpoint, (short) 8, new MoveWithOnOffCommand(MoveDirection.Down, downRate)));
        // and a stop command for input code 11
        commands.add(new InputAction(downInput, (byte) 0, (byte) 0xB, endpoint, (short) 8, new StopCommand()));

        return commands;
    }
    // get the set of inputs used by this configuration
    @Override
    public byte[] getInputIds() {
        // Up comes first, the same order the payload uses in createAction.
        return new byte[] { upInput, downInput };
    }
    @Override
    public InputConfigCodec.ActionSpec getSpec() {
        return factory;
    }
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "DoubleDimmerConfiguration(inputs=%d (up), %d (down), rate=%d (up), %d (down))",
        upInput, downInput, upRate, downRate);
    }
    // input for up command (this is the input that has On for input code 7)
    public final byte upInput;
    // input for down command (this is the input that has Off for input code 7)
    public final byte downInput;
    // move rate for dimming (up)
    public byte upRate;
    // move rate for dimming (down)
    public byte downRate;
}
