/*
 * Bridges the events channel to a broadcast receiver. The constructor installs itself as the
 * stream handler. When Dart listens, onListen registers a fresh RegistryReceiver for
 * ACTION_TIME_CHANGED; when Dart cancels, onCancel unregisters it and clears the field. Only one
 * receiver is held at a time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/** Streams clock changes to board_games_engine/events while Dart code listens. */
public final class ReceiverRegistry implements EventChannel.StreamHandler {
    public final Context context;
    public final EventChannel channel;
    public RegistryReceiver receiver;

    public ReceiverRegistry(Context context, BinaryMessenger messenger) {
        this.context = context;
        channel = new EventChannel(messenger, "board_games_engine/events");
        // Dart listening on the channel triggers onListen, so this must be set before any listen
        // call arrives.
        channel.setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // A new receiver per listen binds it to that listen's sink, so events never go to a sink
        // from an earlier stream.
        receiver = new RegistryReceiver(events);
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
    }

    @Override
    public void onCancel(Object arguments) {
        context.unregisterReceiver(receiver);
        // Clearing the field keeps the registry from holding the old sink after the stream ends.
        receiver = null;
    }
}
