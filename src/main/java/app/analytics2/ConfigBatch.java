/*
 * Message class holding a version number, which starts at 1, and a list of ConfigItem entries,
 * with one registered default instance. addItem appends to the list in place, and dynamicMethod
 * answers the base class's numbered requests.
 */
package app.analytics2;

public final class ConfigBatch extends GeneratedMessageLite<ConfigBatch, ConfigBatchBuilder> implements MessageLite {

    private int bitField0;
    private int version = 1;
    /**
     * Starts as the shared empty list; addItem swaps in a mutable copy before its first write so
     * the shared list is never changed.
     */
    private ProtoList<ConfigItem> items = GeneratedMessageLite.emptyProtobufList();
    private static final ConfigBatch DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new ConfigBatch();
        GeneratedMessageLite.registerDefaultInstance(ConfigBatch.class, DEFAULT_INSTANCE);
    }

    public static void addItem(ConfigBatch batch, ConfigItem item) {
        // Throws NullPointerException for a null item before the list is touched.
        item.getClass();
        final ProtoList<ConfigItem> list = batch.items;
        if (!list.isModifiable()) {
            batch.items = GeneratedMessageLite.mutableCopy(list);
        }
        batch.items.add(item);
    }

    public static ConfigBatchBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int method, Object arg1, Object arg2) {
        // Requests are numbered from 1: method 1 returns byte 1, 3 the schema info, 4 a new
        // message, 5 a builder, 6 the default, and 2 or any other value null.
        switch (method - 1) {
            default:
                return null;

            case 0:
                return (byte) 1;

            case 2:
                Object[] objects = new Object[]{"", "", ConfigHelper.verifier(), "", ConfigItem.class};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objects);

            case 3:
                return new ConfigBatch();

            case 4:
                return new ConfigBatchBuilder(null);

            case 5:
                return DEFAULT_INSTANCE;
        }
    }

    public static ConfigBatch getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
