/*
 * Posts a successful Flutter reply carrying the token to the main handler, so result.success
 * always runs on the main looper, whichever thread calls onSuccess.
 */
package unnamed;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

/** Replies with the token on the main looper. */
public final class AttestSuccessHandler {
    public final Handler main;
    public final MethodChannel.Result result;

    public AttestSuccessHandler(Handler main, MethodChannel.Result result) {
        this.main = main;
        this.result = result;
    }

    public void onSuccess(Object token) {
        main.post(() -> result.success(token));
    }
}
