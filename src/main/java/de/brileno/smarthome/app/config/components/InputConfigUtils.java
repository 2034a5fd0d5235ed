package de.brileno.smarthome.app.config.components;

import android.content.Context;

import com.slv.smarthome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import model.settings.BytePermutations;
import app.inventory2.Inventory;
import zigbee.command.InputConfigCodec;
import zigbee.command.InputConfigCodec.ActionSpec;
import zigbee.command.InputConfigCodec.Config;
import zigbee.command.InputConfigCodec.InputDescriptor;

import static util.Preconditions.checkConsistency;
import static util.Preconditions.checkState;

/**
 * Helper for working with device configuration
 */

public abstract class InputConfigUtils {

    /**
     * Data transfer object for selecting input candidates of configuration given a range of control elements
     */
    public static class ComponentCandidate {

        public final ActionSpec config;

        /**
         * Each endpoint appears at most once per candidate; iteration order is unspecified.
         */
        public final Set<Inventory.Application2> components;

        /**
         * Null until findCandidates assigns it, after all endpoints have been collected.
         */
        public List<byte[]> inputSets;

        public ComponentCandidate(ActionSpec config) {
            this.config = config;
            this.components = new HashSet<Inventory.Application2>();
        }
    }

    /**
     * Finds all possible input binding configurations split into configuration type
     * @param device target device
     * @return candidates per configuration type, or null if the device is unavailable or all inputs are already bound
     */
    public static List<ComponentCandidate> findCandidates(Inventory.Device device) {
        if (device.inputConfigFailed) {
            return null;
        }

        checkState(device.inputDescriptors);
        checkState(device.inputConfigs);

        // 1. collect all endpoints which have configuration

        Set<Byte> ep = new HashSet<>();

        // Any endpoint with a config is excluded below, however many inputs that config uses.
        for (Config config : device.inputConfigs.values()) {
            ep.add(config.getEndpoint());
        }

        // 2. check if there are free inputs

        Set<Byte> freeInputs = new HashSet<>();

        for (InputDescriptor inputDescriptor : device.inputDescriptors) {
            freeInputs.add(inputDescriptor.index);
        }

        // E.g. descriptors {0,1,2,3} with configs using {0,1} leave {2,3} free.
        for (Map.Entry<Byte, Config> entry : device.inputConfigs.entrySet()) {
            byte[] inputIds = entry.getValue().getInputIds();

            for (byte b : inputIds) {
                freeInputs.remove(b);
            }
        }

        // Null, not an empty list, signals that no input is free; callers must check for null.
        if (freeInputs.isEmpty()) {
            return null;
        }

        // 3. iterate over all inventory entries looking for endpoint clusters matching our config

        Map<ActionSpec, ComponentCandidate> ret = new HashMap<>();

        for (Inventory.Application2 endpoint : device.applications) {

            // 1. skip all applications that have a configuration
            if (ep.contains(endpoint.endpoint)) {
                continue;
            }

            // An endpoint can join several candidates, one per spec it matches.
            for (ActionSpec test : InputConfigCodec.specs) {

                // 1. candidates need at least as many free inputs as their payload size
                if (test.getPayloadSize() > freeInputs.size()) {
                    continue;
                }

                // 2. check whether the endpoint is capable
                Set<Short> hasRequired = new HashSet<>();
                for (short required : test.getClusterIds()) {
                    hasRequired.add(required);
                }
                // The intersection equals the required set only when the endpoint offers every
                // required cluster; extra clusters are allowed, and a spec with no required
                // clusters matches every endpoint.
                Set<Short> available = new HashSet<>(endpoint.outputClusters.keySet());
                available.retainAll(hasRequired);

                if (available.equals(hasRequired)) {
                    // Results are keyed by spec, so one candidate collects all matching endpoints.
                    ComponentCandidate cand = ret.get(test);
                    if (cand == null) {
                        // create new entry
                        ret.put(test, cand = new ComponentCandidate(test));
                    }

                    checkConsistency(cand.config, test);

                    cand.components.add(endpoint);
                }
            }
        }

        for (ComponentCandidate candidate : ret.values()) {
            // Every candidate draws from the same free inputs, so the input sets of different
            // candidates overlap.
            candidate.inputSets = BytePermutations.permutations(candidate.config.getPayloadSize(), freeInputs);
        }

        // The order follows HashMap iteration and is unspecified.
        return new ArrayList<>(ret.values());
    }

    /**
     * Describes the given set of inputs
     * @param inputs zero-based input indexes
     * @return short textual description
     */
    public static String describeInputs(Context context, byte[] inputs) {
        StringBuilder sb = new StringBuilder();
        appendDescription(context, sb, inputs);
        return sb.toString();
    }

    /**
     * Shows zero-based indexes as one-based numbers, e.g. {0} gives the input label then "1",
     * {0,2} the inputs label then "1 & 3", {0,1,3} the inputs label then "1, 2 & 4"; an empty
     * array appends nothing.
     */
    public static void appendDescription(Context context, StringBuilder sb, byte[] inputs) {
        String i = context.getString(R.string.input);
        String is = context.getString(R.string.inputs);

        if (inputs.length == 1) {
            sb.append(String.format(Locale.ENGLISH, "%s %d", i, inputs[0]+1));
        } else if (inputs.length == 2) {
            sb.append(String.format(Locale.ENGLISH, "%s %d & %d", is, inputs[0] + 1, inputs[1] + 1));
        } else if (inputs.length > 2) {
            sb.append(is);
            sb.append(' ');

            // All but the last two numbers are followed by ", "; the last two are joined by " & ".
            for (int index = 0; index < inputs.length-2; index++) {
                sb.append(String.format(Locale.ENGLISH, "%d, ", inputs[index] + 1));
            }

            sb.append(String.format(Locale.ENGLISH, "%d & ", inputs[inputs.length - 2] + 1));
            sb.append(String.format(Locale.ENGLISH, "%d", inputs[inputs.length - 1] + 1));
        }
    }
}
