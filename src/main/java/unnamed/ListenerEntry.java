/*
 * Pairs a TaskListener with the executor that calls it.
 */
package unnamed;

/** A listener and the executor it runs on. */
public final class ListenerEntry {
    public final CallbackExecutor executor;
    public final TaskListener listener;

    public ListenerEntry(CallbackExecutor executor, TaskListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void run(PendingTask task) {
        // With CallbackExecutor, the listener runs synchronously on whatever thread completed the
        // task.
        executor.execute(() -> listener.onComplete(task));
    }
}
