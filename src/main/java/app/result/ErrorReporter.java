/*
 * Turns a failure callback into a ResultHelpers.reportError call. onFailure forwards the task and
 * ResultCallback captured at construction together with the exception. create returns the reporter
 * typed as ErrorHandler.
 */
package app.result;

import callbacks.ResultCallback;
import handlers.ErrorHandler;
import tasks.Task;

public final class ErrorReporter implements ErrorHandler {
    public final Task source;
    public final ResultCallback callback;

    public ErrorReporter(Task task, ResultCallback callback) {
        this.source = task;
        this.callback = callback;
    }

    public static ErrorHandler create(Task task, ResultCallback callback) {
        return new ErrorReporter(task, callback);
    }

    @Override
    public void onFailure(Exception exc) {
        ResultHelpers.reportError(this.source, this.callback, exc);
    }
}
