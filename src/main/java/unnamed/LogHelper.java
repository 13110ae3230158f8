/*
 * Serves the log method channel: log prints the message argument at the priority given to the
 * constructor, and any other method is answered with notImplemented. The static log method always
 * writes at warn level under the same tag.
 */
package unnamed;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Handles board_games_engine/log: method log writes its message at the given priority. */
public final class LogHelper implements MethodChannel.MethodCallHandler {
    public static final String TAG = "board_games_engine";

    public final int priority;

    public LogHelper(int priority) {
        this.priority = priority;
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("log".equals(call.method)) {
            String message = call.argument("message");
            Log.println(priority, TAG, message);
            // Every handled call gets exactly one reply, so the Dart future completes with null.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
