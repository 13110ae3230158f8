/*
 * Holds a single-assignment result with listeners. succeed and fail both go through complete,
 * where the first call wins under the task's lock. Listeners then run outside that lock, so a
 * listener that calls back into the task cannot deadlock on it.
 */
package unnamed;

/** A result that arrives later. outcome is 1 while pending, 2 once succeeded and 0 once failed. */
public final class PendingTask {
    public final ListenerQueue listeners = new ListenerQueue();
    public int outcome = 1;
    public Object result;
    public Exception exception;

    public void succeed(Object value) {
        complete(2, value, null);
    }

    public void fail(Exception error) {
        complete(0, null, error);
    }

    private void complete(int newOutcome, Object value, Exception error) {
        synchronized (this) {
            // Any completion after the first is dropped, along with its value and error.
            if (outcome != 1) {
                return;
            }
            outcome = newOutcome;
            result = value;
            exception = error;
        }
        // Notifying outside the synchronized block keeps slow or re-entrant listeners from holding
        // the task's lock.
        notifyListeners();
    }

    /** Once complete, runs every queued listener and takes it out, so each runs exactly once. */
    public void notifyListeners() {
        synchronized (this) {
            if (outcome == 1) {
                return;
            }
        }
        ListenerEntry entry;
        while ((entry = listeners.poll()) != null) {
            entry.run(this);
        }
    }
}
