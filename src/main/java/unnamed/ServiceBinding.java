/*
 * Shares service connections among callers. bind and unbind change a map of one BindingConnection
 * per key, always under lock. bind adds a listener and either replays a live connection, starts a
 * bind, or waits for one already in progress. unbind removes a listener and tears the connection
 * down when the last one leaves. The main-looper handler runs the bind timeout and fails a
 * connection that is still connecting.
 */
package unnamed;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Shares one BindingConnection per ConnectionKey among its listeners. The handler's message 1,
 * whose obj is the key, is the bind timeout that BindingConnection posts.
 */
public final class ServiceBinding {
    /**
     * One lock guards the map and every connection's state and listener map, for bind, unbind and
     * the timeout alike.
     */
    public final Object lock = new Object();
    public final Context context;
    public final ServiceBinder binder = new ServiceBinder();
    /**
     * The bind timeout, in milliseconds: 5000 is five seconds.
     */
    public final long timeoutMillis = 5000;
    public final Handler handler;
    /**
     * Entries are never removed. An idle connection stays in the map and is reused by the next
     * bind for the same key.
     */
    private final HashMap<ConnectionKey, BindingConnection> connections = new HashMap<>();

    public ServiceBinding(Context context) {
        this.context = context;
        // Messages with other what values return false, so the handler passes them on.
        handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what != 1) {
                return false;
            }
            synchronized (lock) {
                BindingConnection connection = connections.get(message.obj);
                // The timeout acts only in state 3; a connection that has already connected or
                // gone back to idle ignores a late timeout message.
                if (connection != null && connection.connectionState == 3) {
                    // No name: the service never connected.
                    connection.onServiceDisconnected(null);
                }
            }
            return true;
        });
    }

    /** Adds the listener; binds first when the connection is idle, and drops it when that fails. */
    public ConnectionStatus bind(ConnectionKey key, ServiceConnection listener, String action, Executor executor) {
        synchronized (lock) {
            BindingConnection connection = connections.get(key);
            // The first bind for a key creates its connection in the map, before any bind is
            // attempted.
            if (connection == null) {
                connection = new BindingConnection(this, key);
                connections.put(key, connection);
            }
            // The listener map is keyed by the listener itself, so adding the same listener twice
            // keeps one entry.
            connection.listeners.put(listener, listener);
            // In state 1 the service is already connected, so the new listener is told at once, on
            // the calling thread, while the lock is held.
            if (connection.connectionState == 1) {
                listener.onServiceConnected(connection.serviceName, connection.serviceBinder);
            } else if (connection.connectionState == 2) {
                // In state 2 this call starts the real bind. In state 3 a bind is already in
                // progress and the listener just waits to be told.
                ConnectionStatus status = connection.bind(action, executor);
                if (status.statusCode != ConnectionStatus.SUCCESS.statusCode) {
                    // A failed bind takes back only this listener, so the caller gets the status
                    // and no callback. Example: status 16 when the system refuses the bind.
                    connection.listeners.remove(listener);
                    return status;
                }
            }
            return ConnectionStatus.SUCCESS;
        }
    }

    /** Removes the listener and unbinds the connection once no listener is left. */
    public void unbind(ConnectionKey key, ServiceConnection listener) {
        synchronized (lock) {
            BindingConnection connection = connections.get(key);
            // This returns early for an unknown key, a listener that was never added, or when
            // other listeners remain; only the last listener's unbind tears the connection down.
            if (connection == null || connection.listeners.remove(listener) == null
                    || !connection.listeners.isEmpty()) {
                return;
            }
            // removeMessages matches obj by identity, which is why the same key instance must be
            // used for the timeout post.
            handler.removeMessages(1, key);
            // The bound flag prevents unbindService for a bind that never succeeded.
            if (connection.bound) {
                binder.unbindService(context, connection);
                connection.bound = false;
            }
            // State 2 lets the next bind for this key start a new bind on the same connection
            // object.
            connection.connectionState = 2;
        }
    }
}
