/*
 * Runs each task listener synchronously on the thread that completed the task.
 */
package unnamed;

import java.util.concurrent.Executor;

/** Runs each command at once on the calling thread; the handlers post to the main looper themselves. */
public final class CallbackExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
