/*
 * Turns a device's raw input configuration into per-endpoint configurations. parseConfigs decodes
 * the input flags list and the input action list, checks that each action refers to a declared
 * input, and rejects duplicate transitions. It then groups actions by endpoint, input index and
 * flags byte. For each endpoint, resolveConfig offers the grouping to the rules table, and the
 * first non-null result wins; an endpoint that no rule matches keeps its raw actions in an
 * UnknownConfig. serialize writes an action list back in the layout InputAction.parseList reads.
 */
package zigbee.command;

import app.control.DoubleDimmerConfiguration;
import app.control.DoublePushWindowCoverConfiguration;
import app.control.DoubleSwitchWindowCoverConfiguration;
import app.control.PushToggleConfig;
import app.control.SceneSwitchConfig;
import app.control.ScenePushConfig;
import app.control.SceneTarget;
import app.control.SingleDimmerConfig;
import app.control.SwitchOnOffConfig;
import app.control.SwitchToggleConfig;
import app.inventory2.Inventory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import util.Preconditions;

public class InputConfigCodec {

    static public abstract class Config {
        public abstract List<InputAction> getTransitions();
        public abstract byte[] getInputIds();
        public abstract byte getEndpoint();
    }

    /**
     * Fallback for an endpoint whose actions no rule recognised; it keeps them unchanged.
     */
    public static class UnknownConfig extends Config {
        public byte endpoint;
        public List<InputAction> transitions;

        public UnknownConfig(byte endpoint, List<InputAction> transitions) {
            this.endpoint = endpoint;
            this.transitions = transitions;
        }

        @Override
        public byte getEndpoint() {
            return endpoint;
        }

        @Override
        public List<InputAction> getTransitions() {
            // Returns a copy, so callers can change the list without altering the stored
            // transitions.
            return new ArrayList<>(transitions);
        }

        /**
         * Collects the distinct input indices. Their order follows HashSet iteration, not the
         * order of the transitions.
         */
        @Override
        public byte[] getInputIds() {
            Set<Byte> ids = new HashSet<>();
            for (InputAction a : transitions) {
                ids.add(a.getIndex());
            }
            byte[] array = new byte[ids.size()];
            int i =  0;
            for (byte b : ids) {
                array[i] = b;
                i++;
            }
            return array;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "UnknownConfiguration (ep %d, %d entries)", endpoint, transitions.size());
        }
    }

    /**
     * Pairs of these, in specs, describe how to build a configuration from stored data and what
     * clusters, payload size, command id and icon it uses.
     */
    static public interface ActionSpec {
        public abstract ResolvedConfig createAction(Inventory.Application2 application, byte[] data);

        public abstract short[] getClusterIds();
        public abstract int getPayloadSize();
        public abstract int getCommandId();
        public abstract int getIcon();
    }

    static public interface ExtendedActionSpec extends ActionSpec {
        public ResolvedConfig createExtendedAction(Inventory.Application2 application, byte endpoint, SceneTarget[] targets);
        public int[] featureIds();
    }

    static public abstract class Rule {
        public abstract int endpointCount();
    }

    /**
     * For endpoints whose actions all use one input; resolve receives that input's index and its
     * actions keyed by flags byte.
     */
    public static abstract class SingleEndpointRule extends Rule {
        @Override
        public int endpointCount() {
            return 1;
        }

        public abstract ResolvedConfig resolve(byte endpoint, byte inputEndpoint, Map<Byte, InputAction> map);
    }

    public static abstract class MultiEndpointRule extends Rule {
        public final int endpointCount;

        public MultiEndpointRule(int endpointCount) {
            this.endpointCount = endpointCount;
        }

        @Override
        public int endpointCount() {
            return endpointCount;
        }

        /**
         * The map is keyed by input index, then by flags byte.
         */
        public abstract ResolvedConfig resolve(byte endpoint, Map<Byte, Map<Byte, InputAction>> map);
    }

    public static class Bucket {
        public List<InputAction> inputTransitions = new LinkedList<>();

        public Bucket(boolean extended, boolean inverted) {

        }
    }

    public static class InputDescriptor {
        public final byte index;
        public final boolean disabled;
        public final boolean inverted;

        public InputDescriptor(byte index, boolean disabled, boolean inverted) {
            this.index = index;
            this.disabled = disabled;
            this.inverted = inverted;
        }

        @Override
        public String toString() {
            // For example, a disabled and inverted input 2 prints as "Input #2 (disabled
            // inverted)".
            if (disabled || inverted) {
                return String.format(Locale.ENGLISH, "Input #%d (%s%s%s)", index,
                        disabled ? "disabled" : "",
                        disabled && inverted ? " " : "",
                        inverted ? "inverted" : "");
            } else {
                return String.format(Locale.ENGLISH, "Input #%d", index);
            }
        }
    }

    /**
     * Results go into the caller's map and list; the map gets one entry for each endpoint that
     * appears in the actions.
     */
    public static void parseConfigs(ByteBuffer inputFlagsBuffer, ByteBuffer buffer, Map<Byte, Config> map, List<InputDescriptor> inputDescriptors) {
        List<InputFlags> inputFlagsList = InputFlags.parseList(inputFlagsBuffer);
        List<InputAction> thisActions = InputAction.parseList(buffer);

        List<InputDescriptor> descriptors = new LinkedList<>();
        Map<Byte, Bucket> inputsByIndex = new HashMap<>();

        // Input indices are the positions in the flags list, so the first flags byte describes
        // input 0.
        for (int i = 0; i < inputFlagsList.size(); i++) {
            InputFlags flags = inputFlagsList.get(i);
            Bucket bucket = new Bucket(flags.extended, flags.inverted);
            inputsByIndex.put((byte)i, bucket);
            descriptors.add(new InputDescriptor((byte)i, flags.extended, flags.inverted));
        }
        inputDescriptors.addAll(descriptors);

        // Every action has to point at an input declared in the flags list; if not, parsing fails
        // before any grouping.
        for (InputAction action : thisActions) {
            Bucket bucket = inputsByIndex.get(action.getIndex());
            if (bucket != null) {
                bucket.inputTransitions.add(action);
            } else {
                throw new RuntimeException(String.format("Input %d undefined", action.getIndex()));
            }
        }

        // group actions by endpoint, input index and flags; also list them per endpoint for unmatched configs
        Map<Byte, Map<Byte, Map<Byte, InputAction>>> groupedActions = new HashMap<>();
        Map<Byte, List<InputAction>> actionsByEndpoint = new HashMap<>();
        for (InputAction action : thisActions) {
            Map<Byte, Map<Byte, InputAction>> transitions = groupedActions.get(action.endpoint);
            if (transitions == null) {
                transitions = new HashMap<>();
                groupedActions.put(action.endpoint, transitions);
            }

            Map<Byte, InputAction> usedFlags = transitions.get(action.getIndex());
            if (usedFlags == null) {
                usedFlags = new HashMap<>();
                transitions.put(action.getIndex(), usedFlags);
            }

            // Two actions with the same endpoint, input and flags byte are rejected.
            if (usedFlags.get(action.flags) == null) {
                usedFlags.put(action.flags, action);
            } else {
                throw new RuntimeException("Duplicate transition");
            }

            List<InputAction> actions = actionsByEndpoint.get(action.endpoint);
            if (actions == null) {
                actions = new LinkedList<>();
                actionsByEndpoint.put(action.endpoint, actions);
            }
            actions.add(action);
        }

        // for each endpoint, match the rules
        for (Map.Entry<Byte, Map<Byte, Map<Byte, InputAction>>> entry : groupedActions.entrySet()) {
            // Rules that fail to match return null, which leads to the fallback below.
            Config config = resolveConfig(entry.getKey(), entry.getValue());
            if (config == null) {
                List<InputAction> actions = actionsByEndpoint.get(entry.getKey());
                config = new UnknownConfig(entry.getKey(), actions);
            }
            map.put(entry.getKey(), config);
        }
    }

    /**
     * Tried in this order, so a more specific rule must come before a broader one that would also
     * match.
     */
    public static final Rule[] rules = {
            SwitchToggleConfig.factory,
            SwitchOnOffConfig.factory,
            PushToggleConfig.factory,
            SingleDimmerConfig.factory,
            DoubleDimmerConfiguration.matcher,
            DoublePushWindowCoverConfiguration.matcher,
            DoubleSwitchWindowCoverConfiguration.matcher,
            ScenePushConfig.factory,
            SceneSwitchConfig.factory
    };

    public static Config resolveConfig(byte endpoint, Map<Byte, Map<Byte, InputAction>> actions) {
        ResolvedConfig config = null;

        for (Rule r : rules) {
            // The outer map size is the number of distinct inputs used on this endpoint. An
            // endpoint driven by inputs 0 and 1 only reaches rules whose endpointCount is 2.
            if (actions.size() == r.endpointCount()) {
                if (r instanceof SingleEndpointRule) {
                    SingleEndpointRule rule = (SingleEndpointRule) r;
                    Preconditions.checkEquals(1, r.endpointCount());

                    // With a count of 1, the map holds exactly one input, so taking the first
                    // entry is enough.
                    Map.Entry<Byte, Map<Byte, InputAction>> actionEntry = actions.entrySet().iterator().next();
                    byte inputIndex = actionEntry.getKey();
                    Map<Byte, InputAction> actionMap = actionEntry.getValue();

                    config = rule.resolve(endpoint, inputIndex, actionMap);
                } else if (r instanceof MultiEndpointRule) {
                    MultiEndpointRule rule = (MultiEndpointRule) r;
                    config = rule.resolve(endpoint, actions);
                }
                if (config != null) {
                    return config;
                }
            }
        }

        // Still null here when no rule matched.
        return config;
    }

    /**
     * Parallel to rules, with each configuration class listed in the same position.
     */
    public static final ActionSpec[] specs = {
            SwitchToggleConfig.type,
            SwitchOnOffConfig.type,
            PushToggleConfig.type,
            SingleDimmerConfig.type,
            DoubleDimmerConfiguration.factory,
            DoublePushWindowCoverConfiguration.factory,
            DoubleSwitchWindowCoverConfiguration.factory,
            ScenePushConfig.type,
            SceneSwitchConfig.type
    };

    public static abstract class ResolvedConfig extends Config {
        public final byte endpoint;

        public ResolvedConfig(short[] inputIds, byte endpoint) {
            this.endpoint = endpoint;
        }

        @Override
        public byte getEndpoint() {
            return endpoint;
        }

        public abstract ActionSpec getSpec();
    }

    /**
     * Sums the entry sizes first so the buffer is allocated once at the exact length.
     */
    public static byte[] serialize(List<InputAction> actions) {
        // Three header bytes: the 0x41 type tag and a two-byte count. One OnCommand action gives 3
        // + 7 = 10 bytes.
        int size = 3;
        for (InputAction a : actions) {
            size += a.getSize();
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0x41);
        // The count's low byte followed by a zero high byte forms the little-endian 16-bit count
        // that parseList reads.
        buffer.put((byte) actions.size());
        buffer.put((byte) 0);

        for (InputAction a : actions) {
            a.write(buffer);
        }

        // Confirms that each action wrote exactly getSize bytes.
        Preconditions.checkEquals(buffer.position(), size);

        return buffer.array();
    }

}
