/*
 * Requests one token from a bound IBinder service. requestToken creates a PendingTask, adds a
 * one-shot ServiceConnection to the shared ServiceBinding and returns at once. The connection
 * writes the nonce and project number into a Parcel, runs transaction 1, and either succeeds with
 * the reply string or fails. Every path that ends the request posts an unbind of that connection,
 * so the binding drops the service once no request is left.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Asks the Play Store's integrity service for a token over a bound IBinder. */
public final class IntegrityClient {
    /**
     * ServiceBinding looks connections up by this exact instance, so every request must pass
     * SERVICE and not an equal copy.
     */
    public static final ConnectionKey SERVICE = new ConnectionKey(
            "com.google.android.play.core.integrity.BIND_INTEGRITY_SERVICE", "com.android.vending");

    public final ServiceBinding binding;

    public IntegrityClient(ServiceBinding binding) {
        this.binding = binding;
    }

    /** Returns at once; the task completes with the token or fails with the reason. */
    public PendingTask requestToken(TokenRequest request) {
        // The task may complete before requestToken returns, whether from a refused bind or from
        // an already-connected binding that calls onServiceConnected inside bind. Listeners
        // therefore have to cope with a finished task.
        PendingTask task = new PendingTask();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Both parcels come from the pool and go back in the finally block on every path,
                // including a null binder.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    if (service == null) {
                        task.fail(new IllegalStateException("integrity service gave a null binder"));
                    } else {
                        // The service reads the fields in this order: nonce first, then the
                        // project number.
                        data.writeString(request.nonce);
                        // writeValue tags the type, so a null cloudProjectNumber is written as a
                        // null marker rather than throwing. The registered test service then
                        // answers with "null" in that place.
                        data.writeValue(request.cloudProjectNumber);
                        // transact returns false when the binder refuses the call. That case goes
                        // through the same RemoteException path as a dead binder, so both fail the
                        // task with one message form.
                        if (!service.transact(1, data, reply, 0)) {
                            throw new RemoteException("integrity service refused the request");
                        }
                        // readString may give null when the reply holds no string; the task then
                        // succeeds with a null token.
                        task.succeed(reply.readString());
                    }
                } catch (RemoteException e) {
                    task.fail(new IllegalStateException("integrity request failed: " + e.getMessage(), e));
                } finally {
                    data.recycle();
                    reply.recycle();
                    // Release runs after success and after failure alike, so each request unbinds
                    // exactly once from this branch.
                    release(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // ServiceBinding's bind timeout passes no name.
                task.fail(new IllegalStateException(name == null
                        ? "integrity service bind timed out" : "integrity service disconnected"));
                // A disconnect also fails the task. If the task already completed, PendingTask
                // ignores this second completion.
                release(this);
            }
        };
        // With no executor, the connection callbacks are delivered on the main thread. Example:
        // with no service installed the status is 1, and the task fails with "integrity service
        // bind failed, status 1".
        ConnectionStatus status = binding.bind(SERVICE, connection, "requestToken", null);
        if (status.statusCode != ConnectionStatus.SUCCESS.statusCode) {
            task.fail(new IllegalStateException("integrity service bind failed, status " + status.statusCode));
        }
        return task;
    }

    // BindingConnection calls its listeners while iterating over them, so the unbind is posted.
    private void release(ServiceConnection connection) {
        // Unbinding inside the callback would change the listener map while it is being walked.
        // Posting moves the unbind to a later main-looper turn.
        binding.handler.post(() -> binding.unbind(SERVICE, connection));
    }
}
