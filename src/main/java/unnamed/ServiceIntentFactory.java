/*
 * Builds the bind Intent for a key.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ServiceIntentFactory {
    /** The bind Intent for the key; throws when the PackageManager resolves no service for it. */
    public static Intent create(Context context, ConnectionKey key) throws ServiceNotFoundException {
        // Setting the package limits the Intent to services in that one package.
        Intent intent = new Intent(key.action).setPackage(key.packageName);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            // Status 1 is the "service missing" code that callers report, for example "bind
            // failed, status 1".
            throw new ServiceNotFoundException(new ConnectionStatus(1, null, null));
        }
        return intent;
    }
}
