/*
 * Tracks one service binding for a ServiceBinding owner, identified by a ConnectionKey. bind
 * builds the intent, binds through the owner's binder and posts a delayed handler message keyed by
 * bindToken. The connect and disconnect callbacks cancel that message, record the binder and
 * component name, forward the event to every ServiceConnection in listeners, and update
 * connectionState. All callback work runs under owner.lock, so the recorded binder, the state and
 * the listener fan-out change together. connectionState starts at 2, becomes 3 during bind, 1 on
 * connect, and returns to 2 on disconnect or a failed bind.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public final class BindingConnection implements ServiceConnection {
    public final ServiceBinding owner;
    public final ConnectionKey bindToken;
    /**
     * Values are the ServiceConnections that receive the forwarded callbacks; only the values are
     * read here.
     */
    public final HashMap listeners;
    public int connectionState;

    public IBinder serviceBinder;
    public ComponentName serviceName;
    public boolean bound;

    public BindingConnection(ServiceBinding owner, ConnectionKey bindToken) {
        this.owner = owner;
        this.bindToken = bindToken;
        listeners = new HashMap<>();
        connectionState = 2;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // A dead binding goes through the disconnect path: the binder is cleared, listeners hear
        // onServiceDisconnected and the state returns to 2.
        onServiceDisconnected(name);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (owner.lock) {
            // Cancels the delayed message posted by bind, matched by the same bindToken object,
            // because a callback has now arrived.
            owner.handler.removeMessages(1, bindToken);
            serviceBinder = service;
            serviceName = name;

            Iterator<Map.Entry> iterator = this.listeners.entrySet().iterator();

            ServiceConnection serviceConnection;
            while (iterator.hasNext()) {
                Map.Entry listener = iterator.next();
                serviceConnection = (ServiceConnection) listener.getValue();
                serviceConnection.onServiceConnected(name, service);
            }

            // The state changes only after every listener has been called, and the lock keeps
            // other threads from seeing it earlier.
            connectionState = 1;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (owner.lock) {
            owner.handler.removeMessages(1, bindToken);
            serviceBinder = null;
            serviceName = name;

            Iterator<Map.Entry> iterator = this.listeners.entrySet().iterator();

            ServiceConnection serviceConnection;
            while (iterator.hasNext()) {
                Map.Entry listener = iterator.next();
                serviceConnection = (ServiceConnection) listener.getValue();
                serviceConnection.onServiceDisconnected(name);
            }

            connectionState = 2;
        }
    }

    public ConnectionStatus bind(String action, Executor executor) {
        Intent bindIntent;
        try {
            bindIntent = ServiceIntentFactory.create(this.owner.context, this.bindToken);
        } catch (ServiceNotFoundException e) {
            // If no intent can be built, the status carried by the exception is returned and
            // connectionState is left unchanged.
            return e.connectionResult;
        }

        this.connectionState = 3;
        // The saved policy is put back in the finally block whether bindService succeeds, returns
        // false or throws.
        StrictMode.VmPolicy savedPolicy = StrictMode.getVmPolicy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android S and later the VM policy is adjusted through VmPolicyHelper only for the
            // duration of the bindService call.
            StrictMode.setVmPolicy(VmPolicyHelper.apply(new StrictMode.VmPolicy.Builder(savedPolicy)).build());
        }

        try {
            this.bound = this.owner.binder.bindService(this.owner.context, action, bindIntent, this, executor);

            if (this.bound) {
                // Keyed by bindToken so that either callback can remove exactly this message; if
                // neither arrives within owner.timeoutMillis, the handler receives it.
                Message message = this.owner.handler.obtainMessage(1, this.bindToken);

                this.owner.handler.sendMessageDelayed(message, this.owner.timeoutMillis);
                return ConnectionStatus.SUCCESS;
            }

            this.connectionState = 2;

            try {
                // bindService returned false, but the connection may still be registered, so it is
                // released; IllegalArgumentException means nothing was registered.
                this.owner.binder.unbindService(this.owner.context, this);
            } catch (IllegalArgumentException e) {
                // not bound
            }

            return new ConnectionStatus(16, null, null);
        } finally {
            StrictMode.setVmPolicy(savedPolicy);
        }
    }
}
