/*
 * Queues a task's listeners in FIFO order under the queue's own lock.
 */
package unnamed;

import java.util.ArrayDeque;

/** The listeners waiting for a PendingTask, in the order they were added. */
public final class ListenerQueue {
    private final ArrayDeque<ListenerEntry> entries = new ArrayDeque<>();

    public synchronized void add(ListenerEntry entry) {
        entries.add(entry);
    }

    /** Takes the first entry out; null when none is left. */
    public synchronized ListenerEntry poll() {
        // Because an entry is removed as it is taken, two threads draining the queue can never run
        // the same entry twice.
        return entries.poll();
    }
}
