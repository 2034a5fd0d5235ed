/*
 * Binds one push input to dimming on one endpoint and converts the binding to and from four device
 * input actions. A toggle on cluster 6 sits under code 7. On cluster 8 there is a move down at
 * rateDown under code -122, a move up at rateUp under code -58, and a stop under code 11. The
 * factory rule needs exactly those four codes with matching command types. It then reads both
 * rates back from the move commands, sorted by their direction rather than by their code. The spec
 * creates a config with both rates set to 50.
 */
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
import zigbee.command.InputConfigCodec.ActionSpec;
import zigbee.command.InputConfigCodec.ResolvedConfig;
import zigbee.command.InputConfigCodec.Rule;
import zigbee.command.InputConfigCodec.SingleEndpointRule;
import zigbee.command.MoveDirection;
import zigbee.command.MoveWithOnOffCommand;
import zigbee.command.StopCommand;
import zigbee.command.ToggleCommand;

public class SingleDimmerConfig extends InputConfigCodec.ResolvedConfig {

    public final byte inputIndex;

    public byte rateUp;
    public byte rateDown;

    public SingleDimmerConfig(byte endpoint, byte inputIndex, byte rateUp, byte rateDown) {
        super(commandIds, endpoint);
        this.inputIndex = inputIndex;
        this.rateUp = rateUp;
        this.rateDown = rateDown;
    }

    /**
     * Both on/off (6) and level (8) clusters are listed, because the toggle and the move/stop
     * commands use different ones.
     */
    public final static short[] commandIds = new short[] { 6, 8 };
    public static short[] getCommandIds() {
        return commandIds;
    }

    @Override
    public List<InputAction> getTransitions() {
        List<InputAction> entries = new ArrayList<>(4);
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) 7 , endpoint, (short) 6, new ToggleCommand()));
        // Code -122 carries the downward move and -58 the upward one. resolve depends on this
        // pairing only through the direction stored in each command.
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) -122, endpoint, (short) 8, new MoveWithOnOffCommand(MoveDirection.Down, rateDown)));
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) -58 , endpoint, (short) 8, new MoveWithOnOffCommand(MoveDirection.Up, rateUp)));
        entries.add(new InputAction(inputIndex, (byte) 0, (byte) 11  , endpoint, (short) 8, new StopCommand()));
        return entries;
    }

    public static final Rule factory = new SingleEndpointRule() {

        @Override
        public ResolvedConfig resolve(byte endpoint, byte inputIndex, Map<Byte, InputAction> transitions) {
            // Every one of the four codes must be present and no other code, or the map belongs to
            // a different config.
            if (!ByteSets.containsExactly(transitions.keySet(), new byte[] {7, -122, -58, 11}))
                return null;

            final InputAction toggleEntry = transitions.get((byte)  7);
            // upEntry reads code -122, which getTransitions fills with the Down move, and
            // downEntry reads -58. The direction sorting below makes this naming irrelevant.
            final InputAction upEntry     = transitions.get((byte)-122);
            final InputAction downEntry   = transitions.get((byte)-58);
            final InputAction stopEntry   = transitions.get((byte) 11);

            if (toggleEntry == null || !(toggleEntry.command instanceof ToggleCommand))
                return null;

            if (upEntry   == null || !(upEntry.command   instanceof MoveWithOnOffCommand))
                return null;

            if (downEntry == null || !(downEntry.command instanceof MoveWithOnOffCommand))
                return null;

            if (stopEntry == null || !(stopEntry.command instanceof StopCommand))
                return null;

            // Both move commands are sorted by their direction; a later one replaces an earlier one
            MoveWithOnOffCommand upCommand = (MoveWithOnOffCommand)upEntry.command;
            MoveWithOnOffCommand downCommand = null;
            // Example: with the config written by createAction, the -122 command is Down 50, so it
            // becomes downCommand, and the -58 command is Up 50, which then fills upCommand.
            if (upCommand.direction == MoveDirection.Down) {
                downCommand = upCommand;
                upCommand = null;
            } else if (upCommand.direction != MoveDirection.Up) {
                upCommand = null;
            }

            final MoveWithOnOffCommand otherCommand = (MoveWithOnOffCommand)downEntry.command;
            if (otherCommand.direction == MoveDirection.Up) {
                upCommand = otherCommand;
            } else if (otherCommand.direction == MoveDirection.Down) {
                downCommand = otherCommand;
            }

            // Two moves in the same direction leave the other side null. Both Down, for example,
            // overwrite downCommand and keep upCommand null, so the map is rejected.
            if (downCommand == null || upCommand == null)
                return null;

            return new SingleDimmerConfig(endpoint, inputIndex, upCommand.level, downCommand.level);
        }
    };

    @Override
    public byte[] getInputIds() {
        return new byte[] { inputIndex };
    }

    public final static ActionSpec type = new ActionSpec() {

        @Override
        public String toString() {
            return "SingleDimmer";
        }

        @Override
        public int getCommandId() {
            return R.string.input_config_push_dimmer;
        }

        @Override
        public SingleDimmerConfig createAction(Inventory.Application2 application, byte[] inputs) {
            Preconditions.checkCount(1, inputs.length);
            // New dimmers start at rate 50 in both directions. rateUp and rateDown are public and
            // mutable, so they can be changed before getTransitions writes them out.
            return new SingleDimmerConfig(application.endpoint, inputs[0], (byte)50, (byte)50);
        }

        @Override
        public short[] getClusterIds() {
            return SingleDimmerConfig.getCommandIds();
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

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "SingleDimmerConfiguration(input %d, rate up %d, down %d)",
                inputIndex, rateUp, rateDown);
    }
}
