/*
 * Message class for an upload batch: a timestamp, name, label, debug flag and sequence number,
 * plus lists of UserProperty, EventParam, EventFilter and ExtraField values. bitField0 tracks
 * whether timestamp and sequence are present. Static helpers change the lists, accessors read
 * fields directly, and dynamicMethod serves the base class's numbered requests.
 */
package app.analytics2;

import java.util.List;

public final class UploadBatch extends GeneratedMessageLite<UploadBatch, UploadBatchBuilder> implements MessageLite {

    private int bitField0;
    private long timestamp;
    private String name = "";
    /**
     * Each list field starts as the shared empty list and must be copied before it is written, as
     * setParam does.
     */
    private ProtoList<UserProperty> events = GeneratedMessageLite.emptyProtobufList();
    private ProtoList<EventParam> params = GeneratedMessageLite.emptyProtobufList();
    private boolean debugMode;
    private int sequence;
    private ProtoList<EventFilter> filters = GeneratedMessageLite.emptyProtobufList();
    private String label = "";
    private ProtoList<ExtraField> extras = GeneratedMessageLite.emptyProtobufList();
    private static final UploadBatch DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new UploadBatch();
        GeneratedMessageLite.registerDefaultInstance(UploadBatch.class, DEFAULT_INSTANCE);
    }

    public static UploadBatchBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static void setParam(UploadBatch batch, int i, EventParam param) {
        // Throws NullPointerException for a null param; i must index an existing element (see
        // paramCount), because set replaces an element and does not append.
        param.getClass();
        final ProtoList<EventParam> list = batch.params;
        if (!list.isModifiable()) {
            batch.params = GeneratedMessageLite.mutableCopy(list);
        }
        batch.params.set(i, param);
    }

    public static void clearFilters(UploadBatch batch) {
        // Points the field at the shared empty list instead of clearing the old list, so any other
        // holder of the old list keeps its contents.
        batch.filters = GeneratedMessageLite.emptyProtobufList();
    }

    public final int paramCount() {
        return this.params.size();
    }

    public final EventParam getParam(int i) {
        return this.params.get(i);
    }

    @Override
    public final Object dynamicMethod(int method, Object arg1, Object arg2) {

        // Method 1 returns byte 1, 3 the schema info, 4 a new empty batch, 5 a builder, 6 the
        // default, and any other value null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"", "", "", "", "", UserProperty.class, "", EventParam.class, "", EventFilter.class, "",
                        "", "", ExtraField.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new UploadBatch();
            case 4:
                return new UploadBatchBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    /**
     * Returns the same shared instance as getDefaultInstance.
     */
    public static UploadBatch defaultInstance() {
        return UploadBatch.DEFAULT_INSTANCE;
    }

    public static UploadBatch getDefaultInstance() {
        return UploadBatch.DEFAULT_INSTANCE;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean hasSequence() {
        // Bit 2 marks sequence as set and bit 1 marks timestamp: a bitField0 of 3 makes both has
        // methods true, and 2 makes only hasSequence true.
        return (this.bitField0 & 2) != 0;
    }

    public final String getName() {
        return this.name;
    }

    public final List<UserProperty> getEvents() {
        return this.events;
    }

    public final List<EventFilter> getFilters() {
        return this.filters;
    }

    public final boolean getDebugMode() {
        return this.debugMode;
    }

    public final boolean hasTimestamp() {
        return (this.bitField0 & 1) != 0;
    }
}
