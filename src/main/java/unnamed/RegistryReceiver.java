/*
 * Forwards each received broadcast's action string to the event sink.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

/** Sends each broadcast's action to the event sink. */
public final class RegistryReceiver extends BroadcastReceiver {
    public final EventChannel.EventSink sink;

    public RegistryReceiver(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // registerReceiver with no Handler delivers onReceive on the main thread, which is where
        // the event sink expects to be called.
        sink.success(intent.getAction());
    }
}
