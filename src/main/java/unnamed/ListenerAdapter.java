/*
 * Forwards a finished task's result to an AttestSuccessHandler, but only when the task ended with
 * the given outcome. A task completes once, so this listener and a failure listener on the same
 * task never both reply.
 */
package unnamed;

/** Hands the task's result to the success handler when the task ended with the given outcome. */
public final class ListenerAdapter implements TaskListener {
    public final int outcome;
    public final AttestSuccessHandler handler;

    public ListenerAdapter(int outcome, AttestSuccessHandler handler) {
        this.outcome = outcome;
        this.handler = handler;
    }

    @Override
    public void onComplete(PendingTask task) {
        if (task.outcome == outcome) {
            handler.onSuccess(task.result);
        }
    }
}
