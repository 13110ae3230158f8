/*
 * Defines the callback a PendingTask gives itself to once it completes.
 */
package unnamed;

/** Told when a PendingTask completes. */
public interface TaskListener {
    void onComplete(PendingTask task);
}
