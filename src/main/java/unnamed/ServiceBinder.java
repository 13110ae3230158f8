/*
 * Binds and unbinds services with BIND_AUTO_CREATE, choosing the bindService overload by API level
 * and executor.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.concurrent.Executor;

/** Binds and unbinds services; action names the caller's purpose and changes nothing. */
public final class ServiceBinder {
    public boolean bindService(Context context, String action, Intent intent, ServiceConnection connection,
                               Executor executor) {
        // The Executor overload exists only from API 29 (Q). Below that, or with no executor,
        // callbacks arrive on the main thread.
        if (executor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A false return means the system refused the bind. The caller turns that into its own
            // status.
            return context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connection);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }
}
