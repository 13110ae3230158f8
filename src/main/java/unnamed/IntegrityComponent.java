/*
 * Builds a single IntegrityClient over its own ServiceBinding when constructed; the supplier then
 * returns that same client on every call.
 */
package unnamed;

import android.content.Context;

import java.util.function.Supplier;

/** Provides the one IntegrityClient, built over a service binding of its own. */
public final class IntegrityComponent {
    public final Supplier<IntegrityClient> managerProvider;

    public IntegrityComponent(Context context) {
        // Because the client is created once here, all attest calls share one ServiceBinding and
        // reuse a live connection.
        IntegrityClient client = new IntegrityClient(new ServiceBinding(context));
        managerProvider = () -> client;
    }
}
