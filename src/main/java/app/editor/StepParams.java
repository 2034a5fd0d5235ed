/*
 * Bundles the inputs of one LoadTask run into a single immutable object: all four fields are final
 * and are set once by the constructor, so the task, the stream and the callback's tag cannot
 * change while it runs.
 */
package app.editor;

import java.io.InputStream;

/**
 * What a LoadTask parses and whom it tells: the inventory stream (null: the stored snapshot) with
 * its serial, and the callback with its tag.
 */
public class StepParams {
    public final LoadCallback callback;
    public final Object tag;
    public final InputStream stream;
    public final long serial;

    public StepParams(LoadCallback callback, Object tag, InputStream stream, long serial) {
        this.callback = callback;
        this.tag = tag;
        this.stream = stream;
        this.serial = serial;
    }
}
