/*
 * Each task holds its client, an error-report switch and a wall-clock timestamp.
 */
package app.analytics2;

/**
 * One piece of measurement work for the client's worker thread, stamped with the time it was made.
 */
public abstract class BaseTask implements Runnable {
    public final MeasurementClient client;
    public final long timestamp;
    /** Whether a failure of this task is reported. */
    public final boolean reportErrors;

    public BaseTask(MeasurementClient client, boolean reportErrors) {
        this.client = client;
        // Taken in the constructor on the caller's thread, so it records when the task was made,
        // not when the worker runs it.
        this.timestamp = System.currentTimeMillis();
        this.reportErrors = reportErrors;
    }
}
