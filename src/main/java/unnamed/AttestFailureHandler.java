/*
 * Turns a finished PendingTask into a Flutter error reply: when the task's outcome equals the one
 * given, it reads the exception's message and posts result.error with code attest_failed to the
 * main handler. A task that ended any other way is ignored here, so it can sit beside a success
 * listener on the same task.
 */
package unnamed;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

/** Replies attest_failed on the main looper when the task ended with the given outcome. */
public final class AttestFailureHandler implements TaskListener {
    public final Handler main;
    public final int outcome;
    public final MethodChannel.Result result;

    public AttestFailureHandler(Handler main, int outcome, MethodChannel.Result result) {
        this.main = main;
        this.outcome = outcome;
        this.result = result;
    }

    @Override
    public void onComplete(PendingTask task) {
        if (task.outcome == outcome) {
            String message = task.exception.getMessage();
            main.post(() -> result.error("attest_failed", message, null));
        }
    }
}
