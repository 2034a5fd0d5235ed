/*
 * Continuation that, when a task completes, passes the stored pair and the completed task to
 * iidService.b. It then returns that same task as its result, so the chain continues with it.
 */
package iid;

import android.util.Pair;

import tasks.Task;
import tasks.TaskContinuation;

public final class PairCompletionListener implements TaskContinuation {

    public final com.google.firebase.iid.a_2 iidService;
    public final Pair pair;

    public PairCompletionListener(com.google.firebase.iid.a_2 service, Pair pair) {
        iidService = service;
        this.pair = pair;
    }

    @Override
    public Object onComplete(Task completedTask) {
        iidService.b(pair, completedTask);
        return completedTask;
    }
}
